// Stand-in for Fresco (com.facebook.drawee.backends.pipeline.Fresco): hands out controller builders for image views.
// Fresco's image pipeline is native code and does not run here.
package com.facebook.drawee.backends.pipeline;

public class Fresco {
  public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
    return new PipelineDraweeControllerBuilder();
  }
}
