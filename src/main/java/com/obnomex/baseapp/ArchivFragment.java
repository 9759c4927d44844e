/*
 * Lists the purchase store's issues whose download status is 3, sorted by
 * Document.DATE_COMPARATOR, and lets the user open or delete them. While the screen is resumed,
 * the delete toggle reaches it as a UI event. The adapter and the click handler share deleteMode:
 * rows show it as their activated state, and a click deletes instead of opening. After a delete
 * the list is rebuilt, and an empty list ends delete mode and refreshes the navigation bar.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PMainActivity;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.thumbs.ImageLoader;

import de.sz.obnomex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The issues downloaded to this device, newest first. A tap opens one; while the navigation
 * bar's delete button is active (ev_navigation_delete_btn_clicked), a tap deletes it instead.
 */
public class ArchivFragment extends BaseFragment implements UiEventListener {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * The adapter's backing list; loadIssues refills it in place, so the adapter keeps reading the
     * same object.
     */
    private final List<Issue> issues = new ArrayList<>();
    private RecyclerView list;
    private View emptyText;
    /**
     * Set by the navigation's delete event and cleared on pause or when the last issue is deleted;
     * every row bind reads it.
     */
    private boolean deleteMode = false;

    @Override
    public int getHeaderIcon() {
        return R.drawable.icon_header_archiv;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerArchiv);
    }

    /** Deleting needs something to delete. */
    public boolean isDeleteModeAvailable() {
        return !issues.isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_archiv, container, false);
        emptyText = ret.findViewById(R.id.archivEmptyText);
        list = ret.findViewById(R.id.archivList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new ArchivAdapter());
        // Runs only after emptyText and the list's adapter exist, since loadIssues writes to both.
        loadIssues();
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume; uiEvent itself ignores events once the fragment is no longer
        // added.
        EventTracker.addListener("ev_navigation_delete_btn_clicked", this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends the delete mode.
        if (deleteMode) {
            deleteMode = false;
            // Switches the navigation's delete button off as well, to match the cleared flag.
            getMainActivity().setDeleteActivated(false);
        }
    }

    /** The archive's issues whose download has finished. */
    protected void loadIssues() {
        // Clearing first lets the same method serve both the first load and the refresh after a
        // delete.
        issues.clear();
        for (Document doc : App.getInstance().getPurchaseStore().getDocuments()) {
            // Status 3 is the same value openIssue requires, so every listed issue can be opened.
            if (doc instanceof Issue && App.getInstance().getDownloadAdd((Issue) doc).getStatus() == 3) {
                issues.add((Issue) doc);
            }
        }
        Collections.sort(issues, Document.DATE_COMPARATOR);
        emptyText.setVisibility(issues.isEmpty() ? View.VISIBLE : View.GONE);
        // A full refresh, since rows may have moved or vanished after a delete.
        list.getAdapter().notifyDataSetChanged();
    }

    protected void onIssueClicked(Issue issue, int position) {
        if (deleteMode) {
            // MainActivity gets the id and row position for its delete action; the list is then
            // rebuilt from the store instead of having the row removed here.
            getMainActivity().handleAction(P4PMainActivity.ACTION_DELETE, issue.getId(), position);
            loadIssues();
            // Once the last issue is gone, isDeleteModeAvailable turns false, so delete mode ends
            // and the navigation is rebuilt for this screen.
            if (issues.isEmpty()) {
                deleteMode = false;
                getMainActivity().setDeleteActivated(false);
                getMainActivity().updateNavigation(this);
            }
        } else {
            openIssue(issue, App.getInstance().getDownloadAdd(issue));
        }
    }

    @Override
    public boolean uiEvent(String eventId, Object payload) {
        if (!isAdded()) return false;
        if ("ev_navigation_delete_btn_clicked".equals(eventId)) {
            // The payload must be a Boolean holding the new state; every row is then rebound so
            // its activated state follows the flag.
            deleteMode = (Boolean) payload;
            list.getAdapter().notifyDataSetChanged();
        }
        // Returns true for any event while the fragment is added, not only for the delete event.
        return true;
    }

    class ArchivAdapter extends RecyclerView.Adapter<ArchivHolder> {

        @Override
        public int getItemCount() {
            return issues.size();
        }

        @Override
        public ArchivHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArchivHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.archiv_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ArchivHolder holder, int position) {
            holder.bind(issues.get(position));
        }
    }

    class ArchivHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView cover;
        private final TextView title;
        private Issue issue;

        ArchivHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.archivItemCover);
            title = view.findViewById(R.id.archivItemTitle);
            view.setOnClickListener(this);
        }

        void bind(Issue issue) {
            this.issue = issue;
            // The group's title is used when the issue has a group, and the issue's name
            // otherwise; the date goes on a second line.
            String group = issue.getGroup() != null ? BaseApp.getInstance().getGroupTitle(issue.getGroup()) : issue.getName();
            title.setText(group + "\n" + dateFormat.format(issue.getDate()));
            // The activated state follows deleteMode, so the row layout can style delete mode.
            itemView.setActivated(deleteMode);
            ImageLoader.getInstance().load(ArchivFragment.this, issue.getCoverUrl(false), Long.toString(issue.getLastModified().getTime()), cover);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 while a change is still pending; it is passed on
            // unchanged.
            onIssueClicked(issue, getAdapterPosition());
        }
    }
}
