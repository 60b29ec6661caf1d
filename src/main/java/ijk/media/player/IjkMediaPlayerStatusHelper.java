/*
 * Relays media player status events to one PlayerStatusListener. It also lets two one-shot
 * waiters, for sound and real-time speech, be told the next time playback actually starts. Every
 * player* method delegates to the matching MediaPlayerStatusCaller method, which does nothing
 * while no listener is registered. playerPlaying is the only event with extra work: after the
 * regular listener's onPlaying, it fires each pending waiter once and then clears it, so a waiter
 * must be set again to hear a later start. Register and unregister are synchronized and keep a
 * flag that isListenerRegister reports; the two waiter fields are read and written outside that
 * lock.
 */
package ijk.media.player;

/**
 * 播放器播放之前等待状态管理
 */
public class IjkMediaPlayerStatusHelper {
    /**
     * Created once per helper; only this enclosing class can construct it because its constructor
     * is private.
     */
    private final MediaPlayerStatusCaller mediaPlayerStatusCaller = new MediaPlayerStatusCaller();

    /**
     * One-shot waiter: fired by the next playerPlaying and then set to null. Setting a new one
     * overwrites any waiter still pending.
     */
    private PlayerOnPlayingListener soundWaitPlayingListener;

    /**
     * Second one-shot waiter, handled like the sound waiter but fired after it in playerPlaying.
     */
    private PlayerOnPlayingListener realTimeSpeechWaitPlayingListener;

    private boolean isListenerRegister;

    /**
     * 取消等待播放广播
     */
    public void cancelRealTimeSpeechWait() {
        // Has no effect when nothing is waiting. It does not touch the regular status listener.
        if (realTimeSpeechWaitPlayingListener != null) {
            realTimeSpeechWaitPlayingListener = null;
        }
    }

    /**
     * 取消等待播放播放
     */
    public void cancelSoundWait() {
        if (soundWaitPlayingListener != null) {
            soundWaitPlayingListener = null;
        }
    }


    public void playerPlaying() {
        // The regular listener hears onPlaying before either waiter does.
        mediaPlayerStatusCaller.playing();
        // A local copy is used so the null check and the call see the same waiter even if it is
        // cancelled or replaced meanwhile.
        PlayerOnPlayingListener soundWaitPlayingListener = this.soundWaitPlayingListener;
        if (soundWaitPlayingListener != null) {
            soundWaitPlayingListener.onPlaying();
            // The field is cleared only after onPlaying returns, so a sound waiter set again from
            // inside that callback is also cleared here.
            this.soundWaitPlayingListener = null;
        }

        // Fires independently of the sound waiter; both can run on the same playerPlaying call.
        PlayerOnPlayingListener realTimeSpeechWaitPlayingListener = this.realTimeSpeechWaitPlayingListener;
        if (realTimeSpeechWaitPlayingListener != null) {
            realTimeSpeechWaitPlayingListener.onPlaying();
            this.realTimeSpeechWaitPlayingListener = null;
        }
    }

    /**
     * 注册播放器状态监听者
     */
    public synchronized void registerListener(PlayerStatusListener listener) {
        // The flag and the listener are set together under the helper's lock, so a concurrent
        // unRegisterListener cannot leave them disagreeing.
        setListenerRegister(true);
        mediaPlayerStatusCaller.registerListener(listener);
    }

    /**
     * 取消注册播放器状态监听者
     */
    public synchronized void unRegisterListener() {
        setListenerRegister(false);
        mediaPlayerStatusCaller.unRegisterListener();
    }

    private void setListenerRegister(boolean listenerRegister) {
        isListenerRegister = listenerRegister;
    }

    public boolean isListenerRegister() {
        return isListenerRegister;
    }

    public void playerComplete() {
        mediaPlayerStatusCaller.complete();
    }

    /**
     * The error code is passed through unchanged to PlayerStatusListener.onError.
     */
    public void playerError(int error) {
        mediaPlayerStatusCaller.error(error);
    }

    public void playerIdle() {
        mediaPlayerStatusCaller.idle();
    }

    public void playerPause() {
        mediaPlayerStatusCaller.pause();
    }

    public void playerPrepared() {
        mediaPlayerStatusCaller.prepared();
    }

    public void playerPreparing() {
        mediaPlayerStatusCaller.preparing();
    }

    public void playerRenderComplete() {
        mediaPlayerStatusCaller.renderComplete();
    }

    public void playerSeekComplete() {
        mediaPlayerStatusCaller.seekComplete();
    }

    public void playerSeekRenderComplete() {
        mediaPlayerStatusCaller.seekRenderComplete();
    }

    public void playerStop() {
        mediaPlayerStatusCaller.stop();
    }

    /**
     * Reaches the listener through onESVideoCompete.
     */
    public void playerTimeAxisESVideoComplete() {
        mediaPlayerStatusCaller.esVideoComplete();
    }

    /**
     * Takes effect only on the next playerPlaying; passing null behaves like
     * cancelRealTimeSpeechWait.
     */
    public void realTimeSpeechWaitForPlaying(PlayerOnPlayingListener listener) {
        realTimeSpeechWaitPlayingListener = listener;
    }

    /**
     * 设置声音等待播放监听者
     *
     * @param listener 监听
     */
    public void soundWaitForPlaying(PlayerOnPlayingListener listener) {
        soundWaitPlayingListener = listener;
    }

    /**
     * 当播放器真正开始播放时触发
     */
    public interface PlayerOnPlayingListener {
        void onPlaying();
    }


    /**
     * 播放监听
     */
    public interface PlayerStatusListener {
        void onComplete();

        void onESVideoCompete();

        void onError(int error);

        void onIdle();

        void onPause();

        void onPlaying();

        void onPrepared();

        void onPreparing();

        void onRenderComplete();

        void onSeekComplete();

        void onSeekRenderComplete();

        void onStop();
    }

    /**
     * 播放先状态管理者
     */
    public static class MediaPlayerStatusCaller {
        /**
         * Holds at most one listener; registerListener replaces it and unRegisterListener sets it
         * to null.
         */
        private PlayerStatusListener listener;

        private MediaPlayerStatusCaller() {
        }

        public void complete() {
            // Copies the field to a local once, so the check and the call act on one reference.
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onComplete();
            }
        }

        public void error(int error) {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onError(error);
            }
        }


        public void esVideoComplete() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onESVideoCompete();
            }
        }

        public void idle() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onIdle();
            }
        }

        public void pause() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onPause();
            }
        }

        public void playing() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onPlaying();
            }
        }

        public void prepared() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onPrepared();
            }
        }

        public void preparing() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onPreparing();
            }
        }

        public void renderComplete() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onRenderComplete();
            }
        }


        public void seekComplete() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onSeekComplete();
            }
        }

        public void seekRenderComplete() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onSeekRenderComplete();
            }
        }

        public void stop() {
            PlayerStatusListener listener = this.listener;
            if (listener != null) {
                listener.onStop();
            }
        }

        /**
         * Overwrites any earlier listener; passing null is the same as unregistering.
         */
        public void registerListener(PlayerStatusListener listener) {
            this.listener = listener;
        }

        public void unRegisterListener() {
            listener = null;
        }
    }
}
