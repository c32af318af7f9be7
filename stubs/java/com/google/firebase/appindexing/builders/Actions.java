// Stand-in for Firebase app indexing's Actions (com.google.firebase.appindexing.builders): makes the actions the app records.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;

public final class Actions {

    private Actions() {
    }

    public static Action newView(String name, String url) {
        return FirebaseUserActions.newAction("ViewAction", name, url);
    }
}
