package lib.zte.homecare.common.base;

/**
 * Result callback with a success and a failure type.
 */
public interface BaseCallback<S, F> {
    void onSucc(S succ);

    void onFail(F fail);
}
