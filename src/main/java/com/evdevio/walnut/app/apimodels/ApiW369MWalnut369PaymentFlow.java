/*
 * Links a payment gateway name to a title and an ordered list of step records for that gateway.
 * The merchant config response holds a list of these. Because merchant details carry a
 * paymentGateway string of the same kind, a caller can find a merchant's flow by comparing those
 * strings.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369PaymentFlow {

    private String paymentGateway;
    /**
     * The list order is the only ordering the steps carry, since each step record has no index
     * field of its own.
     */
    private List<ApiW369MWalnut369PaymentFlowSteps> steps;
    private String title;

    public String getPaymentGateway() {
        return paymentGateway;
    }

    public List<ApiW369MWalnut369PaymentFlowSteps> getSteps() {
        return steps;
    }

    public String getTitle() {
        return title;
    }

    public ApiW369MWalnut369PaymentFlow setPaymentGateway(String paymentGateway) {
        this.paymentGateway = paymentGateway;
        return this;
    }

    public ApiW369MWalnut369PaymentFlow setSteps(List<ApiW369MWalnut369PaymentFlowSteps> steps) {
        this.steps = steps;
        return this;
    }

    public ApiW369MWalnut369PaymentFlow setTitle(String title) {
        this.title = title;
        return this;
    }
}
