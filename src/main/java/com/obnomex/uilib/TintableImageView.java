/*
 * Adds a `tint` XML attribute whose ColorStateList is applied as a color filter. The color for the
 * current drawable state is reapplied each time that state changes, so pressed or selected states
 * change the tint.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import de.sz.obnomex.R;

public class TintableImageView extends androidx.appcompat.widget.AppCompatImageView
{
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadTint(context, attrs, defStyleAttr);
    }

    private void loadTint(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // The style resource argument is 0, so only the given attributes and defStyleAttr supply
        // the tint.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);
        tintList = ta.getColorStateList(R.styleable.TintableImageView_tint);
        ta.recycle();
        if (tintList != null)
            applyTint();
    }

    private void applyTint()
    {
        // If no state in the list matches, getColorForState returns 0, which is transparent.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A list with a single color is applied only once, in loadTint.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
