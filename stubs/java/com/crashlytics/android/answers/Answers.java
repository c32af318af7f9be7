// Stand-in for Answers (com.crashlytics.android.answers): events are not sent, only logged.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logSignUp(SignUpEvent event) {
        Log.d("Answers", "logSignUp " + event);
    }
}
