/*
 * Opens an offline brochure or publication inside the same layout view. The item and its kind come
 * from the launching intent's extras.
 */
package com.obnomex.baseapp.weekli;

import android.os.Bundle;

import com.obnomex.p4p.P4PActivity;

import de.sz.obnomex.R;

import app.weekli.viewer.document.BrochureLauncher;
import app.document.ProductType;
import app.document.PublicationLauncher;

public class WeekliOfflineViewerActivity extends P4PActivity {

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        if(getDrawer() != null)
            getDrawer().closeDrawer();

        setContentView(R.layout.weekli_offline_viewer_activity);
        // Missing extras default to 0, and that id and type are passed on unchanged.
        int brochureId = getIntent().getIntExtra("brochureIdTag", 0);
        int productType = getIntent().getIntExtra("productTypeTag", 0);
        // Product types other than the two listed open nothing, leaving the layout empty.
        switch (ProductType.fromValue( productType)) {
            case WISProductTypeBrochure:
                BrochureLauncher.create().open(this, findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
            case WISProductTypePublication:
                PublicationLauncher.create().open(this, findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
        }
    }
}
