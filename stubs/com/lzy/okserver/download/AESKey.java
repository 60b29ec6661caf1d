// Stand-in for the app's fork of OkServer (com.lzy.net:okserver, not served): the key a download task decrypts its
// file with, handed in as the task's extra1.
package com.lzy.okserver.download;

import java.io.Serializable;

public class AESKey implements Serializable {
    private final byte[] key;

    public AESKey(byte[] key) {
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
