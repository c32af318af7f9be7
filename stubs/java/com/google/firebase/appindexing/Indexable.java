// Stand-in for Firebase app indexing's Indexable (com.google.firebase.appindexing): a piece of app
// content offered to the on-device index.
package com.google.firebase.appindexing;

import java.util.Arrays;

public final class Indexable {

    private final String mName;
    private final String mUrl;
    private final String[] mKeywords;

    private Indexable(String name, String url, String[] keywords) {
        mName = name;
        mUrl = url;
        mKeywords = keywords;
    }

    @Override
    public String toString() {
        return "Indexable{" + mName + ", " + mUrl + ", " + Arrays.toString(mKeywords) + "}";
    }

    public static class Builder {

        private String mName;
        private String mUrl;
        private String[] mKeywords = new String[0];

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setKeywords(String... keywords) {
            mKeywords = keywords;
            return this;
        }

        public Indexable build() {
            return new Indexable(mName, mUrl, mKeywords);
        }
    }
}
