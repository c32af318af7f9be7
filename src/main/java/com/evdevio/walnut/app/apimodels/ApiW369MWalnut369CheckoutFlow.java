/*
 * Pairs a payment gateway string with a list of step records of type
 * ApiW369MWalnut369CheckoutFlowSteps.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369CheckoutFlow {
    private String paymentGateway;
    private List<ApiW369MWalnut369CheckoutFlowSteps> steps;

    public ApiW369MWalnut369CheckoutFlow() {
    }

    public String getPaymentGateway() {
        return this.paymentGateway;
    }

    public List<ApiW369MWalnut369CheckoutFlowSteps> getSteps() {
        return this.steps;
    }

    public ApiW369MWalnut369CheckoutFlow setPaymentGateway(String paymentGateway) {
        this.paymentGateway = paymentGateway;
        return this;
    }

    /**
     * Keeps the given list reference in its supplied order; this class never compares a step's
     * stepNumber with its list position.
     */
    public ApiW369MWalnut369CheckoutFlow setSteps(List<ApiW369MWalnut369CheckoutFlowSteps> steps) {
        this.steps = steps;
        return this;
    }
}
