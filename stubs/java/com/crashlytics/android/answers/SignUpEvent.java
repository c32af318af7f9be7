// Stand-in for Answers' SignUpEvent (com.crashlytics.android.answers): the attributes of a sign-up event.
package com.crashlytics.android.answers;

public class SignUpEvent {

    private String mMethod;
    private boolean mSuccess;

    public SignUpEvent putMethod(String method) {
        mMethod = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return "SignUpEvent{method=" + mMethod + ", success=" + mSuccess + "}";
    }
}
