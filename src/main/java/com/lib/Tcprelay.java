/*
 * Declares five native methods from the tcprelay library, which is loaded once with the class; the
 * class holds no Java state.
 */
package com.lib;

public class Tcprelay {

    static {
        System.loadLibrary("tcprelay");
    }

    public native int Start(String host, String port, boolean useSdl, String content);

    public native int Stop(int pid);

    public native int GetStatus(int[] status);

    public native int VoiceEncode(byte[] voicecontent, byte[] encoderContent);

    public native int VoiceDecode(byte[] encoderContent, byte[] allVoiceContent);
}
