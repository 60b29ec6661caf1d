/*
 * Foreground service that shows one notification for the video download state. Callers start it
 * through VideoDownloadServiceHelper with a state and a progress in the intent extras.
 * onStartCommand maps the state to a title string, and startNotification builds the notification
 * on the channel that VideoDownloadServiceChannel must already have created, then passes it to
 * startForeground. onCreate hands this instance to the helper so the helper can later stop it, and
 * tapping the notification sends a broadcast to VideoDownloadNotifyClickReceiver.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.com.talletia.rn.R;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.receiver.VideoDownloadNotifyClickReceiver;

import com.tencent.mars.xlog.Log;

public class VideoDownloadService extends Service
{
	private static final String TAG = "VideoDownloadService";
	/**
	 * Shared singleton, the same object that starts this service and later stops it through the
	 * reference set in onCreate.
	 */
	private static final VideoDownloadServiceHelper helper = VideoDownloadServiceHelper.getInstance();

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * 创建前台服务通知
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startNotification(String description, int progress, int state)
	{
		Log.d(TAG, "startNotification");

		// Both early returns skip startForeground, so nothing is shown unless createNotifyChannel
		// has run and clearNotifyChannel has not nulled the manager since.
		NotificationManager notifyMgr = VideoDownloadServiceChannel.notifyMgr;

		if (notifyMgr == null)
		{
			return;
		}

		NotificationChannel notifyChannel = notifyMgr.getNotificationChannel(VideoDownloadConstant.SERVICE_CHANNEL);
		if (notifyChannel == null)
		{
			return;
		}

		Notification.Builder builder = new Notification.Builder(VideoDownloadService.this,
				VideoDownloadConstant.SERVICE_CHANNEL);

		Intent intent = new Intent();

		// Only the downloading state shows a bar: for progress 40 the text reads 40% and the bar
		// is filled 40 of 100. Waiting states fall to default and, like error and delete, get an
		// auto-cancelling notification.
		switch (state)
		{
			case VideoDownloadConstant.STATE_DOWNLOAD_DOWNLOADING:

				builder.setOngoing(true).setContentText(progress + "%")
						.setProgress(100, progress, false);

				break;
			case VideoDownloadConstant.STATE_DOWNLOAD_COMPLETE:

				builder.setOngoing(false);

				// A completed download marks the tap intent, so the receiver sends the local page
				// action instead of the download page action.
				intent.putExtra("bool_extra",
						true);
				break;

			case VideoDownloadConstant.STATE_DOWNLOAD_ERROR:
			case VideoDownloadConstant.STATE_DOWNLOAD_DELETE:
			default:
				builder.setAutoCancel(true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
		}

		builder.setOnlyAlertOnce(true)
				.setSmallIcon(R.drawable.launch_icon)
				.setPriority(Notification.PRIORITY_MIN)
				.setVisibility(Notification.VISIBILITY_SECRET)
				.setContentTitle(description);

		intent.addCategory(Intent.CATEGORY_DEFAULT)
				.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
				.setComponent(new ComponentName(VideoDownloadService.this, VideoDownloadNotifyClickReceiver.class));

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// each time, so a later non-complete state drops bool_extra again.
		PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(VideoDownloadService.this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		builder.setContentIntent(broadcastPendingIntent);

		startForeground(VideoDownloadConstant.NOTIFICATION_ID, builder.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		helper.setService(this);
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			int progress = intent.getIntExtra("vtcp_download_progress", -1);
			// Both extras read as -1 when absent; a state that matches no case posts nothing.
			int state = intent.getIntExtra("vtcp_download_sate", -1);

			switch (state)
			{
				case VideoDownloadConstant.STATE_DOWNLOAD_INIT:
				case VideoDownloadConstant.STATE_DOWNLOAD_PREPARING:
				case VideoDownloadConstant.STATE_DOWNLOAD_PREPARED:

					startNotification(getApplicationContext().getString(R.string.video_download_waiting),
						progress, state);

					break;
				case VideoDownloadConstant.STATE_DOWNLOAD_DOWNLOADING:

					startNotification(getApplicationContext().getString(R.string.video_downloading),
						progress, state);

					break;
				case VideoDownloadConstant.STATE_DOWNLOAD_COMPLETE:

					startNotification(getApplicationContext().getString(R.string.video_download_completed),
						progress, state);

					break;
				case VideoDownloadConstant.STATE_DOWNLOAD_ERROR:

					startNotification(getApplicationContext().getString(R.string.video_download_failed),
						progress, state);

					break;
				case VideoDownloadConstant.STATE_DOWNLOAD_DELETE:

					startNotification(getApplicationContext().getString(R.string.video_download_canceled),
						progress, state);

					break;
				default:
			}
		}

		// The system does not restart the service after killing it; the helper starts it again
		// with each update.
		return START_NOT_STICKY;
	}
}
