// Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in person's details.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;
import android.text.TextUtils;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String idToken, String displayName) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        if (TextUtils.isEmpty(displayName)) {
            return null;
        }
        // Takes the first word of the display name; the library gets the given name from the
        // profile.
        return displayName.trim().split("\\s+")[0];
    }

    public Uri getPhotoUrl() {
        // Always null, while the library gives the profile photo when there is one.
        return null;
    }

    public Account getAccount() {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        return new Account(email, "com.google");
    }
}
