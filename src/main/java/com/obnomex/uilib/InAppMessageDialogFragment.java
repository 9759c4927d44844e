/*
 * Shows in-app messages in a dialog, in one of two modes picked by onCreateView: a pager mode when
 * the "pendingMessages" argument list is non-empty, otherwise a simple mode with up to three HTML
 * strings (hello, update, eol) in three web views switched by radio buttons. onCreate reads every
 * input from the arguments bundle, so it must run before onCreateView, and the setup methods then
 * find views, wire listeners and load content. In pager mode pagerClickListener moves currentIndex
 * through pendingMessages, and showCurrentMessage renders the current message and reports it
 * through the InappMessageHandler singleton. onStart stretches the dialog window when the
 * full-screen argument is set.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageHandler;

import de.sz.obnomex.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends P4PDialogFragment {

    protected final static String TAG = InAppMessageDialogFragment.class.getSimpleName();

    /**
     * Layout inflated in onCreateView; comparing it with R.layout.branding_dialog selects the
     * branding colours and layout tweaks in both setup methods.
     */
    protected int dialogLayoutResId; // layoutResId
    /**
     * Null when the argument is absent; a non-empty list is what selects pager mode.
     */
    protected ArrayList<InappMessage> pendingMessages = null;
    /**
     * In pager mode this is always pendingMessages.get(currentIndex); in simple mode it stays
     * null, so showCurrentMessage returns at once there.
     */
    protected InappMessage currentMessage = null;

    // close button
    protected View closeButton;

    // choice radio group
    protected View choiceContainer;
    protected RadioButton helloRadio;

    protected WebView helloWebView;
    /**
     * Static, so one value is shared by every instance and read only while views are set up; true
     * routes links through ExternalLinkWebViewClient, false leaves web view setup to
     * InappBrowserActivity.setupWebView.
     */
    public static boolean useWebViewClient=false;

    protected RadioButton updateRadio;
    protected WebView updateWebView;

    protected RadioButton eolRadio;
    protected WebView eolWebView;



    // pager
    protected View navigationContainer;
    protected TextView pageIndicator;
    protected ImageButton previousButton, nextButton;

    // message and all dialog
    protected TextView messageText;

    /**
     * Zero-based position in pendingMessages; the page indicator shows it plus one.
     */
    protected int currentIndex;
    /**
     * Each of these three strings is null when its argument is missing, and a null string disables
     * and hides its radio button in simple mode.
     */
    protected String helloMessage;
    protected String updateMessage;
    protected String eolMessage;
    protected boolean fullScreen=false;


    /**
     * Returns false when there is no list, so the pager never indexes a null list; with three
     * messages only 0 to 2 pass, so "previous" at index 0 tries -1 and is ignored.
     */
    protected boolean isIndexValid(int index) {
        if (pendingMessages == null) {
            return false;
        }
        return index >= 0 && index < pendingMessages.size();
    }

    protected void closeDialog() {
        dismiss();
    }

    protected View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            closeDialog();
        }
    };

    /**
     * Marks currentMessage as shown in the shared handler; showCurrentMessage calls this only
     * after rendering succeeded and swallows any exception it throws.
     */
    protected void reportMessageShown(final InappMessage message) {
        InappMessageHandler.getInstance().markShown(currentMessage);
    }

    /**
     * Acts only when its radio becomes checked, making the hello web view the only visible one of
     * the three; unchecking is left to the listener of the newly checked radio.
     */
    protected CompoundButton.OnCheckedChangeListener helloCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (isChecked) {
                helloWebView.setVisibility(View.VISIBLE);

                updateWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener updateCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener eolCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.INVISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);

                eolWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Simple mode: each non-null string goes into its own web view, the first present one is
     * preselected, and radios for missing strings are disabled and hidden.
     */
    protected View setUpSimpleViews(final View v) {

        // radio group
        choiceContainer = v.findViewById(R.id.choice_container);

        // pager group
        navigationContainer = v.findViewById(R.id.navigation_container);

        // The radio group is the only navigation here, so the pager is hidden and the text view
        // removed, since all content goes to web views.
        choiceContainer.setVisibility(View.VISIBLE);
        navigationContainer.setVisibility(View.INVISIBLE);

        messageText = v.findViewById(R.id.message_text);
        messageText.setVisibility(View.GONE);

        // close dialog on click
        closeButton = v.findViewById(R.id.close_button);
        closeButton.setOnClickListener(closeClickListener);

        helloRadio  = v.findViewById(R.id.hello_radio);
        // Listeners are attached before the setChecked calls below, so those calls also fire the
        // listeners and toggle web view visibility.
        helloRadio.setOnCheckedChangeListener(helloCheckedListener);
        updateRadio = v.findViewById(R.id.update_radio);
        updateRadio.setOnCheckedChangeListener(updateCheckedListener);
        eolRadio = v.findViewById(R.id.eol_radio);
        eolRadio.setOnCheckedChangeListener(eolCheckedListener);

        helloWebView = v.findViewById(R.id.HelloMessageDialog_HelloWebView);
        helloWebView.setVisibility(View.INVISIBLE);
        helloWebView.setTag(this);
        // With the flag set, link clicks go to ExternalLinkWebViewClient; otherwise the shared
        // InappBrowserActivity setup configures the view.
        if (useWebViewClient)
            helloWebView.setWebViewClient(new ExternalLinkWebViewClient());
        else
            InappBrowserActivity.setupWebView(helloWebView,null,true);
        updateWebView = v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView.setVisibility(View.INVISIBLE);
        updateWebView.setTag(this);
        if (useWebViewClient)
            updateWebView.setWebViewClient(new ExternalLinkWebViewClient());
        else
            InappBrowserActivity.setupWebView(updateWebView,null,true);
        eolWebView = v.findViewById(R.id.HelloMessageDialog_EOLWebView);
        if (useWebViewClient)
            eolWebView.setWebViewClient(new ExternalLinkWebViewClient());
        else
            InappBrowserActivity.setupWebView(eolWebView,null,true);
        eolWebView.setVisibility(View.INVISIBLE);
        eolWebView.setTag(this);

        // Forces software rendering for all three web views on API 11 and later, where the layer
        // type call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Default choice follows the order hello, update, eol: for example with hello null and
        // update and eol set, update is checked and shown while eol stays invisible until chosen.
        if (null == helloMessage) {
            helloRadio.setEnabled(false);
        } else {
            helloRadio.setChecked(true);
            helloWebView.setVisibility(View.VISIBLE);
        }
        if (null == updateMessage) {
            updateRadio.setEnabled(false);
        } else {
            if (null == helloMessage) {
                updateRadio.setChecked(true);
                updateWebView.setVisibility((View.VISIBLE));
            }
        }
        if (null == eolMessage) {
            eolRadio.setEnabled(false);
        } else {
            if (null == helloMessage && null == updateMessage) {
                eolRadio.setChecked(true);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }

        // Collects the radios of present messages in display order, so it holds at most three
        // entries; 5 is only the starting capacity.
        final ArrayList<RadioButton> radios = new ArrayList<RadioButton>(5);

        // read from argument `helloMessage` and put it into branding view
        if (null == helloMessage) {
            helloRadio.setVisibility(View.GONE);
        } else {
            try {
                // Encoding the HTML as UTF-8 and then base64 lets loadData take the "base64"
                // encoding, so non-ASCII text and characters such as '#' or '%' reach the page
                // unchanged; UTF-8 is always supported, so the catch only satisfies the checked
                // exception.
                final String base64 = Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
                helloWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException lException) {
                lException.printStackTrace();
            }
            radios.add(helloRadio);
        }

        if (null == updateMessage) {
            updateRadio.setVisibility(View.GONE);
        } else {
            try {
                final String base64 = Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
                updateWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException lException) {
                lException.printStackTrace();
            }
            radios.add(updateRadio);
        }

        if (null == eolMessage) {
            eolRadio.setVisibility(View.GONE);
        } else {
            try {
                final String base64 = Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
                eolWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException lException) {
                lException.printStackTrace();
            }
            radios.add(eolRadio);
        }

        // remove radio and adjust layout if necessary
        if (R.layout.branding_dialog == dialogLayoutResId) {

            // modify layout in branding mode
            navigationContainer.setVisibility(View.GONE);

            // hide the only radio button in this case
            if (radios.size() == 1) {
                // INVISIBLE rather than GONE, so the hidden radio still takes up its space in the
                // layout.
                radios.get(0).setVisibility(View.INVISIBLE);
            }
            // getActivity() is read during onCreateView, while the fragment is attached, so it is
            // not null here.
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.branding_background));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.branding_background));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.branding_background));
        } else { // modify radio layout if necessary
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.dialog_background));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.dialog_background));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.dialog_background));
            // Picks segment backgrounds by count: hello and eol present gives hello the left and
            // eol the right background; a single radio is hidden, and zero radios fall to default
            // with no change.
            switch (radios.size()) {
                case 1:
                    radios.get(0).setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    radios.get(0).setBackgroundResource(R.drawable.radio_left_background);
                    radios.get(1).setBackgroundResource(R.drawable.radio_right_background);
                    break;
                case 3:
                    radios.get(0).setBackgroundResource(R.drawable.radio_left_background);
                    radios.get(1).setBackgroundResource(R.drawable.radio_middle_background);
                    radios.get(2).setBackgroundResource(R.drawable.radio_right_background);
                    break;
                default:
                    break;
            }
        }

        return v;
    }

    /**
     * setup for pager dialog
     * 
     * @param v inflated dialog view
     * @return the given view
     */
    protected View setUpPagerViews(final View v) {

        // radio group
        choiceContainer = v.findViewById(R.id.choice_container);

        // pager group
        navigationContainer = v.findViewById(R.id.navigation_container);

        // close dialog on click
        closeButton = v.findViewById(R.id.close_button);
        closeButton.setOnClickListener(closeClickListener);

        helloWebView = v.findViewById(R.id.HelloMessageDialog_HelloWebView);
        // File access is enabled on each web view so loadUrl in showCurrentMessage can open file
        // URLs as well as web ones.
        helloWebView.getSettings().setAllowFileAccess(true);
        helloWebView.setVisibility(View.INVISIBLE);
        helloWebView.setTag(this);
        if (useWebViewClient)
            helloWebView.setWebViewClient(new ExternalLinkWebViewClient());
        else
            InappBrowserActivity.setupWebView(helloWebView,null,true);
        updateWebView = v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView.getSettings().setAllowFileAccess(true);
        if (useWebViewClient)
            updateWebView.setWebViewClient(new ExternalLinkWebViewClient());
        else
            InappBrowserActivity.setupWebView(updateWebView,null,true);
        // Only the hello web view shows HTML in pager mode, so the other two are removed from the
        // layout.
        updateWebView.setVisibility(View.GONE);
        updateWebView.setTag(this);

        eolWebView = v.findViewById(R.id.HelloMessageDialog_EOLWebView);
        eolWebView.getSettings().setAllowFileAccess(true);
        if (useWebViewClient)
            eolWebView.setWebViewClient(new ExternalLinkWebViewClient());
        else
            InappBrowserActivity.setupWebView(eolWebView,null,true);
        eolWebView.setVisibility(View.GONE);
        eolWebView.setTag(this);


        messageText = v.findViewById(R.id.message_text);
        messageText.setVisibility(View.INVISIBLE);
        // Lets long plain-text messages scroll inside the text view.
        messageText.setMovementMethod(new ScrollingMovementMethod());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // radio group
        choiceContainer.setVisibility(View.GONE);
        // hide pager if message count is less than 2
        if (null == pendingMessages || pendingMessages.size() <= 1) {
            navigationContainer.setVisibility(View.INVISIBLE);
        } else {
            navigationContainer.setVisibility(View.VISIBLE);

            // pager click listener
            previousButton = v.findViewById(R.id.previous_button);
            previousButton.setOnClickListener(pagerClickListener);

            nextButton = v.findViewById(R.id.next_button);
            nextButton.setOnClickListener(pagerClickListener);

            pageIndicator = v.findViewById(R.id.page_indicator);
        }

        // Each view setup starts again at the first message.
        currentIndex = 0;

        // onCreateView calls this method only for a non-empty list, so from there the first
        // message is always shown and reported.
        if ((null != pendingMessages) && (pendingMessages.size() > 0)) {
            currentMessage = pendingMessages.get(currentIndex);
            showCurrentMessage();
        }
        if (R.layout.branding_dialog == dialogLayoutResId) {
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.branding_background));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.branding_background));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.branding_background));
        } else {
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.dialog_background));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.dialog_background));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.dialog_background));
        }
        return v;
    }

    /**
     * Compares the clicked view by identity with the two buttons; moves past either end are
     * ignored without wrapping, so with three messages "next" at index 2 keeps "3 / 3".
     */
    protected final View.OnClickListener pagerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            int newIndex = currentIndex;

            if (v == previousButton) { // move to previous message
                newIndex -= 1;
                if (!isIndexValid(newIndex)) {
                    return;
                }
                currentIndex = newIndex;
                currentMessage = pendingMessages.get(currentIndex);
                showCurrentMessage();
            } else if (v == nextButton) {
                newIndex += 1;
                if (!isIndexValid(newIndex)) {
                    return;
                }
                currentIndex = newIndex;
                currentMessage = pendingMessages.get(currentIndex);
                showCurrentMessage();
            }
        }
    };

    /**
     * Messages of type "HTML" load in the hello web view, any other type shows as plain text; if
     * rendering throws, the method returns before reporting, so that message is not marked shown.
     */
    protected void showCurrentMessage() {
        if (null == currentMessage) {
            return;
        }

        if (pendingMessages.size() > 1) {
            // Shown only with two or more messages, for example index 0 of 2 reads "1 / 2".
            pageIndicator.setText((currentIndex + 1) + " / " + pendingMessages.size());
        }

        // hide text view
        if (currentMessage.getType().equals("HTML")) {
            messageText.setVisibility(View.INVISIBLE);
            helloWebView.setVisibility(View.VISIBLE);
            try {
                // A URL takes precedence; without one, the content string itself is passed to
                // loadUrl unchanged.
                String urlString = currentMessage.getUrl();
                if (null == urlString) {
                    urlString = currentMessage.getContent();
                }
                helloWebView.loadUrl(urlString);
            } catch (Exception e) {
                return;
            }
        } else {
            try {
                messageText.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                messageText.setText(currentMessage.getContent());
            } catch (Exception e) {
                return;
            }
        }

        try {
            reportMessageShown(currentMessage);
        } catch (Exception e) {
            // failing to report the message is ignored
        }
    }

    /**
     * Reads all inputs once per instance; missing strings come back null, a missing layout id as 0
     * and a missing full-screen flag as false, while getArguments() itself must not be null.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogLayoutResId = getArguments().getInt("dialogLayoutResId");
        pendingMessages = getArguments().getParcelableArrayList("pendingMessages");
        updateMessage = getArguments().getString("updateMessageString");
        helloMessage = getArguments().getString("helloMessageString");
        eolMessage  = getArguments().getString("eolMessageString");
        fullScreen =  getArguments().getBoolean("shouldDialogBeFullScreen");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is added to its parent by the fragment
        // machinery, not here.
        final View v = inflater.inflate(dialogLayoutResId, container, false);

        // Any non-empty pending list wins over the three strings, which are then not shown at all.
        if ((null != pendingMessages) && (pendingMessages.size() > 0)) {
            return setUpPagerViews(v);
        }

        return setUpSimpleViews(v);
    }

    @Override
    public void onStart() {
        // Runs after super.onStart, which shows the dialog, so its window exists when the layout
        // is changed.
        super.onStart();
        if (null == getDialog()) {
            // do not continue process for fragment without valid dialog
            // window (i.e. being used to display fragment layout for modifying)
            return;
        }

        // MATCH_PARENT in both directions stretches the dialog window over the screen; without the
        // flag the layout keeps its own size.
        if (fullScreen)
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Inner rather than static, so startActivity below is this fragment's; the superclass gets the
     * first chance to handle a URL.
     */
    public class ExternalLinkWebViewClient extends P4PWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            // open the url in an external app
            if (url != null) {
                // Any non-null URL the superclass did not handle is sent as an ACTION_VIEW intent
                // to another app; if that throws, for example when no app can open it, false lets
                // the web view load it itself.
                try {
                    final Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(lIntent);
                    return true;
                } catch (final Throwable th) {
                    return false;
                }
            }

            // let the web view load the url
            return false;
        }
    }
}
