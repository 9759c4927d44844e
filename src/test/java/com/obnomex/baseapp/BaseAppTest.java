/*
 * Launches the app against the stub server and waits until its state, catalog and default group
 * are loaded. It then checks how BaseApp sorts the document groups and decides document access.
 * The access test adds a subscription entitlement through the issue store and checks which
 * documents it opens.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.model.DocumentGroup;
import com.obnomex.p4p.model.IssueSet;
import com.obnomex.p4p.model.SetCatalog;
import com.obnomex.stub.StubServer;
import com.obnomex.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** BaseApp's own rules, on the state the app loads from the server stub. */
@RunWith(RobolectricTestRunner.class)
public class BaseAppTest {

    private BaseApp app;

    @Before
    public void startApp() throws Exception {
        StubServer.start();
        // The launch creates BaseApp, so getInstance is set by the next line.
        AppRunner.launch();
        app = BaseApp.getInstance();
        // Fails the setup if loading takes longer than 30 s.
        assertTrue("state loaded", AppRunner.waitFor(() -> app.getState() != null
                && app.getState().getCatalog() != null && app.getDefaultGroup() != null, 30000));
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Keeps the groups' order, so the assertions also check sorting.
     */
    private static List<String> codes(List<DocumentGroup> groups) {
        List<String> result = new ArrayList<>();
        for (DocumentGroup g : groups) {
            result.add(g.getCode());
        }
        return result;
    }

    @Test
    public void clearSsoStateSortsTheGroups() {
        // "Post" and "SONN" get their own places; regions go by the format of their latest issue.
        assertEquals("Post", app.getDefaultGroup().getCode());
        assertEquals("SONN", app.getSundayGroupOrNull().getCode());
        // Primary and secondary groups are compared as ordered lists of codes.
        assertEquals(Arrays.asList("D\u00fcs", "Ess"), codes(app.getPrimaryGroups()));
        assertEquals(Arrays.asList("D\u00fcs-H"), codes(app.getSecondaryGroups()));
        assertEquals("D\u00fcs", app.getSelectedRegionGroup().getCode());
    }

    @Test
    public void hasDocumentAccessNeedsAnEntitlementInTheOtherFormat() {
        SetCatalog catalog = app.getState().getCatalog();
        // Document 1001 is opened without any entitlement.
        assertTrue("free", app.hasDocumentAccess(catalog.getDocument(1001)));
        assertFalse("print issue, no HTML entitlement", app.hasDocumentAccess(catalog.getDocument(1002)));

        IssueSet html = catalog.getSet(2);
        Date now = new Date();
        // The access runs from three days before now to three days after, so it is in force for
        // the checks below.
        app.getIssueStore().addAboAccess(html, html.getBundle("abo.post.30"), DateUtil.addDays(now, -3),
                DateUtil.addDays(now, 3), "test.abo", null, null);

        // The same print document 1002 that was denied above is now opened through the entitlement
        // added to set 2.
        assertTrue("print issue of a day with an HTML entitlement", app.hasDocumentAccess(catalog.getDocument(1002)));
        assertTrue("HTML issue", app.hasDocumentAccess(catalog.getDocument(2002)));
        // The entitlement does not reach the region document 1102.
        assertFalse("regions are not opened by it", app.hasDocumentAccess(catalog.getDocument(1102)));
    }
}
