/*
 * Runs the subclass's doWork in a loop on its own thread until doWork returns false or stop sets
 * cancelled, sleeping 10 ms between rounds while throttled. start2 calls onBeforeStart, starts the
 * thread and then calls onStarted. stop sets cancelled, calls onBeforeStop and joins the thread.
 */
package app.util;

public abstract class WorkerThread2
{
    public String tag = null;
	public Thread thread = null;
	public volatile boolean running = false;
	public volatile boolean cancelled = false;
	public boolean throttled = false;
	
	public WorkerThread2(String tag)
	{
	    this.tag = tag;
		thread = null;	
		running = false;
		cancelled = false;
		// The constructor overrides the field initializer, so workers throttle by default.
		throttled = true;
	}

	public abstract boolean doWork();
	
	public void onBeforeStart(){}
	public void onStarted(){}
	public void onBeforeStop(){}
	
	public void start2()
	{
		Logger.debug(tag, "start");
		thread = null;
		running = false;
		cancelled = false;
		
		onBeforeStart();

		WorkerRunnable r = new WorkerRunnable();
		thread = new Thread(r);
		thread.start();
		onStarted();

		ThreadUtil2.sleep(1L);
	}

	public void stop()
	{
		// running is only set inside the new thread, so a stop issued before the thread reaches
		// run returns without cancelling or joining.
		if (!running)
			return;
		
		Logger.debug(tag, "stop");

		cancelled = true;
		onBeforeStop();
		if(running)
		{
			try
			{
				thread.join();
			}
			catch (Exception ex)
			{
				Logger.error(tag, ex);
			}
		}

		Logger.debug(tag, "stopped");
	}

	public class WorkerRunnable implements Runnable
	{
		@Override
		public void run()
		{
			running = true;

			Logger.debug(getTag(WorkerThread2.this), "ThreadWorker thread...");
			while(true)
			{
				if (cancelled)
				{
					Logger.debug(getTag(WorkerThread2.this), "cancel break");
					break;
				}

				if (!doWork())
				{
					break;
				}
				
				if (throttled)
					ThreadUtil2.sleep(10L);

			}
			
			Logger.debug(getTag(WorkerThread2.this), "ThreadWorker thread exit");
			running =false;
		}
	}
	
	public static String getTag(WorkerThread2 pthis)
	{
		return pthis.tag;
	} 
}
