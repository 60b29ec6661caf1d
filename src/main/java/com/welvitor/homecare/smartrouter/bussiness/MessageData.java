package com.welvitor.homecare.smartrouter.bussiness;

import android.os.Handler;

/**
 * What a router search is asked for: how many broadcasts, and the handler and message type that
 * get the result.
 */
public class MessageData {

    public Handler handler;
    public int tryTimes = 3;
    public int type;

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public int getTryTimes() {
        return tryTimes;
    }

    public void setTryTimes(int tryTimes) {
        this.tryTimes = tryTimes;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
