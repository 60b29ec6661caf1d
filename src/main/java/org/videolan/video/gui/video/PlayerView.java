/*
 * Hosts an IjkVideoView inside a pinch-zoomable, draggable frame and adds a seek bar, a
 * remaining-time label, two play/pause buttons, a speed label and a fullscreen toggle. A caller
 * passes a source to initPlayer, may set the two encryption fields, then calls start, which
 * configures the shared MyIjkPlayer and begins playback. A runnable on mHandler polls the player
 * state every 500 ms and forwards it to playingStateMonitorHandler, which updates the buttons, the
 * progress and the OnChangeListener. Progress also refreshes itself every 50 ms through
 * UPDATE_PROGRESS messages on mHandler. Surface and frame sizes are recomputed by
 * changeSurfaceSize after inflation, after fullscreen changes and on scale gestures during
 * playback.
 */
package org.videolan.video.gui.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkVideoView;
import com.talletia.homegatewaycamera.ijk.widget.media.MyIjkPlayer;
import com.talletia.smarthome.mediaplayer.R;
import com.talletia.smarthome.mediaplayer.common.MyCameraApplication;
import com.talletia.smarthome.mediaplayer.common.Utils;
import com.talletia.smarthome.mediaplayer.view.Directionkey.MyScaleMgrFrameLayout;
import com.welvitor.homecare.utils.WindowUtil;

import ijk.media.player.IjkMediaPlayer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import lib.zte.base.utils.LogUtils;

import org.videolan.medialibrary.interfaces.VideoPlayControl;

public class PlayerView extends FrameLayout implements MyScaleMgrFrameLayout.OnScaleListener, VideoPlayControl, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Layout modes switched on in changeSurfaceSize(float, float, float, float); mCurrentSize is
     * assigned only at its declaration (best fit) and in setSurfaceViewer16To9, so only those two
     * modes are ever selected here.
     */
    private static final int SURFACE_BEST_FIT = 0;              //自动填充当前区域
    private static final int SURFACE_FIT_HORIZONTAL = 1;        //固定横向高度(实际上是填充View的宽度，高度自适应)
    private static final int SURFACE_FIT_VERTICAL = 2;          //固定纵向宽度（实际上是填充View的高度，宽度自适应）
    private static final int SURFACE_FILL = 3;                  //横纵向填满view
    private static final int SURFACE_16_9 = 4;                  //宽为16的占比，高为 9的占比
    private static final int SURFACE_4_3 = 5;                   //宽为4的占比，高为 3的占比
    private static final int SURFACE_ORIGINAL = 6;              //原始比例尺寸

    private static final String TAG = "PlayerView";
    private static final int HW_ERROR = 1000;
    /**
     * Message codes for mHandler only; the player state codes go to playingStateMonitorHandler, a
     * separate handler, so the shared value 1 does not collide.
     */
    private static final int HIDE_RATE = 0;
    private static final int UPDATE_PROGRESS = 1;

    /**
     * Full buffer size and the visible part of it; init sets all four to 960x540 and no other code
     * here changes them, so the visible fraction used in changeSurfaceSize is 1.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoVisibleWidth;
    private int mVideoVisibleHeight;
    private int mCurrentSize = SURFACE_BEST_FIT;
    /**
     * Sample aspect ratio as numerator/denominator; when both are equal the pixels are treated as
     * square and no width correction is applied.
     */
    private int mSarNum = 1;
    private int mSarDen = 1;

    private boolean mCanSeek;
    private Uri uri;
    /**
     * Read by start: a non-zero method with a non-empty key is copied into the global
     * videoEncryptionInfo; otherwise encrypt mode 0 is set there.
     */
    public String videoEncryptMediaKey;
    public int videoEncryptMethod = 0;

    private Context mContext;
    private OnChangeListener mOnChangeListener;
    private IjkVideoView mIjkView;
    private LinearLayout playerControll;
    private MyScaleMgrFrameLayout mSurfaceFrame;
    private TableLayout myHudView;

    private SeekBar seekBar;
    private TextView timeTx;
    private ImageView videoPlay;

    private ImageView play;
    private ImageView fullScreen;
    private TextView rateTx;

    /**
     * Keeps playingStateMonitorRunnable from being posted twice; only stop() clears it.
     */
    private boolean hasStartPlayerStatusMonitor;
    private Handler mHandler;
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }


        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Landscape always returns to portrait; portrait only goes to landscape when allowEnter is true, so
     * calling with false can only leave fullscreen.
     */
    private void changeFullscreen(boolean allowEnter) {
        // Window flags and orientation requests need an Activity, so in any other context nothing
        // changes, not even the delayed resize.
        if (mContext instanceof Activity) {
            final int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fullScreen.setImageResource(R.drawable.full);
                setTranslucentStatus(false);

                // System UI visibility flags are only applied below API 30.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                WindowManager.LayoutParams attrs = ((Activity) mContext).getWindow().getAttributes();
                // AND with the inverted bit clears FLAG_FULLSCREEN while leaving the other window
                // flags as they were.
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ((Activity) mContext).getWindow().setAttributes(attrs);
                ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT && allowEnter) {
                fullScreen.setImageResource(R.drawable.shrink);
                setTranslucentStatus(true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }

                WindowManager.LayoutParams attrs = ((Activity) mContext).getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                // From API 28 the window may draw into the display cutout on the short edges, so
                // landscape video can reach the screen edges.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                ((Activity) mContext).getWindow().setAttributes(attrs);
                ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // changeSurfaceSize reads the current orientation and screen size, so it runs 300 ms
            // later, after the requested orientation has had time to apply; this is posted even
            // when neither branch changed anything.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeSurfaceSize();
                }
            }, 300);
        }
    }

    /**
     * showPlay true means playback is not running: the play icon is shown and the central play button is
     * visible.
     */
    private void changeVideoPlayButton(boolean showPlay) {
        if (showPlay) {
            videoPlay.setImageResource(R.drawable.ic_play);
        } else {
            videoPlay.setImageResource(R.drawable.ic_pause);
        }
        // The centre overlay button is only visible while playback is not running; during playback
        // only the bar button remains, showing the pause icon.
        play.setVisibility(showPlay ? VISIBLE : GONE);
    }

    private void init() {
        // Inflates into this view, which must happen before the findViewById lookups below.
        LayoutInflater.from(getContext()).inflate(R.layout.view_player, this);
        // Runs on the main thread; UPDATE_PROGRESS calls updateProgress, which posts the next
        // UPDATE_PROGRESS, so one message keeps a 50 ms refresh loop alive.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case HIDE_RATE:
                        rateTx.setVisibility(GONE);
                        break;

                    case UPDATE_PROGRESS:
                        updateProgress();
                        break;
                }
                return true;
            }
        });

        mIjkView = findViewById(R.id.player_video);
        myHudView = findViewById(R.id.hud_view);

        videoPlay = findViewById(R.id.video_play);
        play = findViewById(R.id.play);
        fullScreen = findViewById(R.id.video_full);
        timeTx = findViewById(R.id.video_time);
        rateTx = findViewById(R.id.rate);
        seekBar = findViewById(R.id.video_video);
        playerControll = findViewById(R.id.player_control);

        seekBar.setOnSeekBarChangeListener(this);
        mSurfaceFrame = findViewById(R.id.player_surface_frame);
        mSurfaceFrame.setScaleListener(this);
        mSurfaceFrame.setVideoPlayControlListener(this);

        // Pinch and drag gestures on the frame come back through onScaleChange.
        mSurfaceFrame.setScalable(true);
        mSurfaceFrame.setDragable(true);

        videoPlay.setOnClickListener(this);
        play.setOnClickListener(this);
        fullScreen.setOnClickListener(this);

        // Tap-to-seek on the control bar: a touch that ends during playback maps its x position to
        // a time on the seek bar.
        playerControll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIjkView.isPlaying()) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!mIjkView.isPlaying()) {
                                return false;
                            }
                            // updateProgress posts a new UPDATE_PROGRESS, so the pending one is
                            // dropped first to keep a single refresh loop.
                            mHandler.removeMessages(UPDATE_PROGRESS);
                            int width = seekBar.getWidth();
                            // x is measured from the control bar's left edge, with 43 dp
                            // subtracted before mapping to the seek bar width.
                            float cur = event.getX() - Utils.dip2px(43);
                            float time;
                            // A touch left of that point seeks to 1000 ms; otherwise the time is
                            // proportional, e.g. max 60000 ms, width 600 px, cur 150 px gives
                            // 15000 ms.
                            if (cur < 0) {
                                time = 1000;
                                cur = 0;
                            } else {
                                time = seekBar.getMax() * cur / width;
                            }
                            LogUtils.logd("gpr", "event.getX()=" + event.getX() + ";time:" + time + ";cur=" + cur + ";width=" + width);
                            setTime((long) time);
                            updateProgress();
                            break;
                    }
                }

                // Every event is consumed, even when nothing is playing, so touches never pass
                // through the bar.
                return true;
            }
        });

        // Default size with a 16:9 ratio (960/540 is about 1.78), used by the first layout pass
        // below.
        mVideoWidth = 960;
        mVideoHeight = 540;
        mVideoVisibleWidth = 960;
        mVideoVisibleHeight = 540;
        mIjkView.mRenderView.setVideoSize(mVideoWidth, mVideoHeight);
        mIjkView.setOnClickListener(this);

        changeSurfaceSize();
    }

    /**
     * Formats a duration as remaining time with a leading "- ". The sign is dropped first, so
     * negative input prints like positive. Example: 3725000 ms is 3725 s, giving sec 5, min 2,
     * hours 1 and "- 1:02:05"; 65000 ms gives "- 1:05". Locale.US keeps the digits ASCII.
     */
    private String millisToString(long millis) {
        millis = java.lang.Math.abs(millis);

        millis /= 1000;
        int sec = (int) (millis % 60);
        millis /= 60;
        int min = (int) (millis % 60);
        millis /= 60;
        int hours = (int) millis;
        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        format.applyPattern("00");

        String time;
        if (hours > 0) {
            time = "- " + hours + ":" + format.format(min) + ":" + format.format(sec);
        } else {
            time = "- " + min + ":" + format.format(sec);
        }
        return time;
    }

    /**
     * Puts the seek bar at progress 1 and shows the whole length as remaining; called on
     * completion and from stop.
     */
    private void resetViews() {
        seekBar.setProgress(1);
        timeTx.setText(millisToString(getLength()));
    }

    private void setTranslucentStatus(boolean status) {
        // Casts mContext to Activity; its only caller is inside changeFullscreen's Activity check.
        Window window = ((Activity) mContext).getWindow();
        if (null != window) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if (status) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            window.setAttributes(winParams);
        }
    }

    /**
     * Shows the current speed, e.g. "x2.0", and hides it 500 ms later through HIDE_RATE; each call
     * queues its own hide message.
     */
    private void showRate() {
        rateTx.setVisibility(VISIBLE);
        rateTx.setText("x" + getRate());
        mHandler.sendEmptyMessageDelayed(HIDE_RATE, 500);
    }

    /**
     * Shows the control bar and schedules the first state poll 500 ms later, once per start/stop
     * cycle.
     */
    private void startMonitorPlayerState() {
        if (!hasStartPlayerStatusMonitor){
            hasStartPlayerStatusMonitor = true ;
            playerControll.setVisibility(VISIBLE);
            mHandler.postDelayed(playingStateMonitorRunnable, 500);
        }
    }

    /**
     * Resets the shared MyIjkPlayer, gives it the uri and render setting for this view, attaches
     * the HUD table and starts. Unlike start(), it does not check uri, set encryption info or load
     * the native libraries; it is also used to restart after completion and after the error state.
     */
    private void startPlay() {
        MyIjkPlayer.getInstance().init(false);
        MyIjkPlayer.getInstance().setVideoURI(mIjkView, uri);
        MyIjkPlayer.getInstance().setRender(mIjkView, 1);
        mIjkView.setHudView(myHudView);
        mIjkView.start();
    }

    /**
     * The seek bar's max is the duration in ms and its progress the position; e.g. duration 90000
     * and position 30000 show "- 1:00". Posts the next refresh 50 ms later.
     */
    private void updateProgress() {
        int totalDuration = mIjkView.getDuration();
        int currentPosition = mIjkView.getCurrentPosition();
        seekBar.setMax(totalDuration);
        seekBar.setProgress(currentPosition);
        timeTx.setText(millisToString(totalDuration - currentPosition));
        mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 50);
    }

    /**
     * Drops any pinch zoom, gives the frame the visible fraction of the buffer (1.0 with the
     * defaults) and lays out at scale 1 with no focus point, which clears the video's margins.
     */
    public void changeSurfaceSize() {
        mSurfaceFrame.resetScale();

        double dw = (double) mVideoVisibleWidth / (double) mVideoWidth;
        double dh = (double) mVideoVisibleHeight / (double) mVideoHeight;

        mSurfaceFrame.setVisibleWPct((float) dw);
        mSurfaceFrame.setVisibleHPct((float) dh);

        changeSurfaceSize(1, 1, 0, 0);
    }

    /**
     * Only acts when a media player exists; ends the native profiling that start() begins.
     */
    public void destroy() {
        if (getIjkMediaPlayer() != null) {
            MyIjkPlayer.getInstance().stop(mIjkView);

            IjkMediaPlayer.native_profileEnd();
        }
    }

    /**
     * An empty or null string leaves the previous uri and isLocal untouched; start() does nothing
     * while uri is null.
     */
    public void initPlayer(String uriString, boolean isLocal) {
        if (!TextUtils.isEmpty(uriString)) {
            this.uri = Uri.parse(uriString);
            this.isLocal = isLocal;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The fullscreen button toggles both ways, since allowEnter is true.
        if (id == R.id.video_full) {
            changeFullscreen(true);
        } else if (id == R.id.play || id == R.id.video_play) {
            // The buttons reflect the state before the toggle: if playing, the play icon is shown
            // and playback then pauses.
            changeVideoPlayButton(isPlaying());
            if (isPlaying()) {
                pause();
            } else if (mIjkView.getPlayerState() == 5 ||
                    mIjkView.getPlayerState() == 0) {
                startMonitorPlayerState();
                startPlay();
                changeVideoPlayButton(false);
            } else {
                play();
            }
        }
    }

    @Override
    public void onScaleChange(float targetScale, float scale, float focusX, float focusY) {
        // Gesture layout changes apply only during playback; otherwise the frame's scale events
        // are ignored here.
        if (mIjkView.isPlaying()) {
            changeSurfaceSize(targetScale, scale, focusX, focusY);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Seeks only when the thumb is released, not while dragging, and only during playback on a
     * stream that can seek both ways.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mIjkView.isPlaying() && canSeekable()) {
            mHandler.removeMessages(UPDATE_PROGRESS);
            setTime(seekBar.getProgress());
            updateProgress();
        }
    }

    public boolean canSeekable() {
        return mIjkView.canSeekForward() && mIjkView.canSeekBackward();
    }

    public IjkMediaPlayer getIjkMediaPlayer() {
        return mIjkView.getIjkMediaPlayer();
    }

    public long getLength() {
        return mIjkView.getDuration();
    }

    public int getPlayerState() {
        return mIjkView.getPlayerState();
    }

    public float getRate() {
        return mIjkView.getSpeed();
    }

    public long getTime() {
        return mIjkView.getCurrentPosition();
    }

    public int getVolume() {
        return (int) getIjkMediaPlayer().getVolume();
    }

    public boolean isPlaying() {
        // Reports false when the view has no media player yet.
        return getIjkMediaPlayer() == null ? false : getIjkMediaPlayer().isPlaying();
    }

    public boolean isSeekable() {
        return mIjkView.canSeekForward() && mIjkView.canSeekBackward();
    }

    public void pause() {
        mIjkView.pause();
        mIjkView.setKeepScreenOn(false);
    }

    public void play() {
        mIjkView.start();
        mIjkView.setKeepScreenOn(true);
    }

    @Override
    public void quickSpeed() {
        // setRate doubles the current speed within 0.5 to 2: 0.5 becomes 1, 1 becomes 2, 2 stays;
        // the label is shown even when the rate did not change.
        if (canSeekable()) {
            setRate(2f);
            showRate();
        }
    }

    public void resume() {
        mIjkView.start();
        mIjkView.setKeepScreenOn(true);
    }

    /**
     * delta is an offset from the current position; a result below zero is clamped to 0. Nothing
     * happens for an unknown duration or a stream that cannot seek both ways.
     */
    public void seek(int delta) {
        if (mIjkView.getDuration() <= 0 || !isSeekable()) {
            return;
        }
        // Example: position 3000 and delta -5000 give -2000, clamped to 0.
        long pos = mIjkView.getCurrentPosition();
        pos += delta;
        if (pos < 0) {
            pos = 0;
        }
        mIjkView.seekTo((int) pos);
    }

    /**
     * factor multiplies the current speed, and the result must stay within 0.5 to 2. At 1x quickSpeed
     * gives 2x; at 2x another quickSpeed is ignored, while slowSpeed returns to 1x.
     */
    public void setRate(float factor) {
        // Example: at rate 1 a factor of 0.5 gives 0.5, allowed; at 0.5 another 0.5 gives 0.25,
        // rejected.
        if (getRate() * factor > 2 || getRate() * factor < 0.5) {
            return;
        }
        mIjkView.setSpeed(getRate() * factor);
    }

    public void setSurfaceViewer16To9() {
        mCurrentSize = SURFACE_16_9;
    }

    public void setTime(long position) {
        // Passing through String and parseInt throws NumberFormatException when position is
        // outside the int range.
        mIjkView.seekTo(Integer.parseInt(String.valueOf(position)));
    }

    public void setVolume(int volume) {
        getIjkMediaPlayer().setVolume(volume, volume);
    }

    @Override
    public void slowSpeed() {
        if (canSeekable()) {
            setRate(0.5f);
            showRate();
        }
    }

    public void start() {
        if (uri == null) {
            return;
        }
        // Monitoring starts before playback so the first poll, 500 ms later, sees the new player.
        mIjkView.setKeepScreenOn(true);
        startMonitorPlayerState();
        // The encryption info is a shared global, written before startPlay for this source.
        if (videoEncryptMethod != 0 && !TextUtils.isEmpty(videoEncryptMediaKey)) {
            MyCameraApplication.videoEncryptionInfo.setEncryptmode(new int[]{videoEncryptMethod});
            MyCameraApplication.videoEncryptionInfo.setSessionkey(videoEncryptMediaKey);
        } else {
            MyCameraApplication.videoEncryptionInfo.setEncryptmode(new int[]{0});
        }

        IjkMediaPlayer.loadLibrariesOnce(null);
        // Paired with native_profileEnd in destroy().
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        startPlay();
        changeVideoPlayButton(false);
    }

    public void stop() {
        try {
            if (null != mIjkView) {
                // Removes every callback and message on mHandler, which includes the polling
                // runnable and the progress loop; the monitor flag is then reset so a later
                // start() can post the runnable again.
                mHandler.removeCallbacksAndMessages(null);
                mIjkView.setKeepScreenOn(false);
                resetViews();
                hasStartPlayerStatusMonitor = false ;
                MyIjkPlayer.getInstance().stop(mIjkView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local sources skip the connectivity check in the polling runnable.
     */
    private boolean isLocal = false;

    private final Runnable playingStateMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            // When offline and not local, onError is reported and the runnable is not reposted, so
            // polling stays stopped until stop() resets the flag.
            if (!Utils.isConnected(BaseApp.Companion.getInstance()) && !isLocal){
                if (mOnChangeListener != null) {
                    mOnChangeListener.onError();
                }
                return;
            }

            int playerState = mIjkView.getPlayerState();
            // Reposted before dispatch, so polling continues at 500 ms whatever state is reported.
            mHandler.postDelayed(this, 500);
            Message msg = new Message();
            msg.what = playerState;
            playingStateMonitorHandler.sendMessage(msg);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds this view; each
     * message's what is a player state code.
     */
    private final Handler playingStateMonitorHandler = new Handler() {
        public void handleMessage(Message message) {
            if (mIjkView == null) {
                return;
            }
            switch (message.what) {
                case 5:          /*播放完成*/
                    if (mOnChangeListener != null) {
                        mOnChangeListener.onEnd();
                    }
                    playerControll.setVisibility(GONE);
                    changeVideoPlayButton(true);
                    // Passing false can only leave fullscreen, never enter it.
                    changeFullscreen(false);
                    resetViews();
                    break;
                case 2:
                    updateProgress();
                    break;
                case 1:  /*正在缓冲*/
                    play.setVisibility(View.GONE);
                    if (mOnChangeListener != null) {
                        // The buffering state always reports 0 to the listener.
                        mOnChangeListener.onBufferChanged(0F);
                    }
                    break;
                case 3:     /*开始播放*/
                    changeVideoPlayButton(false);
                    updateProgress();
                    // Called on every poll that reports state 3, so roughly every 500 ms while
                    // that state lasts.
                    if (mOnChangeListener != null) {
                        mOnChangeListener.onLoadComplet();
                    }
                    break;
                case 4:      /*暂停*/
                    changeVideoPlayButton(true);
                    break;
                case -1:       /*错误*/
                    Log.d("CameraInstance", "IjkVideoView.STATE_ERROR");
                    // Stops only this view's playback and starts it again; every poll that reports
                    // the error state retries in the same way.
                    MyIjkPlayer.getInstance().onlyStop(mIjkView);
                    changeVideoPlayButton(false);
                    startPlay();
                    break;
            }
        }
    };

    /**
     * Sizes the video view and its frame from the screen, the video aspect ratio and a pinch
     * scale. Example in portrait on a 1080x2340 screen with the 960x540 default and scale 1: ar
     * 0.46 is below 1.78, so dh = 1080 / 1.78 = 607.5; the video gets 1080x608 (ceil) and the
     * frame 1080x607 (floor, below the 1755 limit).
     */
    public void changeSurfaceSize(float targetScale, float scale, float focusX, float focusY) {
        // get screen size
        int sw = WindowUtil.getInstance().getScreenWidth(BaseApp.Companion.getInstance());
        int sh = WindowUtil.getInstance().getScreenHeight(BaseApp.Companion.getInstance());

        double dw = sw;    //  屏幕宽度
        double dh = sh;   //  屏幕高度

        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Swaps the reported sizes when they disagree with the orientation, so dw is always the
        // width in the current orientation.
        if ((sw > sh && portrait) || (sw < sh && !portrait)) { //  根据不同的屏幕状态重新设置屏幕宽高尺寸
            double d = dw;
            dw = dh;
            dh = d;
        }

        // Layout is skipped for a zero screen or video size, which would otherwise divide by zero.
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        double dvw;
        double videoAr;
        // Example with SAR 4:3: visible width 960 becomes 1280 and the aspect ratio 1280/540,
        // about 2.37.
        if (mSarDen == mSarNum) {
            dvw = mVideoVisibleWidth;
            videoAr = (double) mVideoVisibleWidth / mVideoVisibleHeight;
        } else {
            dvw = (double) mVideoVisibleWidth * mSarNum / mSarDen;
            videoAr = dvw / mVideoVisibleHeight;
        }

        // calculate aspect ratio
        double ar = dw / dh;

        /* calculate the new surface size */
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (ar < videoAr) {
                    dh = dw / videoAr;
                } else {
                    dw = dh * videoAr;
                }
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / videoAr;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * videoAr;
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_4_3:
                if (ar < 4.0 / 3) {
                    dh = dw / (4.0 / 3);
                } else {
                    dw = dh * (4.0 / 3);
                }
                break;
            case SURFACE_16_9:
                if (ar < 16.0 / 9) {
                    dh = dw / (16.0 / 9);
                } else {
                    dw = dh * (16.0 / 9);
                }
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = dvw;
                break;
        }

        // force surface buffer size
        mIjkView.mRenderView.setVideoSize(mVideoWidth, mVideoHeight);

        // Scales the chosen display size from the visible part up to the whole buffer; with
        // visible equal to buffer this is ceil(dw) by ceil(dh).
        double screenWidth = Math.ceil(mVideoWidth * dw / mVideoVisibleWidth);
        double screenHeight = Math.ceil(mVideoHeight * dh / mVideoVisibleHeight);

        ViewGroup.MarginLayoutParams vlp = (ViewGroup.MarginLayoutParams) mIjkView.getLayoutParams();
        vlp.width = (int) (screenWidth * scale);
        vlp.height = (int) (screenHeight * scale);

        int realH = WindowUtil.getInstance().getScreenHeight(BaseApp.Companion.getInstance());
        // 竖屏时最多取屏幕高度的3/4，横屏时最多取屏幕宽度
        int maxH;
        if (portrait) {
            maxH = realH * 3 / 4;
        } else {
            maxH = WindowUtil.getInstance().getScreenWidth(BaseApp.Companion.getInstance());
        }

        int frameW = (int) Math.floor(dw);
        int frameH = (int) Math.min(Math.floor(dh * scale), maxH);

        // At scale 1 the video sits at the frame's top-left corner.
        if (Utils.floatIsEqual(scale, 1)) {
            vlp.setMargins(0, 0, 0, 0);
        } else {
            // The change between target and current scale times the focus point gives the shift,
            // e.g. focusX 540 and delta 0.1 move left by ceil(54) px.
            float deltaScale = targetScale - scale;
            int ww = (int) Math.ceil(focusX * deltaScale);
            int hh = (int) Math.ceil(deltaScale * focusY);
            int deltaLeft = (mIjkView.getLeft() + ww);
            int deltaTop = (mIjkView.getTop() + hh);
            float remainScale = 1 - scale;
            int miniVideoMarginTop = (int) ((frameH == maxH ? frameH : 0) * remainScale);

            // For scale 2 on a 1080 px wide frame, dw * remainScale is -1080, so the left margin
            // stays between -1080 and 0 and the doubled 2160 px video always covers the frame's
            // width.
            int marginLeft = Math.max((int) (dw * remainScale), Math.min(deltaLeft, 0));
            // frameH - vlp.height is the lowest top margin; below it the video's bottom would rise
            // above the frame's bottom.
            int marginTop = Math.max(Math.max(miniVideoMarginTop, Math.min(deltaTop, 0)), frameH - vlp.height);
            vlp.setMargins(marginLeft, marginTop, 0, 0);
        }
        mIjkView.setLayoutParams(vlp);

        ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) mSurfaceFrame.getLayoutParams();
        // The frame is resized only when it has margin layout params.
        if (frameParams != null) {
            frameParams.width = frameW;
            frameParams.height = frameH;
            mSurfaceFrame.setLayoutParams(frameParams);
        }
        mIjkView.invalidate();
        mSurfaceFrame.invalidate();
    }

    public static int OldEvent;

    /**
     * Receives events from the state polling: onEnd on completion, onError when offline for a
     * non-local source, onBufferChanged while buffering and onLoadComplet while state 3 is
     * reported.
     */
    public interface OnChangeListener {
        void onEnd();

        void onNetSlow();

        void onError();

        void onBufferChanged(float buffer);

        void onLoadComplet();
    }

    /**
     * Every constructor stores the context, which the fullscreen code casts to Activity, and then
     * runs init.
     */
    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public PlayerView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    /**
     * May be null; every callback site checks before calling.
     */
    public void setOnChangeListener(OnChangeListener onChangeListener) {
        mOnChangeListener = onChangeListener;
    }

}
