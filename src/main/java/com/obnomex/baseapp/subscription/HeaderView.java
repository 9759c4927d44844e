/*
 * Binds a fragment's header image and title views and updates them on request. Drawables are
 * loaded through whichever API the running Android version offers.
 */
package com.obnomex.baseapp.subscription;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.baseapp.BaseFragment;

import de.sz.obnomex.R;

public class HeaderView {
    BaseFragment fragment;
    ImageView headerImageView;
    TextView headerTextView;

    /**
     * Must be constructed after the fragment's view exists, because both views are looked up once
     * from getView and kept.
     */
    public HeaderView(BaseFragment baseFragment) {
        View view = baseFragment.getView();
        this.headerImageView = (ImageView) view.findViewById(R.id.headerImage);
        this.headerTextView = (TextView) view.findViewById(R.id.headerName);
        this.fragment = baseFragment;
    }

    /**
     * A null text leaves the current title, and a drawableId of -1 leaves the current image, so
     * callers can change just one of the two.
     */
    public void setHeader(String text, int drawableId) {
        if (text != null) {
            this.headerTextView.setText(text);
        }
        if (drawableId != -1) {
            Drawable drawable;
            // API 21 added Context.getDrawable; older versions go through Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= 21) {
                drawable = this.fragment.getActivity().getApplicationContext().getDrawable(drawableId);
            } else {
                drawable = this.fragment.getActivity().getResources().getDrawable(drawableId);
            }
            this.headerImageView.setImageDrawable(drawable);
        }
    }
}
