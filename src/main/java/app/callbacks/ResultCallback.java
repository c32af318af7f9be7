package app.callbacks;

/**
 * Has a single abstract method, so a lambda or method reference can implement it.
 */
public interface ResultCallback {
    void onResult(ResultData result);
}
