/*
 * Loads a URL into an ImageView using a signature read from preferences, or the current time when
 * none is stored. It attaches a GlideReLoadListener, which saves that signature on success and
 * retries with a fresh one on failure.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;

public class GlideImageLoader {

    public static void loadImage(Context context, String url, int placeHolder, int errorImage, ImageView imageView) {
        // 获取或生成唯一签名
        String signature = GlideSignatureManager.getSignature(context, url);
        if (signature == null) {
            // A time-based signature matches no earlier cache entry, so a URL with no stored
            // signature is fetched anew.
            signature = String.valueOf(System.currentTimeMillis());
        }

        RequestBuilder<Drawable> requestBuilder = Glide
                .with(context)
                .load(url)
                .signature(new ObjectKey(signature)) // 应用签名
                .listener(new GlideReLoadListener(context, signature, placeHolder, errorImage, imageView)); // 传入 context 和签名
        requestBuilder.skipMemoryCache(false);
        requestBuilder.placeholder(placeHolder)
                .error(errorImage)
                .into(imageView);
    }
}
