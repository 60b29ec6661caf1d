/*
 * Hosts an IJK GL video surface inside a FrameLayout for a React Native view and turns RN playback
 * commands into calls on the CameraIJKMediaService instance. The constructor captures the service,
 * its play parameters, controller and player helper once, then builds the GL view, so every later
 * method works on those final references. vStart sorts each request into a numeric play type
 * stored in VideoPlayParam, points the controller at the GL surface and hands off to
 * startPlayVideo, which picks the service call for that type. The playback commands serialise on
 * the IjkPlayerController class lock, and the static isPause flag is shared by all instances.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;

import com.facebook.react.uimanager.ThemedReactContext;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerVideoGLView;

import ijk.media.player.IjkMediaPlayerHelper;

/**
 * 在{@link android.content.Context}的基础上创建Ijk的View，用于RN和native交互
 */
@SuppressLint("ViewConstructor")
public class IJKPlayerView extends FrameLayout {

    public static final String TAG = "IJKPlayerView";

    /**
     * 暂停的标记，创建View、开始播放和拖动进度时重置
     */
    public static boolean isPause = false;

    /**
     * IjkPlayerVideoGLView 对象
     */
    public IjkPlayerVideoGLView glView;

    /**
     * The four final fields must be assigned before addIJKVideoView runs, because it reads
     * ijkPlayerController; when the service instance is absent all four stay null and no GL view
     * is created.
     */
    public IJKPlayerView(ThemedReactContext ctx) {
        super(ctx);
        // 取消应用状态变化的监听
        IOTCameraIJKModule2 iotCameraIJKModule = AppStatusService.getInstance().getIOTCameraIJKModule2();
        // The app-status listener is dropped only when AppStatusService holds a module; with none
        // there is nothing to unregister.
        if (iotCameraIJKModule != null) {
            iotCameraIJKModule.unregisterAppStatusChangeListener();
        }

        // 重置暂停标记
        isPause = false;

        cameraIJKMediaService = CameraIJKMediaService.getInstance();
        videoPlayParam = cameraIJKMediaService != null ? cameraIJKMediaService.getVideoPlayParam() : null;
        ijkPlayerController = cameraIJKMediaService != null ? cameraIJKMediaService.getIjkPlayerController() : null;
        ijkMediaPlayerHelper = cameraIJKMediaService != null ? cameraIJKMediaService.getIjkMediaPlayerHelper() : null;
        addIJKVideoView(ctx.getApplicationContext());
    }

    /**
     * 将生成的 IjkPlayerVideoGLView 添加到 FrameLayout
     */
    public final void addIJKVideoView(Context ctx) {
        // Locks the IjkPlayerController class object, the same monitor the playback commands here
        // and in IJKPlayerView2 use, so building the view cannot interleave with a start, stop or
        // seek on another thread.
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "addIJKVideoView");

            // Tears down any earlier GL view first, so a second call replaces the surface instead
            // of stacking another view in the layout.
            removeIJKVideoView();

            if (ijkPlayerController == null) {
                Log.e(TAG, "reloadIJKVideoView: ijkPlayerController is null, so return");
                return;
            }

            // The controller and the GL view are linked both ways: the view gets the controller at
            // construction and the controller is told about the view; vStart later passes this
            // view's GL surface to the controller.
            glView = new IjkPlayerVideoGLView(ctx, ijkPlayerController);
            ijkPlayerController.setIjkPlayerVideoGLView(glView);

            addView(glView); // 把绘制窗口添加到主界面中
        }
    }

    /**
     * 根据视频类型开始播放
     *
     * @param videoPlayType    播放视频的类型
     * @param deviceID         设备ID
     * @param videoPath        视频的播放地址
     * @param qiNiuDownloadUrl 七牛云视频地址
     */
    public final void startPlayVideo(int videoPlayType, String deviceID, String videoPath, String qiNiuDownloadUrl) {
        // Dispatches on the type set by vStart: paths for 1, 3, 51, 52, 7 and 8 go to startPlayer,
        // while 42 and 6 use dedicated service calls that also take the device ID. Any other
        // value, including 41 from the two-argument vStart, starts nothing here, which is why that
        // overload calls startPlayer itself.
        if (cameraIJKMediaService == null) {
            Log.e(TAG, "startPlayVideo: cameraIJKMediaService is null, so return");
            return;
        }

        // 1.直播 3.本地短视频
        if (videoPlayType == 1 ||
                videoPlayType == 3) {
            startPlayer(videoPath);
        } else if (videoPlayType == 51 || /* 51.VTCP告警录像 */
                videoPlayType == 52) { /* 52.VTCP云录像 */
            startPlayer(videoPath);
        } else if (videoPlayType == 42) { /* 42.TF卡 */
            cameraIJKMediaService.tfIJKPlay(deviceID, videoPath);
        } else if (videoPlayType == 6) /* 6.七牛云 */ {
            cameraIJKMediaService.qiuNiuIJKPlay(deviceID, qiNiuDownloadUrl);
        } else if (videoPlayType == 7 || /* 7.Samba */
                videoPlayType == 8) {
            startPlayer(videoPath);
        }
    }

    /**
     * All four references come from CameraIJKMediaService in the constructor and are null together
     * if the service was absent.
     */
    public final IjkMediaPlayerHelper ijkMediaPlayerHelper;
    public final CameraIJKMediaService cameraIJKMediaService;
    public final VideoPlayParam videoPlayParam;
    public final IjkPlayerController ijkPlayerController;

    /**
     * 关闭视频页面
     */
    public void removeIJKVideoView() {
        // removeView runs before exitGL so the view is out of the layout before its GL state is
        // exited.
        if (glView != null) {
            Log.d(TAG, "removeIJKVideoView");
            removeView(glView);  /* 把原来的绘制窗口从主界面中移除 */
            glView.exitGL();     /* 退出GL  */
        }
    }

    /**
     * 开始播放
     */
    public void startPlayer(String videoPath) {
        // Reentrant: vStart already holds this lock when it reaches here through startPlayVideo,
        // and a Java monitor lets the same thread enter again.
        synchronized (IjkPlayerController.class) {
            if (cameraIJKMediaService == null) {
                Log.e(TAG, "startPlayer: cameraIJKMediaService is null, so return");
                return;
            }
            cameraIJKMediaService.startIJKVideo(videoPath);
        }
    }

    /**
     * 暂停播放
     */
    public void vPause() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vPause");

            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vPause: cameraIJKMediaService is null, so return");
                return;
            }
            cameraIJKMediaService.pauseIJKVideo();
        }
    }

    /**
     * 恢复播放
     */
    public void vResume() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vResume");

            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vResume: cameraIJKMediaService is null, so return");
                return;
            }
            cameraIJKMediaService.resumeIJKVideo();
        }
    }

    /**
     * RN传参后，会根据不同的参数选择不同的播放类型并播放视频
     */
    public void vStart(String videoPath, String videoType, String deviceID, String qiNiuDownloadUrl) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStart!!!");

            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vStart: cameraIJKMediaService is null, so return");
                return;
            }

            // it cannot start another player directly, it must call the stop api first
            if (cameraIJKMediaService.videoIsPlaying()) {
                Log.w(TAG, "vStart: video is still playing, try to stop player");
                cameraIJKMediaService.stopIJKVideo();
            }
            // The new stream is playing, whether or not one was stopped first.
            cameraIJKMediaService.setVideoIsPlaying(true);
            cameraIJKMediaService.setVideoIsStopped(false);

            isPause = false;
            // Clearing before setPlayType keeps the previous stream's type and parameters out of
            // the new classification.
            videoPlayParam.clearVideoParam();
            videoPlayParam.setPlayType(videoType);

            // 七牛云的判断
            if (!TextUtils.isEmpty(qiNiuDownloadUrl)) {
                // A qiNiu URL without a device ID only logs; no type is assigned here, so
                // startPlayVideo dispatches on whatever clearVideoParam left.
                if (!TextUtils.isEmpty(deviceID)) {
                    videoPlayParam.setVideoPlayType(6);
                } else {
                    Log.d(TAG, "vStart: qiNiu Video must have a devId! video playing failed!");
                }
            } else if (!TextUtils.isEmpty(deviceID)) {
                videoPlayParam.setVideoPlayType(42);
                Log.d(TAG, "vStart: it is a tf video");
            } else {
                if (VideoHelper.isLocalShortVideo(videoPath)) {
                    videoPlayParam.setVideoPlayType(3);
                    Log.d(TAG, "vStart: it is a local short video");
                } else {
                    // An empty path that is not a local short video ends the call here, before the
                    // GL surface is bound or playback starts.
                    if (TextUtils.isEmpty(videoPath)) {
                        Log.e(TAG, "vStart: path is empty, so return");
                        return;
                    }
                    // Samba 视频
                    if (videoPath.startsWith("smb://")) {
                        videoPlayParam.setVideoPlayType(7);
                        Log.d(TAG, "vStart: it is a smb video");
                    } else {
                        // 判断 VTCP 录像和直播
                        String recType = VideoHelper.getRecTypeFormVTCPVideoUrl(videoPath);
                        if (recType == null) {
                            videoPlayParam.setVideoPlayType(1);
                            Log.d(TAG, "vStart: it is a VTCP live video");
                        } else {
                            if ("alarm".equals(recType)) { /* 自定义视频链接的 alarm 参数 */
                                videoPlayParam.setVideoPlayType(51);
                                Log.d(TAG, "vStart: it is a VTCP alarm video");
                            } else if ("manual".equals(recType)) {/* 自定义视频链接的 manual 参数 */
                                videoPlayParam.setVideoPlayType(52);
                                Log.d(TAG, "vStart: it is a VTCP cloud video");
                            }
                        }
                    }
                }
            }

            // Binds the controller to this view's GL surface before any playback call, so the
            // stream started below renders into it.
            ijkPlayerController.setGLSurface(glView.getGLSurface());

            // 获取视频的播放类型
            int videoPlayType = videoPlayParam.getVideoPlayType();

            Log.d(TAG, "vStart: videoPlayType = " + videoPlayType);

            // 视频加密接口
            VideoHelper.videoEncryption("", "", 0, ijkMediaPlayerHelper.getVideoEncryptParams());

            // 根据视频类型开始播放
            startPlayVideo(videoPlayType, deviceID, videoPath, qiNiuDownloadUrl);
        }
    }

    /**
     * 拖动进度条
     */
    public void vSeekTo(long time) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vSeekTo: time = " + time);

            // isPause is cleared before the null check, so it is reset even when the service is
            // missing.
            isPause = false;
            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vSeekTo: cameraIJKMediaService is null, so return");
                return;
            }
            cameraIJKMediaService.seekToIJKVideo(time);

            // After the seek, VideoPlayParam is marked as playing and the current progress is
            // pushed to RN right away.
            videoPlayParam.setVideoIsPlaying(true);
            cameraIJKMediaService.sendProgressToRn();
        }
    }

    /**
     * 设置播放倍速
     */
    public void vSpeedAt(float speed) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vSpeedAt: speed = " + speed);

            if (ijkPlayerController == null) {
                Log.e(TAG, "vSpeedAt: ijkPlayerController is null, so return");
                return;
            }

            // Speed changes are skipped for live video; for recordings the controller applies the
            // factor directly, e.g. 2.0f for double speed.
            if (!videoPlayParam.isLiveVideo()) {
                ijkPlayerController.setSpeed(speed);
            }
        }
    }

    /**
     * RN执行stop命令
     */
    public void vStop() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStop");

            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vStop: cameraIJKMediaService is null, so return");
                return;
            }
            cameraIJKMediaService.stopIJKVideo();
        }
    }

    /**
     * 播放TF卡视频
     */
    public void vStart(String videoType, String videoPath) {
        // Fixed-type variant: it always records type 41 and goes straight to startPlayer, since
        // startPlayVideo has no branch for 41.
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStart!!!");

            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vStart: cameraIJKMediaService is null, so return");
                return;
            }

            // it cannot start another player directly, it must call the stop api first
            if (cameraIJKMediaService.videoIsPlaying()) {
                Log.w(TAG, "vStart: video is still playing, try to stop player");
                cameraIJKMediaService.stopIJKVideo();
            }
            cameraIJKMediaService.setVideoIsPlaying(true);
            cameraIJKMediaService.setVideoIsStopped(false);

            isPause = false;
            videoPlayParam.clearVideoParam();
            videoPlayParam.setPlayType(videoType);
            videoPlayParam.setVideoPlayType(41);
            Log.d(TAG, "vStart: it is a tf video");

            // 视频加密接口
            VideoHelper.videoEncryption("", "", 0, ijkMediaPlayerHelper.getVideoEncryptParams());

            startPlayer(videoPath);
        }
    }
}
