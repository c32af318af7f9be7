/*
 * Part of the stand-in for the program's backend: the stand-in Google sign-in token. What Play
 * services would hand GoogleAccountCredential (GoogleAuthUtil.getToken) is, under the stand-in,
 * this token naming the account and the audience it was asked for; the backend stand-in takes the
 * account from the "Authorization: Bearer <token>" header of each call.
 */
package com.appspot.walnut_backend_2014.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class StandInToken {

    private static final String PREFIX = "standin.";

    private StandInToken() {
    }

    /**
     * A token from Google is opaque and expires, but this one only encodes account and scope, so
     * the same pair always gives the same token.
     */
    public static String tokenFor(String accountName, String scope) {
        String text = accountName + "\n" + scope;
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The account an Authorization header carries, or null when it holds no stand-in token. */
    static String accountOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer " + PREFIX)) {
            return null;
        }
        try {
            String text = new String(Base64.getUrlDecoder().decode(
                    authorization.substring(("Bearer " + PREFIX).length())), StandardCharsets.UTF_8);
            int end = text.indexOf('\n');
            String account = end < 0 ? text : text.substring(0, end);
            return account.isEmpty() ? null : account;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
