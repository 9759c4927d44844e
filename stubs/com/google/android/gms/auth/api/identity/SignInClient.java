package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Identity Services' one-tap SignInClient. Google Play services are not on
 * this host, so every request fails with API_NOT_CONNECTED.
 */
public final class SignInClient {

    SignInClient() {
    }

    /**
     * Always fails, as does the next method. The library contacts Play services.
     */
    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        return Task.forException(new ApiException(ApiException.API_NOT_CONNECTED));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        throw new ApiException(ApiException.API_NOT_CONNECTED);
    }
}
