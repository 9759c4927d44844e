// Stand-in for the kiosk core library's Google Play billing (see BillingManager): answers unpaid.
package kiosk.core.billing.google;

import kiosk.core.billing.BillingManager;

public class GooglePlayBilling extends BillingManager {
}
