package com.talletia.smarthome.nas.launcher;

/**
 * send message to rn
 */

public class BackRnMessage {


    /**
     * Carries no data; the type of the object is the whole message.
     */
    public BackRnMessage(){}
}
