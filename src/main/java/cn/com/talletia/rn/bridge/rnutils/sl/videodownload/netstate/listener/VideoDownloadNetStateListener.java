/*
 * Pauses and resumes the video download queue as the network changes. A loss marks the helper,
 * remembers the loss and stops every download. The next availability clears the mark and, only if
 * a loss came before it, re-initialises each item in the download map and restarts downloading on
 * the download thread pool.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.netstate.listener;

import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadManager;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.netstate.VideoDownloadNetStateHelper;

import com.tencent.mars.xlog.Log;

public class VideoDownloadNetStateListener implements VideoDownloadNetStateHelper.NetChangeListener
{
	private static final String TAG = "VideoDownloadNetStateListener";

	private final VideoDownloadManager manager;

	private final VideoDownloadHelper helper;

	/**
	 * Set by onNetLost and cleared by the next onNetAvailable, so repeated availability reports
	 * with no loss in between do not restart the downloads.
	 */
	private boolean isNetLostLastTime;

	public VideoDownloadNetStateListener(VideoDownloadManager manager, VideoDownloadHelper helper)
	{
		this.manager = manager;

		this.helper = helper;
	}

	@Override
	public void onNetAvailable()
	{
		helper.setNetLost(false);

		Log.d(TAG, "onNetAvailable: isNetLostLastTime = " + isNetLostLastTime);
		if(isNetLostLastTime)
		{
			isNetLostLastTime = false;

			BaseThreadPool downloadTaskThreadPool = ThreadPoolUtil.getMyDownloadThreadPool();

			Runnable startDownload = () ->
			{
				// 重新初始化下载队列中的任务，并在线程池中重新开始下载
				manager.getDownloadMap().forEach((tag, videoBean)->{

					manager.videoBeanInit(videoBean);

					manager.prepareDownloadInMap(videoBean);

				});

				manager.startDownload();

			};

			try
			{
				downloadTaskThreadPool.execute(startDownload);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// If submitting throws, the same runnable is removed from the pool.
				downloadTaskThreadPool.remove(startDownload);
			}
		}
	}

	@Override
	public void onNetLost()
	{
		Log.d(TAG, "onNetLost");

		helper.setNetLost(true);

		isNetLostLastTime = true;

		manager.stopAllDownload();
	}
}
