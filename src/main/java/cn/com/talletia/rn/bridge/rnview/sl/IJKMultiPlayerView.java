/*
 * Hosts one IJK video view in a React Native frame and controls playback through its own
 * CameraIJKMultiMediaService. Start, stop and pause hold the class-wide lock on
 * IjkPlayerController, so these calls are ordered across every instance, and vStart stops a stream
 * that is still playing before starting the new one. While attached to a window, the view listens
 * for app status changes. It stops playback on one status and, on the other, restarts the
 * service's stopped URL under the saved viewId. Detaching unregisters the listener and clears the
 * video.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.content.Context;
import android.widget.FrameLayout;

import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMultiMediaService;
import cn.com.talletia.rn.bridge.rnservice.sl.listener.AppStatusRemoteChangeListener;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerVideoView;

import ijk.media.player.IjkMediaPlayerHelper;

public class IJKMultiPlayerView extends FrameLayout implements AppStatusService.StatusChangeListener {

    public static final String TAG = "IJKPlayerMultiView";

    public final IjkPlayerController playerController;

    public final CameraIJKMultiMediaService mediaService;

    public final IjkMediaPlayerHelper playerHelper;

    public  IJKMultiPlayerView(Context context){
        super(context);

        // Each view gets its own service, and the controller and helper come from it, so they are
        // per view too.
        mediaService = new CameraIJKMultiMediaService(context);
        playerController = mediaService.getIjkPlayerController();
        playerHelper = mediaService.getIjkMediaPlayerHelper();
        addVideoView(context);
    }

    public final void addVideoView(Context context){
        // Uses the same lock as the playback calls, so a video view is not attached to the
        // controller while one of those calls is running.
        synchronized (IjkPlayerController.class) {
            Log.d(TAG,"addIJKVideoView");

            IjkPlayerVideoView ijkPlayerVideoView = new IjkPlayerVideoView(context, playerController, 2);
            playerController.setIjkPlayerVideoView(ijkPlayerVideoView);
            addView(ijkPlayerVideoView);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Log.d(TAG,"onAttachedToWindow");
        // The shared listener may be absent, and then this view never receives onChange.
        AppStatusRemoteChangeListener listener = AppStatusService.getInstance().getListener();
        if (listener != null) {
            listener.addListener(this);
        }
    }
    /**
     * Volatile, so the value stored by vStart is visible to another thread that calls onChange.
     */
    public volatile String viewId;

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG,"onDetachedFromWindow");
        AppStatusRemoteChangeListener listener = AppStatusService.getInstance().getListener();
        if (listener != null) {
            listener.removeListener(this);
        }
        // The video is cleared whenever the view leaves the window, not only on an explicit stop.
        mediaService.clearIJKVideo();
    }

    public void startPlayer(String uri,String viewId){
        synchronized (IjkPlayerController.class) {
            // vStart already holds this lock when it calls here; Java monitors are reentrant, so
            // the nested lock does not block.
            mediaService.startIJKVideo(uri,viewId);
        }
    }
    public void vStart(String uri,String viewId) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStart!!!");
            // A stream that is still playing is stopped first; then the new one is playing.
            if (mediaService.videoIsPlaying()){
                Log.w(TAG, "vStart: video is still playing, try to stop player");
                mediaService.stopIJKVideo();
            }
            // The flags are set before the player starts, so a status change during start sees the
            // stream as playing.
            mediaService.setVideoIsPlaying(true);
            mediaService.setVideoIsStopped(false);
            this.viewId = viewId;
            // Passes empty strings and 0 together with the helper's encryption parameters before
            // each start.
            VideoHelper.videoEncryption("","",0,playerHelper.getVideoEncryptParams());
            startPlayer(uri,viewId);
        }
    }

    public void vStop() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStop");
            mediaService.stopIJKVideo();
        }
    }

    public void vPause() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vPause");
            mediaService.pauseIJKVideo();
        }
    }

    public void vResume() {
        // Locks only this view rather than the IjkPlayerController class, so resume is not ordered
        // against the other calls.
        synchronized (this) {
            Log.d(TAG, "vResume");
            mediaService.resumeIJKVideo();
        }
    }

    @Override
    public void onChange(int status) {
        switch (status) {
            case 2:
                Log.d(TAG, "app on stop");
                // Status 2, logged as app on stop, stops the stream only if one is playing.
                if (mediaService.videoIsPlaying()) {
                    Log.d(TAG,"stop play");
                    mediaService.stopIJKVideo();
                }
                break;
            case 1:
                Log.d(TAG, "app on resume");
                String stopVideoUrl = mediaService.getStopPlayVideoUrl();
                // Status 1, logged as app on resume, restarts the service's stopped URL, if any,
                // with the last viewId, and other statuses are ignored. This path takes no lock
                // and sets no playing flags.
                if (stopVideoUrl != null) {
                    Log.d(TAG, "play stopVideoUrl, url = " + stopVideoUrl);
                    mediaService.startIJKVideo(stopVideoUrl,viewId);
                }
                break;
        }
    }
}
