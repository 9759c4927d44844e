package com.google.android.gms.auth.api.identity;

/**
 * Stand-in for Google Identity Services' SignInPassword: a user id and its password.
 */
public final class SignInPassword {
    private final String id;
    private final String password;

    public SignInPassword(String id, String password) {
        // Kept as given; the real constructor trims the id and throws on a null or empty id or
        // password.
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
