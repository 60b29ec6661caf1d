package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service.VideoDownloadServiceHelper;

import com.tencent.mars.xlog.Log;

/**
 * Handles taps on the download notification. VideoDownloadService puts a true bool_extra only on
 * the state-6 notification, so every other tap reads false.
 */
public class VideoDownloadNotifyClickReceiver extends BroadcastReceiver
{
	private static final String TAG = "VideoDownloadNotifyClickReceiver";

	public static boolean notifyClicked;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean turnToLocalPage = intent.getBooleanExtra("bool_extra", false);

		Log.d(TAG, "onReceive: turnToLocalPage = " + turnToLocalPage);

		String devId = VideoDownloadServiceHelper.getInstance().getDevId();
		// Taps are ignored until sendNotification has stored a non-empty device id.
		if(!TextUtils.isEmpty(devId))
		{
			processHomeData(context, devId, turnToLocalPage);
		}
	}

	private void processHomeData(Context context, String devId, boolean turnToLocalPage)
	{
	}
}
