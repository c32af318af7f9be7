/*
 * Describes one checkout step: a name, a Long step number and a logo string in Dark and Light
 * variants.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369CheckoutFlowSteps {
    private String logoDark;
    private String logoLight;
    private String stepName;
    /**
     * Boxed Long with no uniqueness or range check, so two steps may share a number or leave it
     * null; any sorting by it must handle both cases.
     */
    private Long stepNumber;

    public ApiW369MWalnut369CheckoutFlowSteps() {
    }

    public String getLogoDark() {
        return this.logoDark;
    }

    public String getLogoLight() {
        return this.logoLight;
    }

    public String getStepName() {
        return this.stepName;
    }

    public Long getStepNumber() {
        return this.stepNumber;
    }

    public ApiW369MWalnut369CheckoutFlowSteps setLogoDark(String logoDark) {
        this.logoDark = logoDark;
        return this;
    }

    /**
     * Stores the Light logo separately from the Dark one; setting one leaves the other unchanged.
     */
    public ApiW369MWalnut369CheckoutFlowSteps setLogoLight(String logoLight) {
        this.logoLight = logoLight;
        return this;
    }

    public ApiW369MWalnut369CheckoutFlowSteps setStepName(String stepName) {
        this.stepName = stepName;
        return this;
    }

    public ApiW369MWalnut369CheckoutFlowSteps setStepNumber(Long stepNumber) {
        this.stepNumber = stepNumber;
        return this;
    }
}
