/*
 * Stand-in for ARouter's HandlerException (ARouter's runtime is an AAR that is not served).
 */
package com.alibaba.android.arouter.exception;

public class HandlerException extends RuntimeException {
    public HandlerException(String detailMessage) {
        super(detailMessage);
    }
}
