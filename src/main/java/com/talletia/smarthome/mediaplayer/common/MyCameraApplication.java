package com.talletia.smarthome.mediaplayer.common;

import cn.com.talletia.framework.base.ContextProviderKt;

import com.talletia.smarthome.mediaplayer.entity.VideoEncryptionInfo;

import java.io.File;

import lib.zte.homecare.entity.DevData.Camera.Camera;

/**
 * The camera player's shared state: the camera chosen, the encryption of the video to play, and
 * the folders of its files, under the app's files folder.
 */
public class MyCameraApplication {
    private static MyCameraApplication instance;

    public static VideoEncryptionInfo videoEncryptionInfo = new VideoEncryptionInfo();
    public static Camera ChosedCamera;

    private final FileIO fileIO = new FileIO();

    public static synchronized MyCameraApplication getInstance() {
        if (instance == null) {
            instance = new MyCameraApplication();
        }
        return instance;
    }

    public FileIO getFileIO() {
        return fileIO;
    }

    /** The player's folders. */
    public static class FileIO {
        /** The folder of the player library's own files (its logs). */
        public String getLibraryFileDirectory() {
            return dir("library").getAbsolutePath();
        }

        /** Where the videos pulled from a camera's card by rsync go. */
        public String getRsyncDownloadpath(String devId) {
            return dir("rsync/" + devId).getAbsolutePath();
        }

        private static File dir(String name) {
            File dir = new File(ContextProviderKt.context().getFilesDir(), name);
            dir.mkdirs();
            return dir;
        }
    }
}
