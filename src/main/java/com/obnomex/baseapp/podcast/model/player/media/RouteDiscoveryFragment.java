/*
 * Media route discovery fragment whose router callback is supplied from outside instead of being
 * created by the fragment.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import androidx.mediarouter.app.MediaRouteDiscoveryFragment;
import androidx.mediarouter.media.MediaRouter;

public class RouteDiscoveryFragment extends MediaRouteDiscoveryFragment {
    private static final String TAG = "DiscoveryFragment";
    private MediaRouter.Callback mCallback = null;

    @Override
    public MediaRouter.Callback onCreateCallback() {
        // Returns whatever setCallback stored, or null if it was never called.
        return mCallback;
    }

    public void setCallback(MediaRouter.Callback _callback) {
        mCallback = _callback;
    }
}
