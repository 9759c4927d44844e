package com.google.android.gms.auth.api.identity;

/**
 * Stand-in for Google Identity Services' BeginSignInRequest: which credentials one-tap sign-in
 * offers.
 */
public final class BeginSignInRequest {
    private final PasswordRequestOptions passwordRequestOptions;

    private BeginSignInRequest(PasswordRequestOptions passwordRequestOptions) {
        this.passwordRequestOptions = passwordRequestOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PasswordRequestOptions getPasswordRequestOptions() {
        return passwordRequestOptions;
    }

    public static final class Builder {
        /**
         * Stays null unless set, so getPasswordRequestOptions gives null here, whereas the
         * library's builder starts with an unsupported options object.
         */
        private PasswordRequestOptions passwordRequestOptions;

        public Builder setPasswordRequestOptions(PasswordRequestOptions options) {
            this.passwordRequestOptions = options;
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest(passwordRequestOptions);
        }
    }

    public static final class PasswordRequestOptions {
        private final boolean supported;

        private PasswordRequestOptions(boolean supported) {
            this.supported = supported;
        }

        public static Builder builder() {
            return new Builder();
        }

        public boolean isSupported() {
            return supported;
        }

        public static final class Builder {
            private boolean supported;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            public PasswordRequestOptions build() {
                return new PasswordRequestOptions(supported);
            }
        }
    }
}
