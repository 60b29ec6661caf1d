// Stand-in for OkGo's Progress (com.lzy.net:okgo, not served): the state of one download task.
package com.lzy.okgo.model;

import java.io.Serializable;

public class Progress implements Serializable {
    public static final int NONE = 0;
    public static final int LOADING = 2;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public String tag;
    public String url;
    public String folder;
    public String fileName;
    public String filePath;
    public long currentSize;
    public long totalSize = -1;
    public int status = NONE;
    public Serializable extra1;
    public Throwable exception;
}
