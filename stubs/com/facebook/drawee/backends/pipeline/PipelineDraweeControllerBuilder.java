// Stand-in for Fresco (com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder).
package com.facebook.drawee.backends.pipeline;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

/**
 * An empty class, unlike Fresco's builder, which offers setUri, setImageRequest and build.
 */
public class PipelineDraweeControllerBuilder extends AbstractDraweeControllerBuilder {}
