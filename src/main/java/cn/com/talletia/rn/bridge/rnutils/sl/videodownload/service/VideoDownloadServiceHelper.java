/*
 * Process-wide singleton that connects the download code to VideoDownloadService. sendNotification
 * records the device id, marks a notification as shown, makes sure the channel exists and starts
 * the service with the state and progress. removeNotification acts only after such a send and once
 * the service has set its reference, then stops the foreground notification, stops the service and
 * deletes the channel.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.ServiceCompat;

import cn.com.talletia.rn.R;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;

import com.tencent.mars.xlog.Log;

import java.lang.ref.WeakReference;

public class VideoDownloadServiceHelper
{
	private static final String TAG = "VideoDownloadServiceHelper";

	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile VideoDownloadServiceHelper helper;

	private String devId;

	/**
	 * Weak so the helper does not keep a destroyed service alive; if the service is gone, stopping
	 * is skipped but the channel is still deleted.
	 */
	private WeakReference<Service> serviceRef;

	private boolean isNotificationShows;

	public static VideoDownloadServiceHelper getInstance()
	{
		if (helper == null)
		{
			synchronized (VideoDownloadServiceHelper.class)
			{
				if (helper == null)
				{
					helper = new VideoDownloadServiceHelper();
				}
			}
		}
		return helper;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public void removeNotification()
	{
		if (serviceRef != null && isNotificationShows)
		{
			Log.d(TAG, "removeNotification");
			isNotificationShows = false;

			Service service = serviceRef.get();

			if (service != null)
			{
				ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);

				service.stopSelf();
			}

			VideoDownloadServiceChannel.clearNotifyChannel(VideoDownloadConstant.SERVICE_CHANNEL);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public void sendNotification(Context context, String devId, int state, int progress)
	{
		// Skipped entirely when the camera module is destroyed, so neither the device id nor the
		// service is touched then.
		if (context == null || IOTCameraIJKModule2.isIjkModuleDestroyed())
		{
			return;
		}

		Log.d(TAG, "sendNotification");

		this.devId = devId;

		if (!isNotificationShows)
		{
			isNotificationShows = true;
		}

		VideoDownloadServiceChannel.createNotifyChannel(context, VideoDownloadConstant.SERVICE_CHANNEL,
				context.getString(R.string.app_name),
				NotificationManager.IMPORTANCE_MIN);

		Intent intent = new Intent(context, VideoDownloadService.class);

		intent.putExtra("vtcp_download_sate", state);

		intent.putExtra("vtcp_download_progress", progress);

		context.startService(intent);
	}

	private VideoDownloadServiceHelper()
	{

	}

	public String getDevId()
	{
		return devId;
	}

	public void setService(Service service)
	{
		serviceRef = new WeakReference<>(service);
	}

}
