/*
 * Turns system connectivity broadcasts into two callbacks for the video downloads. The constructor
 * builds a receiver that, on each CONNECTIVITY_ACTION broadcast, reads the capabilities of the
 * active network and calls onNetAvailable when they report internet, else onNetLost. register and
 * unregister attach and detach that receiver on the given context, each guarded by a flag so
 * repeated calls do nothing; register must run first for any callback to fire.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tencent.mars.xlog.Log;

import java.util.Objects;

public class VideoDownloadNetStateHelper
{
	private static final String TAG = "VideoDownloadNetStateHelper";

	private final Context context;

	private final NetChangeListener listener;

	private final ConnectivityManager connectivityManager;

	private final BroadcastReceiver networkChangeReceiver;

	/**
	 * Tracks whether the receiver is attached, so a second register does not add it twice and
	 * unregister without a prior register never reaches unregisterReceiver.
	 */
	private boolean registered;

	public VideoDownloadNetStateHelper(Context context, NetChangeListener callback)
	{
		this.context = context;

		this.listener = callback;

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		networkChangeReceiver = new BroadcastReceiver()
		{
			@RequiresApi(api = Build.VERSION_CODES.M)
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION))
				{
					checkNetworkStatus();
				}
			}
		};
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void checkNetworkStatus()
	{
		// When no capabilities come back here, the null case is handled the same as a network
		// without internet and reported as lost.
		NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

		if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
		{
			Log.d(TAG, "onAvailable");
			if (listener != null)
			{
				listener.onNetAvailable();
			}
		}
		else
		{
			Log.d(TAG, "onLost");
			if (listener != null)
			{
				listener.onNetLost();
			}
		}
	}

	public void register()
	{
		Log.d(TAG, "register");
		if(!registered)
		{
			context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			registered = true;
		}
	}

	public void unregister()
	{
		Log.d(TAG, "unregister");
		if(registered)
		{
			context.unregisterReceiver(networkChangeReceiver);

			registered = false;
		}
	}

	public interface NetChangeListener
	{
		void onNetAvailable();

		void onNetLost();
	}
}
