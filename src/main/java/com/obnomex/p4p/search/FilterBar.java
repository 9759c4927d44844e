/*
 * Drives a bar of filter buttons; each button opens a popup fragment for dates, PDF groups or
 * further options, seeded with the current filter, and the filter chosen there flows back to the
 * host. Before a popup is shown, registerCloseEvent listens on EventTracker under a fresh event
 * name that is also passed to the popup. uiEvent later accepts a filter only under the most recent
 * such name, stores it, refreshes the buttons' activated state and calls the host's
 * onFilterChanged. setFilter offers the same path to other callers, with the callback optional and
 * sent only on a real change. Popup position and width depend on whether the resources mark the
 * device as a tablet.
 */
package com.obnomex.p4p.search;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.sz.obnomex.R;

import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.model.PdfGroup;

public class FilterBar implements View.OnClickListener, UiEventListener {
    public enum PopupType{
        DATE,
        PDFPLACES,
        OPTIONS
    }

    protected ViewGroup container;
    /**
     * Receives filter changes and supplies the fragment whose child fragment manager and resources
     * the popups use.
     */
    protected FilterHost host;
    protected TMGSFilter filter;
    protected TMGSFilter previousFilter;
    /**
     * Name of the close event of the last popup opened; null until the first popup.
     */
    protected String popupCloseEvent=null;
    protected View datesButton;
    protected View pdfButton;
    protected View optionsButton;
    protected View anchor;

    /**
     * Created lazily as a TopicItemSource when nothing was set through setGroupSource.
     */
    protected PdfGroupProvider groupSource;

    /**
     * Pixel sizes read once from dimension resources in the constructor.
     */
    protected int filterPopupWidth;
    protected int filterPopupOffset;

    public interface FilterHost{
        void closePopups();
        void onFilterChanged(TMGSFilter filter);
        Fragment getHostFragment();
    }

    /**
     * Lazily creates a default filter from an empty builder, so callers never get null; until then
     * updateButtons treats the bar as unfiltered.
     */
    public TMGSFilter getFilter() {
        if(filter==null){
            TMGSFilter.FilterBuilder builder = new TMGSFilter.FilterBuilder();
            filter=builder.build();
        }
        return filter;
    }

    public PdfGroupProvider getGroupSource(){
        if(groupSource==null){
            groupSource=new TopicItemSource();
        }
        return groupSource;
    }

    /**
     * The dates and options buttons must exist in the container, because they are used without a
     * null check. The PDF button is optional, and showPopup ignores the PDF popup when it is
     * absent. The host fragment's resources are read here, so the fragment must already be
     * attached.
     */
    public FilterBar(ViewGroup container, FilterHost host){
        this.container=container;
        this.host=host;
        datesButton = container.findViewById(R.id.filterDatesButton);
        datesButton.setOnClickListener(this);
        pdfButton = this.container.findViewById(R.id.filterPdfButton);
        if(pdfButton!=null){
            pdfButton.setOnClickListener(this);
        }

        optionsButton= this.container.findViewById(R.id.filterOptionsButton);
        optionsButton.setOnClickListener(this);

        anchor = this.container.findViewById(R.id.filterAnchor);

        filterPopupWidth = host.getHostFragment().getResources().getDimensionPixelSize(R.dimen.filterPopupWidth);
        filterPopupOffset = host.getHostFragment().getResources().getDimensionPixelSize(R.dimen.filterPopupOffset);

        // The filter is still null here, so every button starts deactivated.
        updateButtons();
    }


    /**
     * The millisecond suffix gives each opening its own event name. Only the latest name is kept,
     * so uiEvent ignores a close event from an older popup.
     */
    protected void registerCloseEvent(Fragment popup, Bundle data){
        String event = "EV_FILTER_POPUP_CLOSED-"+System.currentTimeMillis();
        data.putString("FILTER_POPUP_CLOSE_EVENT", event);
        EventTracker.addListener(event, this);
        popupCloseEvent=event;

    }

    public void setFilter(TMGSFilter filter,  boolean doCallback){
        // A change counts when the new filter is a different object that is not equal to the old
        // one. Replacing a set filter with null counts as a change; null over null does not.
        boolean changed = this.filter != filter && (this.filter==null || !this.filter.equals(filter));
        this.previousFilter = this.filter;
        this.filter = filter;
        updateButtons();
        if(doCallback && changed){
            host.onFilterChanged(this.filter);

        }
    }

    public void setGroupSource(PdfGroupProvider source){
        this.groupSource=source;
    }

    /**
     * Other open popups are closed first. An existing fragment with the same tag is reused and
     * only gets fresh arguments and position; when it is already added, the method returns without
     * showing it again.
     */
    protected void showPopup(PopupType type){
        host.closePopups();
        FragmentManager manager;
        TMGSBaseFilterFragment fragment;
        switch (type){
            case DATE:
                manager=host.getHostFragment().getChildFragmentManager();
                TMGSFilterDatesFragment dates = (TMGSFilterDatesFragment) manager.findFragmentByTag("TMGSFilterDatesFragment");

                if(dates==null){
                    fragment=new TMGSFilterDatesFragment();
                } else {
                    fragment=dates;
                }

                Bundle data = new Bundle();
                registerCloseEvent(fragment, data);
                data.putParcelable("FILTER_OBJ", getFilter());
                fragment.setArguments(data);
                fragment.setGravity(Gravity.TOP | Gravity.LEFT);
                Rect rect = new Rect();
                Rect parent = new Rect();
                this.anchor.getGlobalVisibleRect(rect);
                this.container.getWindowVisibleDisplayFrame(parent);
                int popupWidth = filterPopupWidth;
                // On tablets the popup starts at the anchor's bottom edge, left-aligned with it
                // relative to the visible window, and spans the whole visible width.
                if(host.getHostFragment().getResources().getBoolean(R.bool.is_tablet)){
                    fragment.setPositionY(rect.bottom, this.anchor);
                    fragment.setPositionX(rect.left-parent.left, this.anchor);
                    popupWidth=parent.width();
                }else {
                    fragment.setPositionY(rect.bottom - filterPopupOffset, anchor);
                    Rect pos = new Rect();
                    this.datesButton.getGlobalVisibleRect(pos);
                    // Centers the popup under the button. With the button at x 300 in a window
                    // starting at 0, a popup width of 400 and a button width of 80, x is 300 - 200
                    // + 40 = 140. Its top sits filterPopupOffset pixels above the anchor's bottom.
                    fragment.setPositionX(pos.left - parent.left - (filterPopupWidth >> 1) + (this.datesButton.getMeasuredWidth()>>1), this.anchor);
                }
                fragment.setPopupWidth(popupWidth);
                if(fragment.isAdded()){
                    return;
                }
                break;
            case PDFPLACES:

                if(pdfButton==null){
                    return;
                }
                manager=host.getHostFragment().getChildFragmentManager();
                TMGSFilterPdfGroupsFragment groups = (TMGSFilterPdfGroupsFragment) manager.findFragmentByTag("TMGSFilterPdfGroupsFragment");

                if(groups==null){
                    fragment=new TMGSFilterPdfGroupsFragment();
                } else {
                    fragment=groups;
                }

                data = new Bundle();
                registerCloseEvent(fragment, data);
                data.putParcelable("FILTER_OBJ", getFilter());

                // The popup receives the ids of the groups from the group source, not the group
                // objects.
                data.putIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST", PdfGroup.toIdList(getGroupSource().getGroups()));

                fragment.setArguments(data);
                fragment.setGravity(Gravity.TOP | Gravity.LEFT);
                rect = new Rect();
                parent = new Rect();
                this.anchor.getGlobalVisibleRect(rect);
                this.container.getWindowVisibleDisplayFrame(parent);
                popupWidth = filterPopupWidth;
                // on tablets the popup spans the visible window below the anchor
                if(host.getHostFragment().getResources().getBoolean(R.bool.is_tablet)){
                    fragment.setPositionY(rect.bottom, this.anchor);
                    fragment.setPositionX(rect.left-parent.left, this.anchor);
                    popupWidth=parent.width();
                }else {
                    fragment.setPositionY(rect.bottom - filterPopupOffset, anchor);
                    Rect pos = new Rect();
                    this.pdfButton.getGlobalVisibleRect(pos);

                    fragment.setPositionX(pos.left - parent.left - (filterPopupWidth >> 1) + (this.pdfButton.getMeasuredWidth()>>1), this.anchor);
                }

                fragment.setPopupWidth(popupWidth);

                if(fragment.isAdded()){
                    return;
                }

                break;
            case OPTIONS:

                manager=host.getHostFragment().getChildFragmentManager();
                TMGSFilterOptionsFragment options = (TMGSFilterOptionsFragment) manager.findFragmentByTag("TMGSFilterOptionsFragment");

                if(options==null){
                    fragment=new TMGSFilterOptionsFragment();
                } else {
                    fragment=options;
                }

                data = new Bundle();
                registerCloseEvent(fragment, data);
                data.putParcelable("FILTER_OBJ", getFilter());

                // The options popup also receives the filter's include-new and include-read flags
                // as separate booleans.
                data.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", getFilter().getIncludeNew());
                data.putBoolean("SHOW_MODE_ISSUES_OPTTION", getFilter().getIncludeRead());
                fragment.setArguments(data);
                fragment.setGravity(Gravity.TOP | Gravity.LEFT);


                popupWidth = filterPopupWidth;
                rect = new Rect();
                parent = new Rect();
                this.anchor.getGlobalVisibleRect(rect);
                this.container.getWindowVisibleDisplayFrame(parent);

                if(host.getHostFragment().getResources().getBoolean(R.bool.is_tablet)){
                    fragment.setPositionY(rect.bottom, this.anchor);
                    fragment.setPositionX(rect.left-parent.left, this.anchor);
                    popupWidth=parent.width();
                }else {
                    fragment.setPositionY(rect.bottom - filterPopupOffset, anchor);
                    Rect pos = new Rect();
                    this.optionsButton.getGlobalVisibleRect(pos);

                    fragment.setPositionX(pos.left - parent.left - (filterPopupWidth >> 1) + (this.optionsButton.getMeasuredWidth()>>1), this.anchor);
                }

                fragment.setPopupWidth(popupWidth);

                if(fragment.isAdded()){
                    return;
                }

                break;
            default:
                return;
        }
        // Each popup is shown under its class name, the tag its lookup above searches for.
        fragment.show(manager, fragment.getClass().getSimpleName());

    }

    /**
     * Each button's activated state mirrors part of the filter: date changes, selected items and
     * the general filtered flag.
     */
    public void updateButtons(){
        datesButton.setActivated(filter!=null && filter.hasDateChange());
        if(pdfButton!=null){

            pdfButton.setActivated(filter!=null && filter.hasSelectedItems());
        }
        optionsButton.setActivated(filter!=null && filter.isFiltered());
    }

    @Override
    public void onClick(View view){
        PopupType type=null;
        if(view==datesButton){
            // The pressed button shows as active while its popup is open; updateButtons resets it
            // when the popup reports closing.
            view.setActivated(true);
            type=PopupType.DATE;
        } else if(view==pdfButton){
            view.setActivated(true);
            type=PopupType.PDFPLACES;
        } else if(view==optionsButton){
            view.setActivated(true);
            type=PopupType.OPTIONS;
        } else {
            return;
        }

        showPopup(type);
    }

    @Override
    public boolean uiEvent(String event, Object data){
        // Events with other names, including closes of earlier popups, are ignored. A non-null
        // payload must be a TMGSFilter or the cast throws, and a null payload only refreshes the
        // buttons. Unlike setFilter, this path notifies the host even when the returned filter
        // equals the current one.
        if(event.equals(popupCloseEvent)){
            if(data!=null){
                TMGSFilter filter=(TMGSFilter) data;
                this.previousFilter=getFilter();

                this.filter=filter;
                updateButtons();
                host.onFilterChanged(this.filter);
            }
            updateButtons();
        }
        return false;
    }
}
