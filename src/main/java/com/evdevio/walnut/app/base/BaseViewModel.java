/*
 * Keeps a screen's current state and a queue of one-off effects, and exposes each as LiveData.
 * setState stores the value, then sets it directly on the main thread or posts it from other
 * threads. sendEffect queues the effect under a lock and changes a counter LiveData that only
 * wakes the screen; the screen then drains the queue with pollEffect. The alias setters all route
 * to these two methods.
 */
package com.evdevio.walnut.app.base;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evdevio.walnut.app.utility.AppLogger;

import java.util.ArrayDeque;

/**
 * The view model every MVI screen stands on. S is the screen's state, E its one-off effects
 * (navigation, toasts, dialogs) and A the events the view sends; each view model takes its events
 * through its own entry method.
 *
 * The state is kept here and handed to the screen through {@link #viewStates()}; effects wait in a
 * queue until the screen takes them, so an effect sent before the screen is started (or while it
 * is being recreated) is delivered once, never lost and never repeated.
 */
public abstract class BaseViewModel<S, E, A> extends AndroidViewModel {

    private final MutableLiveData<S> viewStates = new MutableLiveData<>();
    /**
     * Observers only need this to change; the effects themselves wait in pendingEffects.
     */
    private final MutableLiveData<Integer> effectSignal = new MutableLiveData<>();
    /**
     * Guarded by its own monitor, since effects may be sent from background threads while the main
     * thread polls. ArrayDeque rejects null, so sendEffect(null) throws NullPointerException.
     */
    private final ArrayDeque<E> pendingEffects = new ArrayDeque<>();
    /**
     * Volatile, so a state set on a background thread can be read at once from any thread, before
     * the posted LiveData value reaches observers.
     */
    private volatile S state;
    /**
     * Grows by one for each queued effect, giving the signal a new value every time; it is changed
     * only under the pendingEffects lock.
     */
    private int effectCount;

    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

    public Context getContext() {
        return getApplication();
    }

    /**
     * The last state set; null until the view model sets its first one.
     */
    public S getState() {
        return state;
    }

    public S getViewState() {
        return state;
    }

    public S getCurrentState() {
        return state;
    }

    public S currentState() {
        return state;
    }

    public void setState(S newState) {
        state = newState;
        // setValue delivers synchronously on the main thread. Off it, postValue hands the value
        // over later, and several posts before then collapse into the last one: observers may skip
        // intermediate states but always end on the newest.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            viewStates.setValue(newState);
        } else {
            viewStates.postValue(newState);
        }
    }

    public void updateState(S newState) {
        setState(newState);
    }

    public void updateViewState(S newState) {
        setState(newState);
    }

    public void sendEffect(E effect) {
        int count;
        synchronized (pendingEffects) {
            pendingEffects.add(effect);
            count = ++effectCount;
        }
        // The effect is already queued when the signal fires, so the woken observer finds it. Two
        // posted signals that merge into one still lead to both effects being drained.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            effectSignal.setValue(count);
        } else {
            effectSignal.postValue(count);
        }
    }

    public void setEffect(E effect) {
        sendEffect(effect);
    }

    public void sendEvent(E effect) {
        sendEffect(effect);
    }

    public void sendViewEffect(E effect) {
        sendEffect(effect);
    }

    /**
     * The states, for the screen to observe.
     */
    public LiveData<S> viewStates() {
        return viewStates;
    }

    /**
     * Changes whenever an effect is queued; the screen then takes them with {@link #pollEffect()}.
     */
    public LiveData<Integer> effectSignal() {
        return effectSignal;
    }

    /**
     * A load that failed: logged under the view model's tag; the state stays as it was.
     */
    public void handleException(Throwable throwable, String tag) {
        // Only logs; getMessage() may return null and is passed on as it is.
        AppLogger.logException(tag, throwable.getMessage(), throwable);
    }

    /**
     * The oldest effect not yet taken, or null.
     */
    public E pollEffect() {
        // Takes the same lock as sendEffect. It returns null when the queue is empty, which is
        // what ends the screens' drain loops.
        synchronized (pendingEffects) {
            return pendingEffects.poll();
        }
    }
}
