/*
 * Runs one test on the calling thread and reports it to a TaskListener on the Android main thread.
 * call() posts onFrame, runs the subclass's doInBackground on the input, stores the result and
 * posts onResult. publishProgress can post onProgress in between. All posts go to one static
 * main-looper Handler, so the listener sees them in posting order. cancel(int) sets the cancelled
 * flag, records the code and its described reason, then passes the code to onCancelled, which
 * subclasses override to stop their work.
 */
package app.task;

import app.speedtest.model.DurationFormatter;
import app.util.Logger;

import android.os.Handler;
import android.os.Looper;

public abstract
class BaseTask<O extends TaskResult, P extends QosSample, R extends BaseResult>
        implements TaskControl
{
    /**
     * Shared by every task. Because it is bound to the main Looper, every listener callback runs
     * on the UI thread, first posted first run.
     */
    public static final Handler MainHandle = new Handler(Looper.getMainLooper());

    public O                   input;
    /**
     * Set by cancel(int) on the caller's thread. Subclass loops such as BrowserTask's wait read it
     * to stop early.
     */
    public boolean             cancelled  = false;
    public int                 cancelCode = 0;
    public String              cancelReason = "";
    public TaskListener<O,P,R> listener;

    /**
     * Assigned only after doInBackground returns, so it is null while the test runs.
     * BrowserTask.onCancelled checks for that before setting a code.
     */
    public R                   result = null;

    public
    BaseTask(O input)
    {
        this.input = input;
    }
    @Override
    public R
    getResult()
    {
        return result;
    }

    @Override
    public void cancel(int code)
    {
        // The flag is set before onCancelled runs, so a polling loop can exit even when a subclass
        // leaves onCancelled empty.
        this.cancelled = true;
        cancelCode = code;
        cancelReason = DurationFormatter.describeCode(code);
        Logger.debug("BaseTask", "do_cancel code=" + code + "(" + DurationFormatter.describeCode(code) + ")");
        onCancelled(code);
    }

    public abstract R doInBackground(O input);
    public void onCancelled(int code){}

    public final void publishProgress(P value)
    {
        // May be called from the worker thread. A null value is still posted, but ProgressRunnable
        // drops it.
        MainHandle.post(new ProgressRunnable(value));
    }

    public void setListener(TaskListener<O,P,R> listener)
    {
        this.listener = listener;
    }


    @Override
    public
    void call()
    {
        try
        {
            Logger.debug("BaseTask", "call start");
            // Posted before the work starts, so onFrame is queued ahead of any progress or end
            // post from this thread.
            MainHandle.post(new StartRunnable());
            R result = doInBackground(input);
            this.result = result;
            MainHandle.post(new EndRunnable(result));
            // A null result is still posted to onResult. This log line then throws, and the catch
            // below logs it.
            Logger.debug("BaseTask", "call end. status=" + result.getCode() + " desc=" + result.getCodeMessage());
        }
        catch (Exception e) {
            // If doInBackground throws, the failure is only logged and no onResult is posted. The
            // listener sees onFrame with no onResult.
            Logger.error("BaseTask_call", e);
        }
    }

    /**
     * Reads listener when it runs, not when it was posted, so a listener set or cleared in between
     * applies. Listener exceptions are logged, so they do not escape into the main looper.
     */
    public
    class ProgressRunnable
            implements Runnable
    {
        public P value;
        public
        ProgressRunnable(P value){
            this.value = value;
        }
        @Override
        public
        void run(){
            P progress = value;
            if(progress == null){
                return;
            }
            try{
                if(listener != null){
                    listener.onProgress(progress);
                }
            }
            catch (Exception e){
                Logger.error("BaseTask_ProgressUpdateHandle", e);
            }
        }
    }

    public
    class StartRunnable
            implements Runnable
    {
        @Override
        public
        void run()
        {
            try{
                if(listener != null){
                    listener.onFrame(input);
                }
            }
            catch (Exception e){
                Logger.error("BaseTask_StartHandle", e);
            }
        }
    }

    public
    class EndRunnable
            implements Runnable
    {
        /**
         * Holds the same object as the task's result field. A setCode from onCancelled made before
         * this runs is therefore visible to onResult.
         */
        public R result;
        public
        EndRunnable(R result){
            this.result = result;
        }
        @Override
        public
        void run()
        {
            try{
                if(listener != null){
                    listener.onResult(result);
                }
            }
            catch (Exception e){
                Logger.error("BaseTask_EndHandle", e);
            }
        }
    }

}
