package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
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

	/**
	 * Brings the camera screen that runs the downloads to the front, with the extras it was opened
	 * with so that it keeps its page, and marks the tap so that its resume plays no video. A tap on
	 * a finished download asks its JS for the device's local page.
	 */
	private void processHomeData(Context context, String devId, boolean turnToLocalPage)
	{
		Activity activity = IOTCameraIJKModule2.getNowActivity();
		if (activity == null)
		{
			return;
		}
		notifyClicked = true;
		context.startActivity(new Intent(context, activity.getClass()).putExtras(activity.getIntent())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		if (turnToLocalPage)
		{
			IOTCameraIJKModule2.sendEventToJs("turnToLocalPage", devId);
		}
	}
}
