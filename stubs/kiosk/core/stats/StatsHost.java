// Stand-in for the kiosk core library's stats (kiosk.core.stats): what the app tells the stats
// client about itself.
package kiosk.core.stats;

import java.util.Map;

public interface StatsHost {

	String getClientId();

	void fillTrackingParams(Map<String, Object> params);
}
