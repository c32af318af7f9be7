/*
 * Groups the instruction, instrument, method, receiver and sender objects for one payment. None is
 * created here, so each stays null until set, and a default Gson omits null members from its
 * output. The payment builder uses two instances: the top-level one carries instruction,
 * instrument and method, while the one inside the transaction carries method, sender and receiver.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Payment {

    @Expose
    @SerializedName("instruction")
    private Instruction instruction;

    @Expose
    @SerializedName("instrument")
    private Instrument instrument;

    @Expose
    @SerializedName("method")
    private Method method;

    @Expose
    @SerializedName("receiver")
    private Receiver receiver;

    @Expose
    @SerializedName("sender")
    private Sender sender;

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }
}
