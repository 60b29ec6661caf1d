/*
 * Reports drag, collapse and sink flags and toggles the spring behaviour of an implementing view.
 */
package com.talletia.mifavor.widget;

public interface ISpringView {
    boolean getIsBeingDragged();

    boolean getUseSpring();

    boolean isCollapsed();

    boolean isDisableSink();

    boolean isSupportSink();

    void setUseSpring(boolean useSpring);
}
