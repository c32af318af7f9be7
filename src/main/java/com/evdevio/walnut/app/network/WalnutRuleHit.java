/*
 * Reports one hit for the rule with the given pattern uid to the Walnut backend, and neither waits
 * for the call nor returns its result. hit runs the blocking backend call on an RxJava io thread
 * and only logs failures.
 */
package com.evdevio.walnut.app.network;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMRuleCounter;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

public class WalnutRuleHit {
    private static String TAG = WalnutRuleHit.class.getSimpleName();
    WalnutMRuleCounter ruleCounter;

    public WalnutRuleHit(long uuid) {
        ruleCounter = new WalnutMRuleCounter().setPatternUid(uuid);
    }

    public void hit() {
        Observable
                .fromCallable(() -> {
                    Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();

                    Log.i(TAG, "Walnut Rule hit for UUID : " + ruleCounter.getPatternUid());
                    walnutApiService.rules().hit(ruleCounter).execute();
                    return "";
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                }, e -> {
                    // Only these three exception types are logged, and any other error is dropped
                    // without a log entry.
                    if (e instanceof IllegalArgumentException)
                        Log.e(TAG, "Exception during API call : " + e.getCause(), e);
                    else if (e instanceof IOException)
                        Log.e(TAG, "Exception during API call : " + e.getCause(), e);
                    else if (e instanceof SecurityException)
                        Log.e(TAG, "Exception during API call : " + e.getCause(), e);
                });
    }
}
