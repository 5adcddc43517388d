// Stand-in for the game runtime (an engine and renderer that is not to be had here), written from MainActivity's
// calls. It renders nothing: it keeps the interfaces that native sets, lets the game's side call them by name
// (callNative), and records and logs what native sends to the game (lastSent).
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";

    public interface ExternalInterface {
        void callback(String message);
    }

    public static class EgretNativeConfig {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public int loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }

    public final EgretNativeConfig config = new EgretNativeConfig();

    private final Context context;
    private final Map<String, ExternalInterface> interfaces = new HashMap<>();
    private final Map<String, String> sent = new HashMap<>();
    private FrameLayout rootLayout;
    private String gameUrl;
    private boolean paused;
    private boolean exited;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    /** Whether the device offers OpenGL ES 2.0 or newer. */
    public boolean checkGlEsVersion() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public void setExternalInterface(String name, ExternalInterface callback) {
        interfaces.put(name, callback);
    }

    /** Native sends a message to the game. */
    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "game got " + name + ": " + message);
        sent.put(name, message);
    }

    /** Builds the root layout of the game at url; false when there is no game url. */
    public boolean initialize(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        gameUrl = url;
        rootLayout = new FrameLayout(context);
        Log.i(TAG, "initialize " + url + ", preloadPath " + config.preloadPath);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void exitGame() {
        Log.i(TAG, "exitGame");
        exited = true;
    }

    // The game's side

    /** The game calls the interface that native set under this name. */
    public void callNative(String name, String message) {
        Log.i(TAG, "game calls " + name + ": " + message);
        interfaces.get(name).callback(message);
    }

    /** What native last sent to the game under this name, or null. */
    public String lastSent(String name) {
        return sent.get(name);
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isExited() {
        return exited;
    }
}
