/*
 * Hosts an IJK GL video surface in a FrameLayout for React Native and forwards playback commands
 * to CameraIJKMediaService2, with play state kept in the VideoPlayParam instance. The constructor
 * resolves the service, controller and helper once and builds the GL view; vStart then sorts the
 * request into a numeric play type, letting VideoHelper's URL parsers rewrite both the path and
 * the type, before startPlayVideo chooses the service call. Playback commands serialise on the
 * IjkPlayerController class monitor, the same one IJKPlayerView uses, and check each reference
 * they need, returning with a log line when one is null. The lifecycle overrides only log.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService2;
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
public class IJKPlayerView2 extends FrameLayout {

    public static final String TAG = "IJKPlayerView2";

    /**
     * IjkPlayerVideoGLView 对象
     */
    public IjkPlayerVideoGLView glView;

    /**
     * Unlike IJKPlayerView, play parameters come from VideoPlayParam.getInstance() rather than
     * from the service, so videoPlayParam can be non-null even when the service is missing; the
     * controller and helper are null whenever the service is.
     */
    public IJKPlayerView2(ThemedReactContext ctx) {
        super(ctx);
        // 取消应用状态变化的监听
        AppStatusService.getInstance().unregisterListener();

        videoPlayParam = VideoPlayParam.getInstance();
        cameraIJKMediaService = CameraIJKMediaService2.getInstance();
        ijkPlayerController = (cameraIJKMediaService == null) ? null : cameraIJKMediaService.getIjkPlayerController();
        ijkMediaPlayerHelper = (cameraIJKMediaService != null) ? cameraIJKMediaService.getIjkMediaPlayerHelper() : null;
        // Runs last because addIJKVideoView reads ijkPlayerController, which must already be
        // assigned.
        addIJKVideoView(ctx.getApplicationContext());
    }

    /**
     * 将生成的 IjkPlayerVideoGLView 添加到 FrameLayout
     */
    public final void addIJKVideoView(Context ctx) {
        // Unlike IJKPlayerView this neither takes the class lock nor removes an existing GL view
        // first; glView is simply pointed at the new one.
        Log.d(TAG, "addIJKVideoView");

        if (ijkPlayerController == null) {
            Log.e(TAG, "addIJKVideoView: ijkPlayerController is null, so return");
            return;
        }
        // The view receives the controller and the controller is given the view, so vStart can
        // later hand this view's GL surface to the controller.
        glView = new IjkPlayerVideoGLView(ctx, ijkPlayerController);
        ijkPlayerController.setIjkPlayerVideoGLView(glView);
        addView(glView); // 把绘制窗口添加到主界面中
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
        // Types 1, 3, 9 and 11 (live, local short video, MP4 alarm, live call) and 51 or 52 go to
        // startPlayer with the path vStart may have rewritten; 6 uses the qiNiu URL with the
        // device ID; 53 to 56 go to esIJKPlay. Other values, such as 41 from the two-argument
        // vStart, start nothing here.
        if (cameraIJKMediaService == null) {
            Log.e(TAG, "startPlayVideo: cameraIJKMediaService is null, so return");
            return;
        }

        // 1.直播 3.本地短视频 9.MP4告警录像 11.直播呼叫
        if (videoPlayType == 1 ||
                videoPlayType == 3 ||
                videoPlayType == 9 ||
                videoPlayType == 11) {
            startPlayer(videoPath);
        } else if (videoPlayType == 51 || /* 51.VTCP告警录像 */
                videoPlayType == 52) { /* 52.VTCP云录像 */
            startPlayer(videoPath);
        } else if (videoPlayType == 6) /* 6.七牛云 */ {
            cameraIJKMediaService.qiuNiuIJKPlay(deviceID, qiNiuDownloadUrl);
        } else if (videoPlayType == 53 || /* 53.VTCP TF卡 54.时间轴TF卡 55.NAS 56.时间轴NAS */
                videoPlayType == 54 ||
                videoPlayType == 55 ||
                videoPlayType == 56) {
            cameraIJKMediaService.esIJKPlay(videoPath);
        }
    }

    /**
     * The controller and helper are taken from CameraIJKMediaService2 and are null whenever it is;
     * videoPlayParam is resolved on its own.
     */
    public final IjkMediaPlayerHelper ijkMediaPlayerHelper;
    public final CameraIJKMediaService2 cameraIJKMediaService;
    public final VideoPlayParam videoPlayParam;
    public final IjkPlayerController ijkPlayerController;

    @Override
    public void onAttachedToWindow() {
        // The lifecycle hooks only log; super is called first so FrameLayout's own attach, detach
        // and size handling still runs.
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow: view = " + this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow: view = " + this);
    }

    /**
     * 记录View尺寸的变化
     */
    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        Log.d(TAG, "onSizeChanged: width = " + w + ", height = " + h);
    }

    /**
     * 关闭视频页面
     */
    public void removeIJKVideoView() {
        Log.d(TAG, "removeIJKVideoView");
        // The view leaves the layout before exitGL runs; glView keeps its reference afterwards.
        if (glView != null) {
            removeView(glView);  /* 把原来的绘制窗口从主界面中移除 */
            glView.exitGL();     /* 退出GL  */
        }
    }

    /**
     * 开始播放
     */
    public void startPlayer(String videoPath) {
        // Reentrant: both vStart overloads already hold this lock when they reach here, and a Java
        // monitor lets the same thread enter again.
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
     * 视频进度条动作
     */
    public void vSeekTo(long time) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vSeekTo: time = " + time);
            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vSeekTo: cameraIJKMediaService is null, so return");
                return;
            }
            // Only the service's playing flag is updated afterwards; unlike IJKPlayerView no
            // progress is pushed to RN and no pause flag is reset.
            cameraIJKMediaService.seekToIJKVideo(time);
            cameraIJKMediaService.setVideoIsPlaying(true);
        }
    }

    public void vSeekTo(final long time, final String videoName) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vSeekTo: time = " + time + ", videoName = " + videoName);
            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vSeekTo: cameraIJKMediaService is null, so return");
                return;
            }
            // The named seek refuses an empty name before touching the player, so
            // seekToIJKVideo(time, name) only receives a non-empty name; the time is passed on
            // unchanged.
            if (TextUtils.isEmpty(videoName)) {
                Log.e(TAG, "vSeekTo: videoName is empty, so return");
                return;
            }
            cameraIJKMediaService.seekToIJKVideo(time, videoName);
            cameraIJKMediaService.setVideoIsPlaying(true);
        }
    }

    /**
     * 设置播放倍速
     */
    public void vSpeedAt(float speed) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vSpeedAt: speed = " + speed);
            // videoPlayParam is checked separately because it comes from getInstance rather than
            // from the service. For non-live video the factor goes through the service, not
            // straight to the controller as in IJKPlayerView.
            if (videoPlayParam == null) {
                Log.e(TAG, "vSpeedAt: videoPlayParam is null, so return");
                return;
            }
            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vSpeedAt: cameraIJKMediaService is null, so return");
                return;
            }
            if (!videoPlayParam.isLiveVideo()) {
                cameraIJKMediaService.speedIJKVideo(speed);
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
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStart!!!");
            // All four references are checked up front; the helper supplies the encryption
            // parameters used below.
            if (videoPlayParam == null) {
                Log.e(TAG, "vStart: videoPlayParam is null, so return");
                return;
            }
            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vStart: cameraIJKMediaService is null, so return");
                return;
            }
            if (ijkPlayerController == null) {
                Log.e(TAG, "vStart: ijkPlayerController is null, so return");
                return;
            }
            if (ijkMediaPlayerHelper == null) {
                Log.e(TAG, "vStart: ijkMediaPlayerHelper is null, so return");
                return;
            }

            // it cannot start another player directly, it must call the stop api first
            if (cameraIJKMediaService.videoIsPlaying()) {
                Log.w(TAG, "vStart: video is still playing, try to stop player");
                cameraIJKMediaService.stopIJKVideo();
            }
            cameraIJKMediaService.setVideoIsPlaying(true);
            cameraIJKMediaService.setVideoIsStopped(false);
            // Clearing before setPlayType keeps the previous stream's type and parameters out of
            // the new one.
            videoPlayParam.clearVideoParam();
            videoPlayParam.setPlayType(videoType);
            // Type 41 has no branch in startPlayVideo, so this overload calls startPlayer
            // directly.
            videoPlayParam.setVideoPlayType(41);
            Log.d(TAG, "vStart: it is a tf video");
            // 视频加密接口
            VideoHelper.videoEncryption("", "", 0, ijkMediaPlayerHelper.getVideoEncryptParams());
            startPlayer(videoPath);
        }
    }

    /**
     * RN传参后，会根据不同的参数选择不同的播放类型并播放视频
     */
    public void vStart(String videoPath, String videoType, String deviceId, String qiNiuDownloadUrl) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStart!!!");
            if (videoPlayParam == null) {
                Log.e(TAG, "vStart: videoPlayParam is null, so return");
                return;
            }
            if (cameraIJKMediaService == null) {
                Log.e(TAG, "vStart: cameraIJKMediaService is null, so return");
                return;
            }
            // This check also ensures glView exists, because the constructor builds it whenever
            // the controller is non-null; the setGLSurface call near the end depends on that.
            if (ijkPlayerController == null) {
                Log.e(TAG, "vStart: ijkPlayerController is null, so return");
                return;
            }
            if (ijkMediaPlayerHelper == null) {
                Log.e(TAG, "vStart: ijkMediaPlayerHelper is null, so return");
                return;
            }

            // it cannot start another player directly, it must call the stop api first
            if (cameraIJKMediaService.videoIsPlaying()) {
                Log.w(TAG, "vStart: video is still playing, try to stop player");
                cameraIJKMediaService.stopIJKVideo();
            }
            cameraIJKMediaService.setVideoIsPlaying(true);
            cameraIJKMediaService.setVideoIsStopped(false);
            // Clearing before classification means a type left from the previous stream cannot
            // leak into this one.
            videoPlayParam.clearVideoParam();
            videoPlayParam.setPlayType(videoType);

            // 七牛云的判断
            if (!TextUtils.isEmpty(qiNiuDownloadUrl)) {
                if (!TextUtils.isEmpty(deviceId)) {
                    videoPlayParam.setVideoPlayType(6);
                    Log.d(TAG, "vStart: it is a qiNiu video");
                } else {
                    Log.d(TAG, "vStart: qiNiu video must have a devId! video playing failed!");
                }
            } else if (TextUtils.isEmpty(deviceId)) {
                if (VideoHelper.isLocalShortVideo(videoPath)) {
                    videoPlayParam.setVideoPlayType(3);
                    Log.d(TAG, "vStart: it is a local short video");
                } else {
                    // An empty path that is not a local short video ends the call before the GL
                    // surface is bound or playback starts.
                    if (TextUtils.isEmpty(videoPath)) {
                        Log.e(TAG, "vStart: path is empty, so return");
                        return;
                    }
                    // https 的 MP4 告警录像
                    if (videoPath.startsWith("https")) {
                        videoPlayParam.setVideoPlayType(9);
                        Log.d(TAG, "vStart: it is a MP4 alarm video");
                    } else {
                        // 判断 VTCP 录像和直播
                        String recType = VideoHelper.getRecTypeFormVTCPVideoUrl(videoPath);
                        if (recType == null) {
                            videoPlayParam.setVideoPlayType(1);
                            // The parser receives videoPlayParam and returns the path to play; the
                            // type is read again afterwards because it can change from 1 to 11 for
                            // a live call. An empty result aborts before the surface is bound.
                            videoPath = VideoHelper.parseVTCPLiveVideoUrl(videoPath, videoPlayParam);
                            if (TextUtils.isEmpty(videoPath)) {
                                Log.e(TAG, "vStart: the path of VTCP live video is empty, so return");
                                return;
                            }
                            int videoPlayType = videoPlayParam.getVideoPlayType();
                            if (videoPlayType == 1) {
                                Log.d(TAG, "vStart: it is a VTCP live video");
                            } else if (videoPlayType == 11) {
                                Log.d(TAG, "vStart: it is a VTCP live call video");
                            }
                        } else {
                            // Rec types other than alarm, manual, tfcard and nas assign no type
                            // here.
                            if ("alarm".equals(recType)) { /* 自定义视频链接的 alarm 参数 */
                                videoPlayParam.setVideoPlayType(51);
                                Log.d(TAG, "vStart: it is a VTCP alarm video");
                            } else if ("manual".equals(recType)) {/* 自定义视频链接的 manual 参数 */
                                videoPlayParam.setVideoPlayType(52);
                                Log.d(TAG, "vStart: it is a VTCP cloud video");
                            } else if ("tfcard".equals(recType)) {
                                // 53 is set first as the default; the ES parser, given the
                                // helper's ES play parameters, can change it to 57 for time-axis
                                // playback, which is remapped to 54 because startPlayVideo has no
                                // branch for 57. Example: a tfcard URL parsed as time-axis goes 53
                                // to 57 to 54 and ends in esIJKPlay.
                                videoPlayParam.setVideoPlayType(53);
                                videoPath = VideoHelper.parseVideoESVideoUrl(videoPath, videoPlayParam, ijkMediaPlayerHelper.getVideoESPlayParams());
                                if (TextUtils.isEmpty(videoPath)) {
                                    Log.e(TAG, "vStart: the path of VTCP TF video is empty, so return");
                                    return;
                                }
                                int videoPlayType = videoPlayParam.getVideoPlayType();
                                if (videoPlayType == 53) {
                                    Log.d(TAG, "vStart: it is a VTCP TF card video");
                                } else if (videoPlayType == 57) { /* 时间轴播放 */
                                    videoPlayParam.setVideoPlayType(54);
                                    Log.d(TAG, "vStart: it is a VTCP time axis TF card video");
                                }
                            } else if ("nas".equals(recType)) {
                                // Same scheme as tfcard: 55 by default, and a 57 from the parser
                                // becomes 56 so startPlayVideo can route it to esIJKPlay.
                                videoPlayParam.setVideoPlayType(55);
                                videoPath = VideoHelper.parseVideoESVideoUrl(videoPath, videoPlayParam, ijkMediaPlayerHelper.getVideoESPlayParams());
                                if (TextUtils.isEmpty(videoPath)) {
                                    Log.e(TAG, "vStart: the path of VTCP NAS video is empty, so return");
                                    return;
                                }
                                int videoPlayType = videoPlayParam.getVideoPlayType();
                                if (videoPlayType == 55) {
                                    Log.d(TAG, "vStart: it is a VTCP NAS video");
                                } else if (videoPlayType == 57) { /* 时间轴播放 */
                                    videoPlayParam.setVideoPlayType(56);
                                    Log.d(TAG, "vStart: it is a VTCP time axis NAS video");
                                }
                            }
                        }
                    }
                }
            }
            // Binding happens after classification so every branch that reached here plays into
            // this view's surface; startPlayVideo below receives the rewritten videoPath for live,
            // TF and NAS streams, not the original argument.
            ijkPlayerController.setGLSurface(glView.getGLSurface());
            // 视频加密接口
            VideoHelper.videoEncryption("", "", 0, ijkMediaPlayerHelper.getVideoEncryptParams());
            // 获取视频的播放类型
            int videoPlayType = videoPlayParam.getVideoPlayType();
            // 根据视频类型开始播放
            startPlayVideo(videoPlayType, deviceId, videoPath, qiNiuDownloadUrl);
        }
    }
}
