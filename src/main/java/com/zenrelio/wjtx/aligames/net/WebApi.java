/*
 * Fetches the version JSON at the version_url string resource, on a new thread for each call, and
 * hands the result to a Callback on the main looper. On success the Callback gets true, the parsed
 * data and a null errMsg; if the request, the read or the JSON parse fails, it gets false, null
 * data and the exception's text.
 */
package com.zenrelio.wjtx.aligames.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenrelio.wjtx.aligames.R;
import com.zenrelio.wjtx.aligames.util.AssetsUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 版本服务接口: 在子线程请求, 在主线程回调
 */
public class WebApi {
    public interface Callback {
        void onResult(boolean flag, JSONObject data, String errMsg);
    }

    private final String versionUrl;
    /**
     * Bound to the main looper whatever thread builds it, so the callback can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WebApi(Context context) {
        versionUrl = context.getString(R.string.version_url);
    }

    /**
     * 获取远程版本信息 {"version", "path"}
     */
    public void getVersionInfo(Callback callback) {
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject(get());
                handler.post(() -> callback.onResult(true, data, null));
            } catch (Exception e) {
                handler.post(() -> callback.onResult(false, null, String.valueOf(e)));
            }
        }).start();
    }

    private String get() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(versionUrl).openConnection();
        try (InputStream in = conn.getInputStream()) {
            // An HTTP error status makes getInputStream throw, which lands in the failure
            // callback.
            return AssetsUtil.readString(in);
        } finally {
            conn.disconnect();
        }
    }
}
