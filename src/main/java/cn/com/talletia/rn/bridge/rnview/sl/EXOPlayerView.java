package cn.com.talletia.rn.bridge.rnview.sl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class EXOPlayerView extends FrameLayout {

    public static final String TAG = "EXOPlayerView";

    /**
     * Created once in initView and kept for the view's whole life; only the player attached to it
     * changes.
     */
    public PlayerView playerView;

    public ExoPlayer player;

    public String url;

    public ViewGroup.LayoutParams viewParams;

    public FrameLayout.LayoutParams frameParams;

    public Context context;

    public static final String sizeChangedEvent = "exoPlayerSizeChanged";

    /**
     * These hold the latest size reported by the player listener, but updateVideoSize reads the
     * size from the player itself instead.
     */
    public int videoWidth ;
    public int videoHeight ;


    public CameraIJKMediaService mediaService ;
    public EXOPlayerView(Context context) {
        this(context,null);
    }

    public EXOPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);

    }

    public void pause(){
        if (player != null) {
            player.pause();
        }
    }

    public void releasePlayer(){
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the field lets every null check, here and in the view manager, skip
            // commands until a new URL is set.
            player = null;
        }
    }

    public final void initView(Context context) {
        mediaService= IOTCameraIJKModule.getInstance().getCameraIJKMediaService();
        playerView = new PlayerView(context);
        // Starts at full width and content height; updateVideoSize replaces both with pixel sizes
        // once the video size is known.
        viewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        addView(playerView, viewParams);
    }

    @SuppressLint("UnsafeOptInUsageError")
    public final void updateVideoSize(ExoPlayer player) {
        int videoWidth = player.getVideoSize().width;
        int videoHeight = player.getVideoSize().height;

        // A zero size, as reported before any frame is decoded, leaves the layout untouched and
        // sends no event.
        if (videoWidth > 0 && videoHeight > 0) {
            float videoAspectRatio = (float) videoWidth / videoHeight;
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            float screenAspectRatio = (float) screenWidth / screenHeight;

            int newWidth;
            int newHeight;

            // Video wider than the screen is fitted to the screen width, otherwise to the screen
            // height. Example: a 1920x1080 video on a 1080x2340 screen gives 1.778 > 0.462, so the
            // view becomes 1080 wide and (int)(1080/1.778)=607 high.
            if (videoAspectRatio > screenAspectRatio) {
                newWidth = screenWidth;
                newHeight = (int) (screenWidth / videoAspectRatio);
            } else {
                newHeight = screenHeight;
                newWidth = (int) (screenHeight * videoAspectRatio);
            }

            ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
            layoutParams.width = newWidth;
            layoutParams.height = newHeight;
            playerView.setLayoutParams(layoutParams);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

            // Pixels are divided by density for JavaScript; at density 3.0 the 1080x607 example is
            // sent as 360x202.
            float density = getResources().getDisplayMetrics().density;
            WritableMap event = Arguments.createMap();
            event.putInt("width", (int) (newWidth / density));
            event.putInt("height", (int) (newHeight / density));
            IOTCameraIJKModule.sendEventToJs(sizeChangedEvent, event);
            Log.i(TAG, "Aspect ratio updated: Width=" + newWidth + ", Height=" + newHeight);

        }
    }

    /**
     * Each call stops and releases the previous ExoPlayer, if any, and builds a new one.
     */
    public void setVideoUrl(String url) {
        this.url = url;
        releasePlayer();
        player = new ExoPlayer.Builder(context).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Player.Listener.super.onVideoSizeChanged(videoSize);
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                Log.d("ABC=====Click---play--with-height",""+videoSize.height);
                // Passes the player field, so the size is read from whichever player is current
                // when the callback runs.
                updateVideoSize(player);
            }
        });

        playerView.setPlayer(player);
        // An empty or null URL leaves a fresh, idle player attached to the view.
        if (!TextUtils.isEmpty(url)){
            if (url.startsWith("smb://")){
                url = mediaService.getHttpUrl(url);
            }
            Log.d("ABC=====play==",""+url);
            MediaItem mediaItem = MediaItem.fromUri(url);
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
            Log.d("ABC=====play==end","..............");
        }
    }

}
