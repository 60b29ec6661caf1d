/*
 * Request listener that keeps one cache signature per URL in preferences. A successful load stores
 * the signature it was made with; a failed load stores a new time-based signature and retries once
 * on the main thread into the same view. reloadWithClearCatch is a heavier retry that wipes
 * Glide's disk and memory caches first. Only String models are acted on.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.util.concurrent.CountDownLatch;

public class GlideReLoadListener implements RequestListener<Drawable> {
    private final Context context; // 传递的 Context
    private final int placeholderPic;
    private final int errorPic;
    private final ImageView imageView;
    /**
     * Signature of the request this listener is attached to. It is saved on success so that later
     * loads of the URL hit the same cache entry.
     */
    private final String signature; // 当前签名

    public GlideReLoadListener(Context context, String signature, int placeholderPic, int errorPic, ImageView imageView) {
        this.context = context;
        this.signature = signature;
        this.placeholderPic = placeholderPic;
        this.errorPic = errorPic;
        this.imageView = imageView;
    }
    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean
            isFirstResource) {
        if(model instanceof String) {
            String url = (String) model;
            Log.e("Glide", "load fail: " + url, e);
            reloadUrl(url);
        }
        // Returning false lets Glide still apply the error drawable to the target.
        return false;
    }

    /**
     * 重新加载指定的 URL
     *
     * @param url 需要重新加载的图片 URL
     */
    public void reloadUrl(String url) {
        // 生成新的签名
        String newSignature = String.valueOf(System.currentTimeMillis());

        // 更新签名并保存
        GlideSignatureManager.saveSignature(context, url, newSignature);

        // 在主线程中重新加载
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // into(ImageView) must run on the main thread, so the retry is posted there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(context)
                        .load(url)
                        .signature(new ObjectKey(newSignature))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(
                                    @Nullable GlideException e,
                                    Object model,
                                    Target<Drawable> target,
                                    boolean isFirstResource
                            ) {
                                // 刷新失败
                                Log.d("Glide", "reloadUrl failed: " + url);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(
                                    Drawable resource,
                                    Object model,
                                    Target<Drawable> target,
                                    DataSource dataSource,
                                    boolean isFirstResource
                            ) {
                                // 刷新成功
                                Log.d("Glide", "reloadUrl success: " + url);
                                return false;
                            }
                        })
                        .skipMemoryCache(false) // 使用内存缓存
                        .placeholder(placeholderPic)
                        .error(errorPic)
                        .into(imageView);
            }
        });
    }

    public void reloadWithClearCatch(String url) {
        // 使用 CountDownLatch 确保清理缓存完成后再加载图片
        CountDownLatch latch = new CountDownLatch(1);

        // 在子线程中清理磁盘缓存
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
                latch.countDown(); // 磁盘缓存清理完成
            }
        }).start();

        // 在子线程等待缓存清理完成后，在主线程中加载图片
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await(); // 等待磁盘缓存清理完成
                    // 在主线程清理内存缓存并加载图片
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // clearMemory must run on the main thread, which is why it happens
                            // here and not beside the disk clear. This load has no signature or
                            // listener, so a failure here starts no further retry.
                            Glide.get(context).clearMemory();
                            Log.e("Glide", "clearCache", null);
                            Glide.with(context)
                                    .load(url)
                                    .placeholder(placeholderPic)
                                    .error(errorPic)
                                    .into(imageView);
                        }
                    });
                } catch (InterruptedException e) {
                    // When interrupted, the memory clear and the reload never happen, though the
                    // disk clear may still finish.
                    Log.e("Glide", "Interrupted while waiting for disk cache to clear", e);
                }
            }
        }).start();
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                                   boolean isFirstResource) {
        if(model instanceof String) {
            String url = (String) model;

            // 图片加载成功后，保存签名
            Log.d("Glide", "load success: " + url);
            // The signature is stored only after success, so the next loadImage call reuses the
            // key whose entry is now cached.
            GlideSignatureManager.saveSignature(context, url, signature);
        }
        return false;
    }
}
