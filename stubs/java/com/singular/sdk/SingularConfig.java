// Stand-in for the Singular SDK's SingularConfig (com.singular.sdk): the keys the app starts Singular with.
package com.singular.sdk;

public class SingularConfig {

    public final String apiKey;
    public final String secret;
    public String facebookAppId;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
