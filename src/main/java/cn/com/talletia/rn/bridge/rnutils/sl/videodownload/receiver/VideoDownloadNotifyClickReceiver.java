package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service.VideoDownloadServiceHelper;

import com.tencent.mars.xlog.Log;

import org.json.JSONObject;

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
	 * with so that it keeps its page, and marks the tap so that its resume plays no video. Its JS is
	 * told the device and the page to show: the local page after a finished download, else the
	 * download page.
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
		JSONObject jo = new JSONObject();
		try {
			jo.put("cate", VideoDownloadConstant.NOTIFICATION_CLICK_CATE);
			jo.put("action", turnToLocalPage ? VideoDownloadConstant.NOTIFICATION_CLICK_TO_LOCAL_ACTION
					: VideoDownloadConstant.NOTIFICATION_CLICK_TO_DOWNLOAD_ACTION);
			jo.put("devId", devId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		IOTCameraIJKModule2.sendEventToJs(VideoDownloadConstant.EVENT_GET_NOTIFY_CLICK, jo.toString());
	}
}
