// Stand-in for the Play services app indexing Action (com.google.android.gms.appindexing): a user
// action on a piece of app content, by type, title and deep link.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    private final String mType;
    private final String mTitle;
    private final Uri mUrl;

    private Action(String type, String title, Uri url) {
        mType = type;
        mTitle = title;
        mUrl = url;
    }

    public static Action newAction(String type, String title, Uri appUri) {
        return new Action(type, title, appUri);
    }

    @Override
    public String toString() {
        return "Action{" + mType + ", " + mTitle + ", " + mUrl + "}";
    }
}
