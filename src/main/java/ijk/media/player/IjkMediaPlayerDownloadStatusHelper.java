/*
 * Forwards download-side player status events to at most one registered DownloaderStatusListener.
 * The helper owns a MediaPlayerDownloaderStatusCaller, and each player* method delegates to the
 * matching caller method. That caller method reads the current listener once and calls it only
 * when one is set, so events raised before registration or after unregistration are dropped.
 * Registering and unregistering are synchronized and also set a flag that isListenerRegister
 * reports.
 */
package ijk.media.player;

/**
 * 下载器 播放器管理
 */
public class IjkMediaPlayerDownloadStatusHelper {
    /**
     * Created once per helper. Its constructor is private, so only this enclosing class can create
     * one.
     */
    private final MediaPlayerDownloaderStatusCaller caller = new MediaPlayerDownloaderStatusCaller();

    /**
     * Written only under the helper's lock by registerListener/unRegisterListener, but
     * isListenerRegister reads it without that lock.
     */
    private boolean isListenerRegister;

    /**
     * 注册播放器状态监听者
     */
    public synchronized void registerListener(DownloaderStatusListener listener) {
        // The flag is set before the listener is stored. Because both steps run inside the
        // synchronized method, another register/unregister call cannot interleave between them.
        setListenerRegister(true);
        caller.registerListener(listener);
    }

    /**
     * 取消注册播放器状态监听者
     */
    public synchronized void unRegisterListener() {
        setListenerRegister(false);
        caller.unRegisterListener();
    }

    private void setListenerRegister(boolean listenerRegister) {
        isListenerRegister = listenerRegister;
    }

    public boolean isListenerRegister() {
        return isListenerRegister;
    }

    public void playerComplete() {
        caller.complete();
    }

    public void playerDownloading() {
        caller.downloading();
    }

    /**
     * The error code is passed through unchanged to DownloaderStatusListener.onError.
     */
    public void playerError(int msg) {
        caller.error(msg);
    }

    public void playerPause() {
        caller.pause();
    }

    public void playerPrepared() {
        caller.prepared();
    }

    public void playerPreparing() {
        caller.preparing();
    }

    public void playerSeekComplete() {
        caller.seekComplete();
    }

    public void playerStop() {
        caller.stop();
    }

    /**
     * 下载监听
     */
    public interface DownloaderStatusListener {
        void onComplete();

        void onDownloading();

        void onError(int error);

        void onPause();

        void onPrepared();

        void onPreparing();

        void onSeekComplete();

        void onStop();
    }

    /**
     * 下载先状态管理者
     */
    public static class MediaPlayerDownloaderStatusCaller {
        /**
         * Holds at most one listener. Because it is volatile, a listener set or cleared on one
         * thread is seen by event calls on another thread.
         */
        private volatile DownloaderStatusListener listener;

        private MediaPlayerDownloaderStatusCaller() {
        }

        public void complete() {
            // Reads the field into a local once, so the null check and the call use the same
            // reference even if unRegisterListener clears the field in between.
            DownloaderStatusListener listener = this.listener;
            if (listener != null) {
                listener.onComplete();
            }
        }

        public void downloading() {
            DownloaderStatusListener listener = this.listener;
            if (listener != null) {
                listener.onDownloading();
            }
        }

        public void error(int error) {
            DownloaderStatusListener listener = this.listener;
            if (listener != null) {
                listener.onError(error);
            }
        }

        public void pause() {
            DownloaderStatusListener listener = this.listener;
            if (listener != null) {
                listener.onPause();
            }
        }

        public void prepared() {
            DownloaderStatusListener listener = this.listener;
            if (listener != null) {
                listener.onPrepared();
            }
        }

        public void preparing() {
            DownloaderStatusListener listener = this.listener;
            if (listener != null) {
                listener.onPreparing();
            }
        }

        public void seekComplete() {
            DownloaderStatusListener listener = this.listener;
            if (listener != null) {
                listener.onSeekComplete();
            }
        }

        public void stop() {
            DownloaderStatusListener listener = this.listener;
            if (listener != null) {
                listener.onStop();
            }
        }


        /**
         * Replaces any earlier listener rather than adding to it. Passing null has the same effect
         * as unRegisterListener.
         */
        public void registerListener(DownloaderStatusListener listener) {
            this.listener = listener;
        }

        /**
         * Clears whichever listener is current, without checking which one registered.
         */
        public void unRegisterListener() {
            listener = null;
        }
    }
}
