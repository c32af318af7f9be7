/*
 * Holds one step of a payment flow: an info text plus two infographic references, one named dark
 * and one light. Setters return this for chaining.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369PaymentFlowSteps {

    private String infoText;
    /**
     * The dark and light variants are stored side by side, so the caller chooses one per theme.
     * Either can be null independently of the other.
     */
    private String infographicDark;
    private String infographicLight;

    public String getInfoText() {
        return infoText;
    }

    public String getInfographicDark() {
        return infographicDark;
    }

    public String getInfographicLight() {
        return infographicLight;
    }

    public ApiW369MWalnut369PaymentFlowSteps setInfoText(String infoText) {
        this.infoText = infoText;
        return this;
    }

    public ApiW369MWalnut369PaymentFlowSteps setInfographicDark(String infographicDark) {
        this.infographicDark = infographicDark;
        return this;
    }

    public ApiW369MWalnut369PaymentFlowSteps setInfographicLight(String infographicLight) {
        this.infographicLight = infographicLight;
        return this;
    }
}
