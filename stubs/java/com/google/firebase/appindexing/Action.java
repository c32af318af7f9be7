// Stand-in for Firebase app indexing's Action (com.google.firebase.appindexing): a user action on
// a piece of app content, by type, name and URL.
package com.google.firebase.appindexing;

public final class Action {

    private final String mType;
    private final String mName;
    private final String mUrl;

    Action(String type, String name, String url) {
        mType = type;
        mName = name;
        mUrl = url;
    }

    @Override
    public String toString() {
        return "Action{" + mType + ", " + mName + ", " + mUrl + "}";
    }
}
