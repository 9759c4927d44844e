/*
 * Tracks a bundle of one issue plus its companion Issue documents, all answered through App's
 * per-document download state. update rebuilds the companion list from whatever document list it
 * gets, and isComplete, isOpenable and getProgress then read that list together with the issue
 * itself.
 */
package com.obnomex.baseapp.subscription.access;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.download.state.DownloadProgress;
import com.obnomex.util.download.state.DownloadState;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription issue together with the documents read with it (its free alternate editions of
 * the same day): they are downloaded as one, and the issue opens once all of them are stored.
 */
public class AccessState {

    protected final Issue issue;
    protected final List<Issue> issues = new ArrayList<>();

    public AccessState(Issue issue, List<Document> documents) {
        this.issue = issue;
        update(documents);
    }

    /** Takes the documents of the bundle anew (the catalog may list more of them by now). */
    public void update(List<Document> documents) {
        issues.clear();
        for (Document doc : documents) {
            // Non-Issue documents and the issue itself (by equals) are skipped, so the main issue
            // is never listed twice.
            if (doc instanceof Issue && !doc.equals(issue)) {
                issues.add((Issue) doc);
            }
        }
    }

    public Issue getIssue() {
        return issue;
    }

    /** The other documents of the bundle, without the issue itself. */
    public List<Issue> getIssues() {
        return issues;
    }

    /** True when the issue and every document of the bundle are downloaded. */
    public boolean isComplete() {
        // Every part, the issue first, must report status 3; the first one that does not ends the
        // check.
        if (App.getInstance().getDownloadAdd(issue).getStatus() != 3) {
            return false;
        }
        for (Issue other : issues) {
            if (App.getInstance().getDownloadAdd(other).getStatus() != 3) {
                return false;
            }
        }
        return true;
    }

    /** True when the reader may open the issue or one of the bundle's documents. */
    public boolean isOpenable() {
        if (issue.isAccessible()) {
            return true;
        }
        for (Issue other : issues) {
            if (other.isAccessible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The progress of the whole bundle on the scale of one download's progress: the mean of the
     * parts, a finished part counting full.
     */
    public int getProgress(DownloadProgress progress) {
        // The argument only supplies the scale; its own value is not used.
        if (progress == null || progress.getMax() <= 0) {
            return 0;
        }
        List<Issue> all = new ArrayList<>(issues);
        all.add(0, issue);
        double sum = 0;
        for (Issue part : all) {
            DownloadState state = App.getInstance().getDownloadAdd(part);
            DownloadProgress p = state.getProgress();
            // Example with scale 100: the issue at status 3 counts 1, a part at 50 of 200 counts
            // 0.25, a part without progress counts 0; 1.25 / 3 * 100 rounds to 42.
            if (state.getStatus() == 3) {
                sum += 1;
            } else if (p != null && p.getMax() > 0) {
                sum += (double) p.getValue() / p.getMax();
            }
        }
        // all holds at least the issue, so the division never sees zero.
        return (int) Math.round(sum / all.size() * progress.getMax());
    }
}
