/*
 * Shows the kiosk screen for one main issue: its cover, date, region and download progress, plus
 * two horizontal lists of supplement items, or a web view instead of the first list in
 * single-region mode. onResume registers for app events and hands the loaded IssueModel to
 * applyIssueModel. Once the model is loaded, applyIssueModel calls refreshIssueView. That method
 * picks the main group through getSelectedDocSet, syncs the bundle access state, subscribes to
 * download events and fills the views. uiEvent sends model, region, calendar and download events
 * back into refreshIssueView or updateDownloadProgress. The fields mainDocIdx, selectedDocSet,
 * eventKeys and downloadState are shared by these paths, and onCreateView must bind the views
 * before any refresh runs.
 */
package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.web.document.loader.DocumentLoader;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obnomex.baseapp.subscription.IssueModel;
import com.obnomex.baseapp.subscription.ItemGroup;
import com.obnomex.baseapp.subscription.LoadableModel;
import com.obnomex.baseapp.subscription.access.AccessState;
import com.obnomex.baseapp.support.DisplayUtils;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Supplement;
import com.obnomex.util.download.state.DownloadProgress;
import com.obnomex.util.download.state.DownloadState;
import com.obnomex.util.thumbs.ImageLoader;
import com.obnomex.util.thumbs.ThumbCallback;
import com.obnomex.util.thumbs.ThumbTask;

import de.sz.obnomex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment is the click handler for its own buttons and a listener registered with
 * EventTracker. The inner adapter and holder reach its resources, activity and selected group
 * through the enclosing instance.
 */
public class KioskFragment extends BaseFragment implements UiEventListener, View.OnClickListener {

    /**
     * Read by refreshIssueView for supplements and groups. It is replaced with a freshly loading
     * instance on app init and on region selection, and the view refreshes from it only once it
     * reports loaded.
     */
    protected IssueModel issueModel;
    protected RecyclerView magazinesGrid;
    protected RecyclerView beilagenGrid;

    protected ImageView coverImage;

    protected View magazineHeader;

    protected TextView regionView;
    protected TextView dateView;
    protected TextView issueTitleView;
    protected KioskGridAdapter magazinesAdapter;
    protected KioskGridAdapter beilagenAdapter;
    protected ImageView reloadButton;
    protected ProgressBar reloadProgress;

    protected View beilagenContainer;
    private View coverShadow;
    private View coverFrame;
    private View pdfModeButton;
    private View htmlModeButton;

    /**
     * Index into issueModel.getMainGroups() for the shown group. It is saved and restored with
     * instance state, set by calendar selection, and reset to 0 by getSelectedDocSet when out of
     * range.
     */
    protected int mainDocIdx;
    protected int sundayDocIdx = 0;

    /**
     * The last state given to updateDownloadProgress. A download icon click stops this state's
     * task when the issue has no bundle access state.
     */
    protected DownloadState downloadState;
    /**
     * Cached result of getSelectedDocSet. refreshIssueView nulls it first so that a changed
     * mainDocIdx or model is picked up.
     */
    protected ItemGroup selectedDocSet;
    protected View downloadLayer;
    protected View downloadIcon;
    protected ProgressBar downloadProgress;
    protected View downloadProgressFrame;
    /**
     * Download ids whose events uiEvent passes to updateDownloadProgress. The list is rebuilt on
     * each refresh and on a cover click for an incomplete subscription bundle.
     */
    protected List<String> eventKeys = new ArrayList<>();
    /* weekly webview */
    protected WebView weekliWebView;

    protected View mainIssueView;
    protected View supplementsView;
    private LinearLayout sectionsContainer;

    /**
     * Gives a two-digit day and month and a four-digit year, separated by dots. SimpleDateFormat
     * keeps internal state, so these instances must not be shared across threads.
     */
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    final SimpleDateFormat isoDateFormat =  new SimpleDateFormat("yyyy-MM-dd");

    public String formatDate(Date d) {
        return displayDateFormat.format(d);
    }

    /**
     * The result starts with '&', so it can only be appended to a URL that already has a query
     * part. The value is the issue date as year-month-day with dashes.
     */
    private String buildEtQuery(Issue issue) {
        return "&et="+ isoDateFormat.format(issue.getDate());
    }

    /**
     * Builds the web view URL from the weekliQueryString resource, an extra padding parameter on
     * tablets and the issue date. It then starts a DocumentLoader request with the per-group
     * mapping string taken from the weekliMapping config JSON.
     */
    private void loadWeekliView(Issue issue) {
        try {
            String mappingJson = App.getInstance().getState().getConfig().getProperty("weekliMapping");
            String mappedString = null;
            if(mappingJson != null) {
                JSONObject mapping = new JSONObject(mappingJson);
                // Keys are group ids written as decimal strings. JSONObject.getString throws when
                // the key is absent, so a config without an entry for this group ends in the catch
                // below, and no request is started.
                mappedString = mapping.getString(Integer.toString(issue.getGroup().getId()));
            }
            String query = getString(R.string.weekliQueryString);
            if(isTablet()){
                //add padding to offset webview
                query = query+"&paddingLeft=12";
            }
            //add edition
            query+= buildEtQuery(issue);

            DocumentLoader.Request request = DocumentLoader.builder().config().activity(getActivity()).webView(weekliWebView).url(query);
            // Without a weekliMapping config property, an empty mapping string is passed instead
            // of null.
            request.setMapping(mappedString == null?"":mappedString);
            request.start();
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Called from onCreateView after the section views are inflated without a parent. In wide
     * landscape layouts, only the main issue view is added, with the supplements view left out.
     * Otherwise, the main view goes at index 0 and supplements at index 1. In either case, a
     * bottom spacer of kioskScrollBottomMargin follows when region switching is enabled.
     */
    private void updateSectionLayout() {
        if(sectionsContainer == null){
            return;
        }
        // Clearing first keeps a view from being added a second time. Android throws
        // IllegalStateException when a child that already has a parent is added.
        if(sectionsContainer.getChildCount()>0){
            sectionsContainer.removeAllViews();
        }

        if(isWideLayout() && !isPortrait()) {
            sectionsContainer.addView(mainIssueView, 0);
            //add bottom scroll space
            if(BaseApp.getInstance().isRegionSwitchEnabled()) {
                Space bottomSpace = new Space(getContext());
                bottomSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.kioskScrollBottomMargin)));
                sectionsContainer.addView(bottomSpace);
            }
        }else{
            sectionsContainer.addView(mainIssueView, 0);
            if(!BaseApp.getInstance().isRegionSwitchEnabled()) {
                sectionsContainer.addView(supplementsView,1);
            }else{
                sectionsContainer.addView(supplementsView,1);
                Space bottomSpace = new Space(getContext());
                bottomSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.kioskScrollBottomMargin)));
                sectionsContainer.addView(bottomSpace);
            }
        }
    }


    /**
     * Maps the download status onto the overlay. Status 0 shows the layer and hides the progress
     * frame, status 1 or 2 shows the frame with the bar, and status 3 hides the layer. Other
     * values leave the views as they are. The state is stored for the download icon click.
     */
    private void updateDownloadProgress(DownloadState downloadState){
        this.downloadState = downloadState;
        switch(this.downloadState.getStatus()){
            case 0:
                downloadLayer.setVisibility(View.VISIBLE);
                downloadProgressFrame.setVisibility(View.INVISIBLE);
                break;
            case 1:
            case 2:
                downloadLayer.setVisibility(View.VISIBLE);
                // Reads selectedDocSet, so it depends on a group having been resolved by
                // refreshIssueView.
                AccessState accessState = BaseApp.getInstance().getDocumentBundlesManager().findAccessState(selectedDocSet.getItem());
                // When a bundle access state exists and the download has a progress, the bar keeps
                // the download's maximum and takes its value from the access state, which spans
                // the whole bundle.
                if(accessState != null && this.downloadState.getProgress() != null){
                    //update progress by access state if present
                    DownloadProgress progress = this.downloadState.getProgress();
                    downloadProgress.setMax(progress.getMax());
                    downloadProgress.setProgress(accessState.getProgress(progress));

                }else{
                    // Without bundle access state, the bar mirrors the download's own max and
                    // value.
                    DownloadProgress progress = this.downloadState.getProgress();
                    if (progress == null) {
                        // With no progress object, the bar shows 0 of 1000 and so draws empty.
                        downloadProgress.setMax(1000);
                        downloadProgress.setProgress(0);
                    } else {
                        downloadProgress.setMax(progress.getMax());
                        downloadProgress.setProgress(progress.getValue());
                    }
                }
                downloadProgressFrame.setVisibility(View.VISIBLE);

                this.downloadProgress.invalidate();
                downloadLayer.setVisibility(View.VISIBLE);
                break;
            case 3:
                downloadLayer.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Returns with views unchanged when no main group can be resolved. For a subscription issue,
     * it first registers a bundle access state with the alternate documents, or refreshes an
     * incomplete one, before reading download progress.
     */
    protected void refreshIssueView() {
        // Forces getSelectedDocSet to resolve again from mainDocIdx and the current model.
        this.selectedDocSet = null;
        AccessState accessState = null;

        getSelectedDocSet();

        if(selectedDocSet == null){
            return;
        }
        Issue issue = selectedDocSet.getItem();
        if (issue.isSubscriptionIssue()) {
            accessState = BaseApp.getInstance().getDocumentBundlesManager().findAccessState(selectedDocSet.getItem());
            if (accessState == null) {
                // The local accessState stays null after this add, so on the first refresh for an
                // issue only the main download id is registered below.
                BaseApp.getInstance().getDocumentBundlesManager().addAccessState(new AccessState(selectedDocSet.getItem(), BaseApp.getInstance().getAlternateDocuments(selectedDocSet.getItem())));
            } else if (!accessState.isComplete()) {
                BaseApp.getInstance().getDocumentBundlesManager().updateAccessState(accessState, BaseApp.getInstance().getAlternateDocuments(selectedDocSet.getItem()));
            }
        }
        // Sets the overlay from the current download state at once, rather than waiting for the
        // next download event.
        updateDownloadProgress(App.getInstance().getDownloadAdd(getSelectedDocSet().getItem()));

        //register download events
        eventKeys.clear();

        String docId =   getSelectedDocSet().getItem().getDownloadId();
        eventKeys.add(docId);
        //register subscription events
        if(accessState != null){
            for(Issue iIssue : accessState.getIssues()){
                String aDocId = iIssue.getDownloadId();
                eventKeys.add(aDocId);
            }
        }

        for(String event : eventKeys)
            EventTracker.addListener(event,this);


            // The cover frame and shadow may be missing from the inflated layout, hence the null
            // checks. A folded issue gets separate back and front drawables, and any other issue
            // gets only the empty back with the shadow cleared.
            if (issue.isFolded() && coverFrame != null && coverShadow != null) {
                Drawable dw = getResources().getDrawable(R.drawable.foldedissue_bg_back);
                coverFrame.setBackground(dw);
                dw = getResources().getDrawable(R.drawable.foldedissue_bg_front);
                coverShadow.setBackground(dw);
            } else if(coverFrame != null && coverShadow != null){
                Drawable dw = getResources().getDrawable(R.drawable.folded_empty_issue_bg_back);
                coverFrame.setBackground(dw);
                coverShadow.setBackground(null);
            }

            // The issue's last-modified time in milliseconds is passed as a string together with
            // the cover URL requested with true.
            ImageLoader.getInstance().load(this, issue.getCoverUrl(true), Long.toString(issue.getLastModified().getTime()), coverImage);

            // Wide layouts show the bare date. Others prepend the homeDateSelectPreffix string and
            // parse the whole text as HTML.
            if(isWideLayout()) {
                dateView.setText(formatDate(issue.getDate()));
            }else{
                dateView.setText(Html.fromHtml(getString(R.string.homeDateSelectPreffix) + formatDate(issue.getDate())), TextView.BufferType.SPANNABLE);
            }

            // The title changes only when region switching is on and a Sunday group exists;
            // otherwise it keeps its current text. The Sunday title is used when the issue belongs
            // to that group or isSundayDocument accepts it.
            if(BaseApp.getInstance().isRegionSwitchEnabled() && BaseApp.getInstance().getSundayGroupOrNull() != null){
                if(issue.getGroupId() == BaseApp.getInstance().getSundayGroupOrNull().getId() || BaseApp.getInstance().isSundayDocument(issue)){
                    issueTitleView.setText(R.string.sundayIssueTitle);
                } else {
                    issueTitleView.setText(R.string.standardIssueTitle);
                }
            }

            // Exactly one mode button is activated, matching the current mode. Both fields are
            // null unless region switching is enabled.
            if(BaseApp.getInstance().isHtmlMode()){
                if(pdfModeButton != null){
                    pdfModeButton.setActivated(false);
                }
                if(htmlModeButton != null){
                    htmlModeButton.setActivated(true);
                }
            }else{
                if(pdfModeButton != null){
                    pdfModeButton.setActivated(true);
                }
                if(htmlModeButton != null){
                    htmlModeButton.setActivated(false);
                }
            }



            if(isWideLayout()) {
                regionView.setText(BaseApp.getInstance().getGroupTitle(issue.getGroup()));
            }else{
                regionView.setText(Html.fromHtml(getString(R.string.homeRegionSelectPreffix) + BaseApp.getInstance().getGroupTitle(issue.getGroup())), TextView.BufferType.SPANNABLE);
            }

            // The container is hidden only when there are no supplements, the group has no items
            // and single-region mode is off. In single-region mode it always stays visible for the
            // web view, and beilagenAdapter, which is null in that mode, is never touched.
            if (issueModel.getSupplements().size() == 0 && selectedDocSet.getAllItems().size() == 0 && !BaseApp.getInstance().isSingleRegionMode()) {
                beilagenContainer.setVisibility(View.GONE);
            } else {
                beilagenContainer.setVisibility(View.VISIBLE);
                if(!BaseApp.getInstance().isSingleRegionMode()) {
                    if (selectedDocSet.getAllItems().size() > 0) {
                        beilagenGrid.setVisibility(View.VISIBLE);
                        beilagenAdapter.setItems(selectedDocSet.getAllItems());
                    } else {
                        beilagenGrid.setVisibility(View.GONE);
                    }
                }

                // The magazine header and grid are shown or hidden together, following whether the
                // model has supplements.
                if (issueModel.getSupplements().size() > 0) {
                    magazineHeader.setVisibility(View.VISIBLE);
                    magazinesGrid.setVisibility(View.VISIBLE);
                    magazinesAdapter.setItems(issueModel.getSupplements());

                } else {
                    magazineHeader.setVisibility(View.GONE);
                    magazinesGrid.setVisibility(View.GONE);

                }
            }
            // In single-region mode, the web view reloads for the current issue on every refresh.
            if(BaseApp.getInstance().isSingleRegionMode()){
                loadWeekliView(selectedDocSet.getItem());
            }

    }

    /**
     * Returns the cached group if set. Otherwise it takes the group at mainDocIdx when the index
     * is in range, or resets the index to 0 and takes the first group, or null if the list is
     * empty. Example: with 3 groups and mainDocIdx 5, the index becomes 0 and group 0 is returned.
     * A null group list leaves the result null.
     */
    public ItemGroup getSelectedDocSet(){
        if(selectedDocSet == null && issueModel.getMainGroups() != null){
            if(mainDocIdx>=0 && mainDocIdx <issueModel.getMainGroups().size()){
                selectedDocSet = issueModel.getMainGroups().get(mainDocIdx);
            }else{
                mainDocIdx = 0;
                selectedDocSet = issueModel.getMainGroups().isEmpty() ? null : issueModel.getMainGroups().get(0);
            }
        }
        return selectedDocSet;
    }

    /**
     * The model is stored before the loaded check, so later events use it even while it loads. A
     * model that is not yet loaded is shown later, when evModelLoadingFinished calls back here.
     */
    public void applyIssueModel(IssueModel model){
        this.issueModel = model;

        if(issueModel == null){
            issueModel = new IssueModel();
            issueModel.startLoading();
        }
        if(!issueModel.isLoaded()) return;
        refreshIssueView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.fragment_kiosk, container, false);
        // Restores the indices before any refresh resolves a group, using the keys written in
        // onSaveInstanceState.
        if(savedInstanceState != null) {
            mainDocIdx = savedInstanceState.getInt("mainDocIdxBundleKey", 0);
            sundayDocIdx = savedInstanceState.getInt("sundayDocIdxBundleKey", 0);
        }

        sectionsContainer = (LinearLayout)ret.findViewById(R.id.kioskSectionsContainer);
        if(BaseApp.getInstance().isRegionSwitchEnabled()) {
            // Region switching selects the folded main-issue layout. Section views are inflated
            // without a parent so that updateSectionLayout can attach them, and they are attached
            // before the lookups below so that ids inside them can be found from ret.
            mainIssueView = inflater.inflate(R.layout.fragment_kiosk_section_main_issue_folded, null);
        }else {
            mainIssueView = inflater.inflate(R.layout.fragment_kiosk_section_main_issue, null);
        }
        supplementsView = inflater.inflate(R.layout.fragment_kiosk_section_supplements, null);
        updateSectionLayout();

        coverImage = (ImageView) ret.findViewById(R.id.mainDocCoverImg);
        coverImage.setOnClickListener(this);
        dateView = (TextView) ret.findViewById(R.id.homeSelectDateBtn);
        dateView.setOnClickListener(this);
        regionView = (TextView) ret.findViewById(R.id.mainDocLocalsBtn);
        regionView.setOnClickListener(this);
        downloadLayer = ret.findViewById(R.id.mainDocDownloadLayer);
        downloadIcon = ret.findViewById(R.id.homeDownloadProgressIcon);
        downloadIcon.setOnClickListener(this);

        downloadProgress = (ProgressBar)ret.findViewById(R.id.homeDownloadProgressBar);
        downloadProgressFrame = ret.findViewById(R.id.homeDownloadProgressBarFrame);

        coverFrame = ret.findViewById(R.id.mainDocCoverFrame);
        coverShadow = ret.findViewById(R.id.mainDocCoverShadow);
        issueTitleView = ret.findViewById(R.id.kioskIssueTitle);
        // The mode buttons are looked up only with region switching enabled. Otherwise their
        // fields stay null, which the refresh code guards against.
        if(BaseApp.getInstance().isRegionSwitchEnabled()) {
            pdfModeButton = ret.findViewById(R.id.appModePDF);
            pdfModeButton.setOnClickListener(this);
            htmlModeButton = ret.findViewById(R.id.appModeHTML);
            htmlModeButton.setOnClickListener(this);
        }

        weekliWebView = ret.findViewById(R.id.homeWeekliWebView);
         weekliWebView.setBackgroundColor(Color.TRANSPARENT);

        beilagenGrid = (RecyclerView) ret.findViewById(R.id.beilagenGridLayout);

        // In single-region mode, the web view replaces the beilagen list, and no adapter is
        // created for it.
        if(BaseApp.getInstance().isSingleRegionMode()) {
            weekliWebView.setVisibility(View.VISIBLE);
            beilagenGrid.setVisibility(View.GONE);
        }else{
            weekliWebView.setVisibility(View.GONE);
            beilagenGrid.setVisibility(View.VISIBLE);
            LinearLayoutManager beilagenLayout = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            beilagenGrid.setLayoutManager(beilagenLayout);
            beilagenAdapter = new KioskGridAdapter();
            beilagenGrid.setAdapter(beilagenAdapter);
        }

        magazineHeader = ret.findViewById(R.id.magazineHeader);

        magazinesGrid = (RecyclerView) ret.findViewById(R.id.magazinesGridLayout);

        reloadButton = (ImageView) ret.findViewById(R.id.kioskReloadButton);
        reloadButton.setOnClickListener(this);
        reloadProgress = (ProgressBar) ret.findViewById(R.id.kioskReloadProgress);
        beilagenContainer = ret.findViewById(R.id.kioskBeilagenContainer);


        // A RecyclerView LayoutManager can belong to one RecyclerView only, so the magazines list
        // gets its own instance.
        LinearLayoutManager beilagenLayout = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

        magazinesGrid.setLayoutManager(beilagenLayout);
        magazinesAdapter = new KioskGridAdapter();
        magazinesGrid.setAdapter(magazinesAdapter);

        return ret;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the calendar and regionals popups if they are still visible, so they do not
        // outlive this view.
        super.onDestroyView();
        if (getMainActivity().getCalendarFragment() != null && getMainActivity().getCalendarFragment().isVisible())
            getMainActivity().getCalendarFragment().dismiss();

        if (getMainActivity().getRegionalsFragment() != null && getMainActivity().getRegionalsFragment().isVisible())
            getMainActivity().getRegionalsFragment().dismiss();
    }

    @Override
    public void onClick(View v) {

        BaseDialogFragment poup;
        if (v == coverImage) {
            // Without access, the cover opens the buy screen for the main group's issue.
            if (App.getInstance().getIssueStore().hasAccess(selectedDocSet.getItem())) {

                DownloadState state = App.getInstance().getDownloadAdd(selectedDocSet.getItem());

                if (selectedDocSet.getItem().isSubscriptionIssue()) {
                    AccessState accessState = BaseApp.getInstance().getDocumentBundlesManager().findAccessState(selectedDocSet.getItem());
                    // When no bundle access state exists yet, one is registered, and this click
                    // ends there without opening or downloading.
                    if (accessState == null) {
                        BaseApp.getInstance().getDocumentBundlesManager().addAccessState(new AccessState(selectedDocSet.getItem(),BaseApp.getInstance().getAlternateDocuments(selectedDocSet.getItem())));
                    }
                    if(accessState == null){
                        return;
                    }
                    // A complete bundle opens if it is openable or the issue is accessible, and
                    // otherwise shows the access options. An incomplete bundle registers for its
                    // download ids and starts the download, unless downloads are blocked.
                    if(accessState.isComplete()){
                        if(accessState.isOpenable() || selectedDocSet.getItem().isAccessible()){
                            openIssue(selectedDocSet.getItem(), state);
                        }else{
                            getMainActivity().showIssueAccessOptions(selectedDocSet.getItem(), -1, false);
                        }
                    }else if(!getMainActivity().isDownloadBlocked()) {
                        if(selectedDocSet.getItem().isSubscriptionIssue()) {
                            eventKeys.clear();
                            String docId = selectedDocSet.getItem().getDownloadId();
                            eventKeys.add(docId);
                            for(Issue iIssue : accessState.getIssues()){
                                String aDocId = iIssue.getDownloadId();
                                eventKeys.add(aDocId);
                            }

                            for(String event : eventKeys)
                                EventTracker.addListener(event,this);                       }
                        App.getInstance().downloadIssue(selectedDocSet.getItem());
                    }
                } else if (state.getStatus() == 3) {
                    if (selectedDocSet.getItem().isAccessible()) {
                        openIssue(selectedDocSet.getItem(), state);
                    } else {
                        getMainActivity().showIssueAccessOptions(selectedDocSet.getItem(), -1, false);
                    }
                } else if (!getMainActivity().isDownloadBlocked()) {
                    App.getInstance().downloadIssue(selectedDocSet.getItem());
                }

            } else {
                getMainActivity().showBuyFragment(selectedDocSet.getItem());
            }
            return;

        } else if (v == dateView) {
            poup = getMainActivity().getCalendarFragment();
            ((CalendarFragment)poup).setSelectedDate(getSelectedDocSet().getItem().getDate());

            try {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                poup.setPosY(location[1]);
                if(isTablet() && isPortrait()){

                    poup.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }else {
                    poup.setPosX(location[0] - DisplayUtils.dpToPx(getContext(),15));
                }

            } catch (Throwable t) {
            }
            if (poup.isAdded())
                return;

        } else if (v == regionView) {

            // In HTML mode, the region button does not show the popup. An activated button (set in
            // onResume and on region selection) shows a message, and otherwise the region
            // selection screen opens.
            if(BaseApp.getInstance().isHtmlMode()){
                if(regionView.isActivated()){
                    getMainActivity().showMessageDialog(0, R.string.homeRegionDisabledButtonMessage, R.string.ok, null);
                }else{
                    getMainActivity().showRegionSelection();
                }
                return;
            }else {

                poup = getMainActivity().getRegionalsFragment();
                try {
                    if (isTablet() && isPortrait()) {
                        poup.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        // Places the popup just below the region view, corrected by the root
                        // view's vertical scroll.
                        poup.setPosY((int) (regionView.getY() + regionView.getHeight() + 1 - getView().getScrollY()));
                    } else {
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        if (isTablet()) {
                            poup.setPosX(location[0]);
                        } else {
                            poup.setPosX(location[0] - DisplayUtils.dpToPx(getContext(), 15));
                        }
                        poup.setPosY(location[1]);
                    }
                } catch (Throwable t) {

                }

                if (poup.isAdded())
                    return;
            }
        } else if (v == downloadIcon) {
            // With a bundle access state, the icon retries the bundle download; otherwise it stops
            // the task of the last stored download state.
            AccessState accessState = BaseApp.getInstance().getDocumentBundlesManager().findAccessState(selectedDocSet.getItem());
            if (accessState != null) {
                BaseApp.getInstance().getDocumentBundlesManager().retryDownload(accessState);
            }else{
                this.downloadState.getTask(true).stop();
            }
            return;

        } else if (v == reloadButton) {
            // Swaps the button for the spinner. uiEvent swaps them back on evAppInitDone.
            reloadButton.setVisibility(View.INVISIBLE);
            reloadProgress.setVisibility(View.VISIBLE);
            getMainActivity().reloadKiosk();
            return;
        }  else if (v == pdfModeButton) {
            BaseApp.getInstance().changeAppMode(false);
            return;
        }    else if (v == htmlModeButton) {
            BaseApp.getInstance().changeAppMode(true);
            return;
        } else {
            return;
        }
        // Reached only from the date and region branches.
        poup.show(getMainActivity().getSupportFragmentManager(), "bigPopup");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added on every resume. Download id listeners are added separately by
        // refreshIssueView.
        EventTracker.addListener("evModelLoadingStarted", this);
        EventTracker.addListener("evModelLoadingFinished", this);
        EventTracker.addListener("ev_region_selected",this);
        EventTracker.addListener("eventCalendarDocSetSelected",this);
        EventTracker.addListener("ev_regionals_selected",this);
        EventTracker.addListener("evAppInitDone",this);

        // If getLoaded yields null, applyIssueModel creates a model and starts loading it.
        applyIssueModel(LoadableModel.getLoaded(IssueModel.class));

        // Activates the region button only when the local region was changed today and the
        // selected region group's issue is a subscription issue. Any failure during the lookup
        // leaves the activation as it was.
        try {
            if (BaseApp.getInstance().isLocalRegionChangedToday() && BaseApp.getInstance().getSelectedRegionGroup().getItem().isSubscriptionIssue()) {
                regionView.setActivated(true);
            } else {
                regionView.setActivated(false);
            }
        }catch(Throwable t){

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getMainActivity().getCalendarFragment() != null && getMainActivity().getCalendarFragment().isVisible())
            getMainActivity().getCalendarFragment().dismiss();

        if (getMainActivity().getRegionalsFragment() != null && getMainActivity().getRegionalsFragment().isVisible())
            getMainActivity().getRegionalsFragment().dismiss();


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mainDocIdxBundleKey", mainDocIdx);
        outState.putInt("sundayDocIdxBundleKey", sundayDocIdx);
    }

    @Override
    public boolean uiEvent(String event, Object obj) {
        // A detached fragment ignores events and returns false. Every other event, matched or not,
        // returns true.
        if (!isAdded()) return false;
        // The loading-started event is accepted but changes nothing.
        if (event.equals("evModelLoadingStarted") && obj instanceof IssueModel) {
        } else if (event.equals("evModelLoadingFinished") && obj instanceof IssueModel) {
            IssueModel model = (IssueModel) obj;
            if (model.isLoaded()) {
                applyIssueModel(model);
            }
        } else if(event.equals("evAppInitDone")){
            // The fresh model's finished event later refreshes the view through applyIssueModel.
            // The reload button and spinner are reset here.
            issueModel = new IssueModel();
            issueModel.startLoading();
            if(reloadButton.getVisibility() != View.VISIBLE){
                reloadButton.setVisibility(View.VISIBLE);
                reloadProgress.setVisibility(View.INVISIBLE);
            }
        }else if (event.equals("ev_region_selected")) {
            //reload issues
            issueModel = new IssueModel();
            issueModel.startLoading();
            if (BaseApp.getInstance().isLocalRegionChangedToday() && BaseApp.getInstance().getSelectedRegionGroup().getItem().isSubscriptionIssue()) {
                regionView.setActivated(true);
            } else {
                regionView.setActivated(false);
            }
        }  else   if(event.equals("eventCalendarDocSetSelected")){
            // Sets mainDocIdx to the position of the first issue whose id matches the chosen
            // group's item. When none matches, the index stays as it was.
            ItemGroup docset = (ItemGroup)obj;
            if(docset == null)
                return true;
            //update selected item
            for(int i = 0; i< issueModel.getIssues().size(); i++){
                if(issueModel.getIssues().get(i).getId() == docset.getItem().getId()){
                    mainDocIdx = i;
                    break;
                }
            }

            refreshIssueView();
        }else if(eventKeys.contains(event)) {
            updateDownloadProgress((DownloadState)obj);
        }  else if(event.equals("ev_regionals_selected")){

            //update selected item
            refreshIssueView();

        }
        return true;
    }


    /**
     * Stable ids come from the issue ids, and the view type is the layout resource id, which
     * onCreateViewHolder inflates directly.
     */
    class KioskGridAdapter extends RecyclerView.Adapter<KioskGridHolder> {

        protected List<? extends Issue> items;

        KioskGridAdapter(){
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            Issue issue = items.get(position);
            return issue.isSubscriptionIssue() ? R.layout.beilage_kiosk_item : R.layout.beilage_kiosk_item;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public int getItemCount() {
            // A null item list counts as empty.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public KioskGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflated = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new KioskGridHolder(inflated, viewType);
        }

        /**
         * Keeps the given list reference and redraws every row.
         */
        public void setItems(List<? extends Issue> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(KioskGridHolder holder, int position) {
            // Guards against a position beyond the current list.
            if (position < items.size()) {
                holder.bindItem(items.get(position));
            }
        }
    }

    /**
     * Each holder binds one issue, follows its download through EventTracker events keyed by the
     * download id, fades in its cover and handles clicks on the row and its download icon.
     */
    class KioskGridHolder extends RecyclerView.ViewHolder implements ThumbCallback, UiEventListener, View.OnClickListener {

        protected Issue itemIssue;
        protected Supplement itemSupplement;

        //common
        protected ImageView itemCoverImage;
        protected View itemDownloadLayer;
        protected ProgressBar itemDownloadProgress;
        protected View itemDownloadProgressFrame;
        protected ThumbTask itemThumbTask;

        protected View itemView;
        protected View itemDownloadIcon;

        protected int itemLayoutId;
        protected String itemEventKey;

        protected DownloadState itemDownloadState;

        public KioskGridHolder(View view, int layoutId) {
            super(view);
            itemView = view;
            itemView.setOnClickListener(this);
            itemCoverImage = (ImageView) view.findViewById(R.id.dlItemCoverImg);
            itemDownloadProgress = (ProgressBar) view.findViewById(R.id.homeBeilageDownloadProgressBar);
            itemDownloadLayer = view.findViewById(R.id.homeBeilageDownloadLayer);
            itemDownloadProgressFrame = view.findViewById(R.id.homeBeilageDownloadProgressBarFrame);
            itemDownloadIcon = view.findViewById(R.id.homeBeilageDownloadProgressIcon);
            itemDownloadIcon.setOnClickListener(this);
            itemLayoutId = layoutId;

        }

        /**
         * Before loading, the image gets the fixed cover size from resources and is made fully
         * transparent. When the image is ready, it switches to wrap-content size and fades in.
         * Returning false from both callbacks lets Glide go on with its default handling of the
         * result.
         */
        public void loadItemCover(boolean retinaSize) {

            //inflate item layout size
            FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dlPdfCoverWidth), getResources().getDimensionPixelSize(R.dimen.dlPdfCoverHeight));
            itemCoverImage.setLayoutParams(childParams);

            itemCoverImage.setAlpha(0f);
            ImageLoader.getInstance().loadWithListener(getMainActivity(), itemIssue.getCoverUrl(retinaSize), Long.toString(itemIssue.getLastModified().getTime()), itemCoverImage, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    itemCoverImage.setLayoutParams(childParams);

                    itemCoverImage.animate().alpha(1f);
                    return false;
                }
            });
        }

        /**
         * Registers for the item's download id, shows its current download state and then starts
         * the cover load. itemSupplement is set only when the item is a Supplement.
         */
        public void bindItem(Issue item) {
            itemIssue = item;
            if(item instanceof Supplement){
                itemSupplement = (Supplement) item;
            }
            itemEventKey = item.getDownloadId();
            EventTracker.addListener(itemEventKey, this);
            itemDownloadState = App.getInstance().getDownloadAdd(itemIssue);
            updateItemProgress(itemDownloadState);

            loadItemCover(true);

        }

        /**
         * Same status mapping as updateDownloadProgress, without the bundle access state.
         */
        private void updateItemProgress(DownloadState dwState){
            this.itemDownloadState  = dwState;
            switch(this.itemDownloadState.getStatus()){
                case 0:
                    itemDownloadLayer.setVisibility(View.VISIBLE);
                    itemDownloadProgressFrame.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                case 2:
                    itemDownloadLayer.setVisibility(View.VISIBLE);
                    DownloadProgress dwProgress = this.itemDownloadState.getProgress();
                    if (dwProgress == null) {
                        itemDownloadProgress.setMax(1000);
                        itemDownloadProgress.setProgress(0);
                    } else {
                        itemDownloadProgress.setMax(dwProgress.getMax());
                        itemDownloadProgress.setProgress(dwProgress.getValue());
                    }
                    itemDownloadProgressFrame.setVisibility(View.VISIBLE);
                    this.itemDownloadProgress.invalidate();
                    itemDownloadLayer.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    itemDownloadLayer.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        @Override
        public boolean onThumbLoaded(ThumbTask task) {
            if (task != itemThumbTask) return false;
            Bitmap newBmp = task.getBitmap();

            itemCoverImage.setImageBitmap(newBmp);
            if (newBmp != null) {
                itemCoverImage.animate().alpha(1f);
            }
            return true;
        }

        @Override
        public boolean uiEvent(String event, Object obj) {
            // Only events for this holder's own download id update it.
            if (event.equals(itemEventKey)) {
                updateItemProgress((DownloadState) obj);
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View v) {

            if(v ==itemDownloadIcon ){
                if (itemDownloadState.getStatus() == 2 || itemDownloadState.getStatus() == 1) {
                    itemDownloadState.getTask(true).stop();
                }
            } else if (itemDownloadState.getStatus() == 3) {
                if (itemIssue.isAccessible()) {
                    openIssue(itemIssue, itemDownloadState);
                } else {
                    getMainActivity().showSupplementAccessOptions(itemIssue, 0, false);
                }
            }  else if(itemDownloadState.getStatus()  == 0){
                if(getMainActivity().isDownloadBlocked())return;
                if(App.getInstance().getIssueStore().hasAccess(itemIssue)) {
                    App.getInstance().downloadIssue(itemIssue);
                }else{
                    if(BaseApp.getInstance().isMagazineDocument(itemIssue)){
                        getMainActivity().showMagazineBuyFragment(itemIssue);
                    }else {
                        getMainActivity().showBuyFragment(getSelectedDocSet().getItem());
                    }
                }
            }

        }
    }
}
