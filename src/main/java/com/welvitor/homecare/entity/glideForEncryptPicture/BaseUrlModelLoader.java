/*
 * Glide model loader for BaseUrl. Each load downloads the full URL through OkHttp, while the cache
 * key is the query-free base, so the same path with different parameters shares one disk cache
 * entry. The nested factory builds loaders bound to one OkHttp client, either passed in or a
 * lazily created shared one.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class BaseUrlModelLoader implements ModelLoader<BaseUrl, InputStream> {
    private final OkHttpClient client;

    public BaseUrlModelLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull BaseUrl baseUrl, int width, int height,
                                               @NonNull Options options) {
        String fullUrl = baseUrl.getFullUrl();
        GlideUrl glideUrl = new GlideUrl(fullUrl);
        // 将此模型对象映射为磁盘缓存 key
        ObjectKey diskCacheKey = new ObjectKey(baseUrl.getBaseUrl());
        return new LoadData<>(diskCacheKey, new OkHttpStreamFetcher(client, glideUrl));
    }

    @Override
    public boolean handles(@NonNull BaseUrl baseUrl) {
        // Never declines a BaseUrl, so this loader takes every model of that type it is asked
        // about.
        return true;
    }

    public static class Factory implements ModelLoaderFactory {

        /**
         * Client shared by every factory made with the no-argument constructor. It is created on
         * first use under a lock, with a second null check inside, so only one instance is built
         * even when threads race.
         */
        private static volatile OkHttpClient internalClient;
        private OkHttpClient client;

        public Factory() {
            this(getInternalClient());
        }

        private static OkHttpClient getInternalClient() {
            if (internalClient == null) {
                synchronized (OkHttpUrlLoader.Factory.class) {
                    if (internalClient == null) {
                        internalClient = new OkHttpClient();
                    }
                }
            }
            return internalClient;
        }

        public Factory(OkHttpClient client) {
            this.client = client;
        }

        @NonNull
        @Override
        public ModelLoader build(@NonNull MultiModelLoaderFactory factory) {
            return new BaseUrlModelLoader(client);
        }

        @Override
        public void teardown() {
        }
    }
}
