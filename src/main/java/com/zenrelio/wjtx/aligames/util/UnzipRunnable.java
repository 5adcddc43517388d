/*
 * Extracts the zip at path + name into the path folder on the calling thread and publishes
 * progress through the shared TaskInfo. contentLen is set to the entry count before anything is
 * written, and completedLen rises by one per finished entry, so the two match only after the last
 * entry.
 */
package com.zenrelio.wjtx.aligames.util;

import android.util.Log;

import com.zenrelio.wjtx.aligames.net.TaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 把 path + name 解压到 path; contentLen 为条目数, completedLen 为已写完的条目数
 */
public class UnzipRunnable implements Runnable {
    private final TaskInfo info;

    public UnzipRunnable(TaskInfo info) {
        this.info = info;
    }

    @Override
    public void run() {
        File dir = new File(info.getPath());
        try (ZipFile zip = new ZipFile(new File(dir, info.getName()))) {
            info.setContentLen(zip.size());
            long done = 0;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parents are made for every file because an entry may come before its
                    // folder's own entry, or the folder may have no entry at all.
                    file.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = new FileOutputStream(file)) {
                        AssetsUtil.copy(in, out);
                    }
                }
                // Folder entries count too, matching zip.size(), which includes them.
                info.setCompletedLen(++done);
            }
        } catch (IOException e) {
            Log.e("UnzipRunnable", "unzip failed: " + info.getName(), e);
        }
    }
}
