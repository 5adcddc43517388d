/*
 * Reads JSON from the app's assets or from a file path, builds paths under the app's files
 * directory, and streams bytes; both JSON readers go through readString, which goes through copy.
 */
package com.zenrelio.wjtx.aligames.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsUtil {
    /**
     * 读取 assets 下的 json 文件, 不存在或无法解析时返回 null
     */
    public static JSONObject getJsonFromAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            // Read errors and parse errors both yield null, so callers test for null rather than
            // catch.
            return new JSONObject(readString(in));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * 读取磁盘上的 json 文件, 无法读取或解析时返回 null
     */
    public static JSONObject readJsonFromFile(Context context, String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new JSONObject(readString(in));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * 应用自己的文件目录下的 name 目录
     */
    public static String getDiskFileDir(Context context, String name) {
        // Only builds the path; the directory is not created here.
        return new File(context.getFilesDir(), name).getPath();
    }

    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The whole stream is held in memory and decoded as UTF-8 whatever its source encoding.
        return out.toString("UTF-8");
    }

    /**
     * Neither stream is closed or flushed here; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
