package app.task;

/**
 * Receives a task's input when it starts, its progress samples, and its result when it ends. All
 * three run on the main looper.
 */
public interface TaskListener<O, P, R> {
    void onFrame(O input);

    void onProgress(P progress);

    void onResult(R result);
}
