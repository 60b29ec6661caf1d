package app.task;

/**
 * What a runner needs of a task: run it on the calling thread, cancel it with a code, and read
 * its result afterwards.
 */
public interface TaskControl {
    void call();

    void cancel(int code);

    BaseResult getResult();
}
