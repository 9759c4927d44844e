package com.google.android.gms.auth.api.identity;

/**
 * Stand-in for Google Identity Services' SignInCredential: the id and password one-tap returns.
 */
public final class SignInCredential {
    /**
     * Keeps only the id and password; the real credential also carries a Google ID token and
     * profile names.
     */
    private final String id;
    private final String password;

    public SignInCredential(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }
}
