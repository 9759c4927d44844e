package com.google.android.gms.auth.api.identity;

/**
 * Stand-in for Google Identity Services' SavePasswordRequest.
 */
public final class SavePasswordRequest {
    private final SignInPassword signInPassword;

    private SavePasswordRequest(SignInPassword signInPassword) {
        this.signInPassword = signInPassword;
    }

    public static Builder builder() {
        return new Builder();
    }

    public SignInPassword getSignInPassword() {
        return signInPassword;
    }

    public static final class Builder {
        private SignInPassword signInPassword;

        public Builder setSignInPassword(SignInPassword signInPassword) {
            this.signInPassword = signInPassword;
            return this;
        }

        public SavePasswordRequest build() {
            // Builds even when no password was set, whereas the library's request rejects a null
            // one.
            return new SavePasswordRequest(signInPassword);
        }
    }
}
