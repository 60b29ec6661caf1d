/*
 * App-wide Glide setup. applyOptions sets a 200 MB disk cache, a memory cache and bitmap pool
 * sized from the heap, and named thread pools. registerComponents adds the Picture loader for
 * encrypted images and the BaseUrl loader, and routes GlideUrl loads through OkHttp. The BaseUrl
 * and GlideUrl loaders share one OkHttp client.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.tencent.mars.xlog.Log;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@GlideModule
public class MyGlideModule extends AppGlideModule {
    private String TAG="MyGlideModule";
    private String DEFAULT_SOURCE_EXECUTOR_NAME = "zte-source";
    /**
     * Idle timeout passed to setThreadTimeoutMillis, so pool threads may end after 30 ms without
     * work.
     */
    private Long DEFAULT_TIME_OUT = 30L;
    private String DEFAULT_DISK_CACHE_EXECUTOR_NAME = "disk-cache";
    private String DEFAULT_ANIMATION_EXECUTOR_NAME = "animation";
    private int DEFAULT_DISK_CACHE_EXECUTOR_THREADS = 1;

    //禁用 AndroidManifest 中的 GlideModule 解析
    @Override
    public boolean isManifestParsingEnabled() {
        // With manifest parsing off, only annotated modules such as this one configure Glide.
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        /*
            配置磁盘缓存大小：200MB
         */
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "glide", 1024 * 1024 * 200));
        //设置内存缓存大小
        int memoryCacheSizeBytes = (int) Runtime.getRuntime().maxMemory() / 8; // 8表示为1/8的最⼤内存。

        builder.setMemoryCache(new LruResourceCache(memoryCacheSizeBytes));
        builder.setBitmapPool(new LruBitmapPool(memoryCacheSizeBytes));

        //设置线程池
        int bestThreadCount = GlideExecutor.calculateBestThreadCount();
        Log.d(TAG, "applyOptions bestThreadCount=" + bestThreadCount);
        // Source threads do network fetches and decoding; calculateBestThreadCount derives the
        // count from the CPU cores.
        builder.setSourceExecutor(GlideExecutor.newSourceBuilder()
                .setThreadCount(bestThreadCount)
                .setName(DEFAULT_SOURCE_EXECUTOR_NAME)
                .setThreadTimeoutMillis(DEFAULT_TIME_OUT)
                .build());

        // 磁盘缓存线程池
        builder.setDiskCacheExecutor(GlideExecutor.newDiskCacheBuilder()
                .setThreadCount(DEFAULT_DISK_CACHE_EXECUTOR_THREADS)
                .setName(DEFAULT_DISK_CACHE_EXECUTOR_NAME)
                .setThreadTimeoutMillis(DEFAULT_TIME_OUT)
                .build());

        builder.setAnimationExecutor(GlideExecutor.newAnimationBuilder()
                .setThreadTimeoutMillis(DEFAULT_TIME_OUT)
                .setName(DEFAULT_ANIMATION_EXECUTOR_NAME)
                .setThreadCount(bestThreadCount)
                .build());
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        //将 Picture 模型与 ImageLoader 关联
        registry.prepend(Picture.class, InputStream.class, new ImageLoader.Factory());
        OkHttpClient okHttpClient = new OkHttpClient();
        // 注册带参数的URL加载器
        registry.append(
                BaseUrl.class,
                InputStream.class,
                new BaseUrlModelLoader.Factory(okHttpClient)
        );
        // 替换默认的加载器
        registry.replace(
                GlideUrl.class,
                InputStream.class,
                new OkHttpUrlLoader.Factory(okHttpClient)
        );
    }

}
