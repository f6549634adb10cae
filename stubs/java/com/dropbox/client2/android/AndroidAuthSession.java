// Stand-in for the Dropbox SDK: the Android sign-in session.
// Sign-in is a plain stand-in that succeeds: startOAuth2Authentication() opens no screen and
// counts the user as signed in; finishAuthentication() (called when the activity resumes, as
// after the real sign-in screen) then gives the session its access token.
package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    private final AppKeyPair appKeys;
    private String accessToken;
    private boolean signedIn;

    public AndroidAuthSession(AppKeyPair appKeys) {
        this(appKeys, null);
    }

    public AndroidAuthSession(AppKeyPair appKeys, String accessToken) {
        this.appKeys = appKeys;
        this.accessToken = accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }

    public void startOAuth2Authentication(Context context) {
        Log.i("DropboxStub", "sign-in stand-in: signed in");
        signedIn = true;
    }

    public boolean authenticationSuccessful() {
        return signedIn;
    }

    public String finishAuthentication() throws IllegalStateException {
        if (!signedIn)
            throw new IllegalStateException("No sign-in to finish");
        signedIn = false;
        accessToken = "local-token-" + appKeys.key;
        return accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }
}
