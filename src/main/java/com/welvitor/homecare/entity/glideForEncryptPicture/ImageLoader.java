/*
 * Glide model loader for Picture. The fetcher downloads the whole body at the picture URL into
 * memory, decrypts it with the picture's media key through the native deOperator call, strips a
 * trailing end marker, and hands the bytes to Glide as a stream. The cache key is the Picture
 * itself, so its equals and hashCode, which use only the URL and encryption method, decide cache
 * hits. Failures are stored and passed to the callback, not thrown.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.tencent.mars.xlog.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import lib.zte.homecare.utils.AESUtils;
import lib.zte.homecare.znative.ZTELib;

/**
 * 下载并解密加密图片，在 {@link MyGlideModule} 中注册
 */
public class ImageLoader implements ModelLoader<Picture, InputStream> {
    private static final int BUFFER_SIZE = 8192;

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull Picture picture, int width, int height,
                                                   @NonNull Options options) {
        // The key ignores mediaKey, so two Pictures with the same URL and method share a cache
        // entry even when their keys differ.
        return new LoadData<>(new ObjectKey(picture), new ImageDataFetcher(picture));
    }

    @Override
    public boolean handles(@NonNull Picture picture) {
        return true;
    }

    public static class ImageDataFetcher implements DataFetcher<InputStream> {
        private final Picture picture;
        private InputStream mInputStream;
        private volatile boolean mIsCanceled;
        private Exception mFetchError;

        public ImageDataFetcher(Picture picture) {
            this.picture = picture;
        }

        @Override
        public void loadData(@NonNull Priority priority,
                @NonNull final DataFetcher.DataCallback<? super InputStream> callback) {
            // Cancellation is checked only here, before the download; a cancel that arrives during
            // the download does not stop it.
            if (mIsCanceled) {
                return;
            }
            // Cleared so that an error from an earlier call is not reported for this one.
            mFetchError = null;
            mInputStream = fetchStream(picture);
            if (mInputStream == null) {
                // fetchStream returns null on a caught exception, which sets mFetchError, and also
                // when decryption yields null, which leaves it null and produces the generic
                // IOException.
                callback.onLoadFailed(mFetchError != null ? mFetchError
                        : new IOException("Failed to load picture"));
                return;
            }
            callback.onDataReady(mInputStream);
        }
        private InputStream fetchStream(Picture picture){
            InputStream inputStream = null;

            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                // An HTTP error status such as 404 surfaces from getInputStream as
                // FileNotFoundException, which is caught below.
                inputStream = ((HttpURLConnection) new URL(picture.getPicUrl()).openConnection()).getInputStream();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int readLength = -1;
                // The whole encrypted body is buffered because decryption takes a single byte
                // array.
                while ((readLength = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, readLength);
                }

                byte[] rawData = ZTELib.getInstence().deOperator(bos.toByteArray(), picture.getMediaKey());
                if(rawData == null) return null;
                int len = rawData.length;
                // 从末尾查找值为 1 的结束标记（最多一个块长），截掉标记及其后的字节
                int index = 0;
                // Scans back from the last byte, at most getBlockSize() steps, for a byte equal to
                // 1. Example with block size 16 and data ending 1, 0, 0: index stops at 2 and the
                // stream covers len - 3 bytes, dropping the marker and the two bytes after it.
                // With no 1 in the last 16 bytes, index reaches 16 and 17 bytes are dropped.
                while (index < AESUtils.getBlockSize() && rawData[len - index - 1] != (byte) 1) {
                    index++;
                }
                return new ByteArrayInputStream(rawData, 0, len - index - 1);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mFetchError = e;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mFetchError = e;
            } catch (IOException e) {
                e.printStackTrace();
                mFetchError = e;
            }finally {
                // The network stream can be closed here because the returned stream reads the
                // decrypted array.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
        @Override
        public void cleanup() {
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    Log.e("Glide", "Glide", e);
                } finally {
                    // Nulled so that a second cleanup call does nothing.
                    mInputStream = null;
                }
            }
        }

        @Override
        public void cancel() {
            mIsCanceled = true;
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }

    public static class Factory implements ModelLoaderFactory<Picture, InputStream> {
        @NonNull
        @Override
        public ModelLoader<Picture, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ImageLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
