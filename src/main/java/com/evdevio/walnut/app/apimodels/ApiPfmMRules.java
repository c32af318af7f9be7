/*
 * Wraps one rules string under the JSON key "rules"; the setter returns this.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiPfmMRules {
    private String rules;

    public String getRules() {
        return rules;
    }

    public ApiPfmMRules setRules(String rules) {
        this.rules = rules;
        return this;
    }
}
