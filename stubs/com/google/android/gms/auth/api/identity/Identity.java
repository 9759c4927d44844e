package com.google.android.gms.auth.api.identity;

import android.app.Activity;

/**
 * Stand-in for Google Identity Services' entry point (play-services-auth): hands out the one-tap
 * sign-in and credential saving clients.
 */
public final class Identity {

    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        // The activity is ignored, while the library binds the client to it.
        return new SignInClient();
    }

    public static CredentialSavingClient getCredentialSavingClient(Activity activity) {
        return new CredentialSavingClient();
    }
}
