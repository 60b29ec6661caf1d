/*
 * Holds one process-wide NotificationManager and creates or deletes the download notification
 * channel through it. The static field doubles as a created marker: createNotifyChannel does its
 * work only while it is null, and clearNotifyChannel deletes the channel and nulls the field so
 * the next create call builds the channel again.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tencent.mars.xlog.Log;

public class VideoDownloadServiceChannel
{
	private static final String TAG = "VideoDownloadServiceChannel";
	public static NotificationManager notifyMgr;

	/**
	 * 清除通知消息频道
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public static void clearNotifyChannel(String channelId)
	{
		if (notifyMgr != null)
		{
			notifyMgr.deleteNotificationChannel(channelId);

			// Resetting to null lets a later createNotifyChannel recreate the channel;
			// VideoDownloadService also reads this null as no channel and shows nothing.
			notifyMgr = null;

			Log.d(TAG, "clear notification channel successful!");
		}
	}

	/**
	 * 创建通知消息频道
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public static void createNotifyChannel(Context context, String channelId, String channelName,
	                                       int importanceLevel)
	{
		if (notifyMgr == null)
		{
			notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();

			// A channel's sound, lights and importance cannot be changed after creation, so an
			// existing channel with this id is kept as is and only the manager is cached.
			if (notifyMgr.getNotificationChannel(channelId) == null)
			{
				NotificationChannel notifyChannel = new NotificationChannel(channelId, channelName,
						importanceLevel);

				notifyChannel.setSound(soundUri, audioAttributes);
				notifyChannel.enableLights(true);
				notifyChannel.enableVibration(false);
				notifyChannel.setShowBadge(true);
				notifyChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

				notifyMgr.createNotificationChannel(notifyChannel);

				Log.d(TAG, "create notification channel successful!");

			}
		}
	}
}
