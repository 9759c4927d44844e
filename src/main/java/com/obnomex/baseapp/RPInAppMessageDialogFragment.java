/*
 * Adapts the in-app message dialog so its three message WebViews send links through
 * UrlOverrideClient, and hides the top and toolbar layouts. A showregions link opens the regional
 * page and dismisses the dialog, unless the home region was already changed today. If onboarding
 * is not done when the dialog is dismissed, the privacy dialog follows, except when the dismissal
 * came from that region link. navigatedToRegions carries that fact from the link handler to
 * onDismiss.
 */
package com.obnomex.baseapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.uilib.InAppMessageDialogFragment;

import de.sz.obnomex.R;

public class RPInAppMessageDialogFragment extends InAppMessageDialogFragment {

    private boolean navigatedToRegions = false;

    private WebView helloWebView2;
    private WebView updateWebView2;
    private WebView eolWebView2;

    View topLayout;
    View toolbarLayout;

    /**
     * Casts the app's current activity, so any call through here throws ClassCastException if that
     * activity is not a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity)App.getInstance().getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // Each of the three views gets its own client instance, with JavaScript and file access
        // enabled.
        helloWebView2 = (WebView)layout.findViewById(R.id.HelloMessageDialog_HelloWebView);
        helloWebView2.setWebViewClient(new UrlOverrideClient());
        helloWebView2.getSettings().setJavaScriptEnabled(true);
        helloWebView2.getSettings().setAllowFileAccess(true);

        updateWebView2 = (WebView)layout.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView2.setWebViewClient(new UrlOverrideClient());
        updateWebView2.getSettings().setJavaScriptEnabled(true);
        updateWebView2.getSettings().setAllowFileAccess(true);

        eolWebView2 = (WebView)layout.findViewById(R.id.HelloMessageDialog_EOLWebView);
        eolWebView2.setWebViewClient(new UrlOverrideClient());
        eolWebView2.getSettings().setJavaScriptEnabled(true);
        eolWebView2.getSettings().setAllowFileAccess(true);

        topLayout = layout.findViewById(R.id.HelloMessageDialog_TopLayout);
        toolbarLayout = layout.findViewById(R.id.InAppMsgToolbarLayout);
        topLayout.setVisibility(View.GONE);
        toolbarLayout.setVisibility(View.GONE);

        return layout;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!BaseApp.getInstance().isBoardingDone()) {
            if (!navigatedToRegions) {
                getMainActivity().showPrivacyDialog(true);
            }
        }

        super.onDismiss(dialog);
    }

    private class UrlOverrideClient extends P4PWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The base client gets the first chance, and a URL it handles never reaches the
            // showregions check.
            boolean handled = super.shouldOverrideUrlLoading(view, url);
            
            if (handled) return true;
            
            if (url.startsWith("showregions")) {
                if (BaseApp.getInstance().isLocalRegionChangedToday()) {
                    // When the region was already changed today, a message is shown and the dialog
                    // stays open; the link is consumed either way.
                    getMainActivity().showMessageDialog(0, R.string.homeRegionDisabledButtonMessage, R.string.ok, null);
                } else {
                    // Set before dismiss() so that the onDismiss it leads to sees the flag and
                    // skips the privacy dialog.
                    navigatedToRegions = true;
                    getMainActivity().showRegionalsHtmlFragment();
                    dismiss();
                }
                return true;
            }

            // Any other URL loads in the WebView itself.
            return false;
        }
        
    }

}
