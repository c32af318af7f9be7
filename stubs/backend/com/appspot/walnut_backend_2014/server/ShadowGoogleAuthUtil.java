/*
 * Part of the stand-in for the program's backend: a plain stand-in for Google sign-in under
 * Robolectric, where there is no Play services app. It shadows the two members of
 * com.google.android.gms.auth.GoogleAuthUtil that GoogleAccountCredential calls (getToken for each
 * request, invalidateToken after a 401) and answers a StandInToken for the selected account.
 * Registered for all tests in src/test/resources/robolectric.properties.
 */
package com.appspot.walnut_backend_2014.server;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        // GoogleAccountCredential passes null while no account on the device is selected.
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        // Unlike GoogleAuthUtil, which gets an OAuth token from Play services, this stub builds
        // the token locally, without network or consent.
        return StandInToken.tokenFor(accountName, scope);
    }

    @Implementation
    protected static void invalidateToken(Context context, String token) {
        // Stand-in tokens don't expire, so there is nothing cached to drop.
    }
}
