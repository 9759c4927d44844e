/*
 * Each refresh builds a new IssueModel and starts its load; nothing from earlier loads is kept
 * here.
 */
package com.obnomex.baseapp.helpers;

import com.obnomex.baseapp.subscription.IssueModel;

/**
 * After the reader's access changed (a purchase, a voucher, an app id), the kiosk's issues are
 * loaded again, so they show and open with the new rights.
 */
public class DocAccessRefresher {

    public void refresh() {
        new IssueModel().startLoading();
    }
}
