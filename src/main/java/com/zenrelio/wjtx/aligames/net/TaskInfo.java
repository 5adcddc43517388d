/*
 * Progress record shared between a download or unzip runnable and another thread that polls it;
 * the runnable writes contentLen first and then raises completedLen.
 */
package com.zenrelio.wjtx.aligames.net;

/**
 * 下载或解压任务的信息: type 0 下载, 1 解压; 文件为 path + name
 */
public class TaskInfo {
    /**
     * Volatile so writes from the worker thread are seen by a polling thread without locks; type
     * starts at 0 because the constructor leaves it unset.
     */
    private volatile int type;
    private volatile long contentLen;
    private volatile long completedLen;
    private final String name;
    private final String path;
    private final String url;

    /**
     * path is joined to name by plain string concatenation for the download, so there it needs a
     * trailing separator.
     */
    public TaskInfo(String name, String path, String url) {
        this.name = name;
        this.path = path;
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getContentLen() {
        return contentLen;
    }

    public void setContentLen(long contentLen) {
        this.contentLen = contentLen;
    }

    public long getCompletedLen() {
        return completedLen;
    }

    public void setCompletedLen(long completedLen) {
        this.completedLen = completedLen;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }
}
