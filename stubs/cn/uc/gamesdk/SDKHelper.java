// Stand-in for the game SDK, a sign-in and billing service not to be had here.
package cn.uc.gamesdk;

import android.app.Application;
import android.content.Context;

public class SDKHelper {
    /** True when this process is not the app's main process. */
    public static boolean isBackground(Context context) {
        return !context.getPackageName().equals(Application.getProcessName());
    }
}
