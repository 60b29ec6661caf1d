// Stand-in for React Native's image view (com.facebook.react.views.image.ReactImageView). The Fresco pipeline it
// draws through is native code; here it is a plain ImageView that the app's view managers fill (with Glide).
package com.facebook.react.views.image;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

public class ReactImageView extends ImageView {
  private final @Nullable Object mCallerContext;

  public ReactImageView(Context context, AbstractDraweeControllerBuilder draweeControllerBuilder,
      @Nullable GlobalImageLoadListener globalImageLoadListener, @Nullable Object callerContext) {
    super(context);
    mCallerContext = callerContext;
  }

  public @Nullable Object getCallerContext() {
    return mCallerContext;
  }
}
