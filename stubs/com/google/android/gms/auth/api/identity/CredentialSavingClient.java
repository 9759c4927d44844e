package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Identity Services' CredentialSavingClient. Google Play services are not on
 * this host, so saving a password fails with API_NOT_CONNECTED.
 */
public final class CredentialSavingClient {

    CredentialSavingClient() {
    }

    public Task<SavePasswordResult> savePassword(SavePasswordRequest request) {
        // Always returns a failed task. The library asks Play services to save.
        return Task.forException(new ApiException(ApiException.API_NOT_CONNECTED));
    }
}
