// Stand-in for Fresco (com.facebook.drawee.controller.AbstractDraweeControllerBuilder): the builder of image
// controllers that ReactImageView takes. Fresco's pipeline is native code and does not run here.
package com.facebook.drawee.controller;

public abstract class AbstractDraweeControllerBuilder {}
