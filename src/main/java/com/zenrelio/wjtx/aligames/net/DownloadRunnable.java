/*
 * Streams the TaskInfo's url into path + name on the calling thread and publishes progress through
 * the same TaskInfo for a polling thread. contentLen comes from the response before any byte is
 * read, and completedLen reaches the byte count only after the output file is closed.
 */
package com.zenrelio.wjtx.aligames.net;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载 info 的 url 到 path + name; completedLen 随写入的字节增长, 文件写完才等于 contentLen
 */
public class DownloadRunnable implements Runnable {
    private final TaskInfo info;

    public DownloadRunnable(TaskInfo info) {
        this.info = info;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            long contentLen = conn.getContentLengthLong();
            info.setContentLen(contentLen);
            long done = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(info.getPath() + info.getName())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Held one below contentLen while the file is still open, so a poller
                    // comparing the two never sees completion early; e.g. with contentLen 100, a
                    // last read that brings done to 100 stores 99 until the close.
                    info.setCompletedLen(Math.min(done, contentLen - 1));
                }
            }
            // 文件关闭后才算下载完成
            info.setCompletedLen(done);
        } catch (Exception e) {
            Log.e("DownloadRunnable", "download failed: " + info.getUrl(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
