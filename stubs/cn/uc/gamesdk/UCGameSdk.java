// Stand-in for the game SDK, a sign-in and billing service not to be had here.
// Billing answers unpaid unless a test's own call says otherwise; a test sends logout (13, 14) itself with post.
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Events: 1 init ok, 2 init failed, 4 login ok (sid), 5 login failed, 7 order ok, 8 pay left unpaid,
 * 13 logout ok, 14 logout failed, 15 exit confirmed, 16 exit cancelled.
 */
public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static final UCGameSdk SDK = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private boolean nextPayPaid;
    private SDKParams roleData;

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Event 1 when gameParams holds a ParamInfo with a game id, else event 2. */
    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        checkActivity(activity);
        Object game = params.get("gameParams");
        initialized = game instanceof ParamInfo && ((ParamInfo) game).getGameId() > 0;
        if (initialized) {
            post(1, null);
        } else {
            post(2, "gameParams without a game id");
        }
    }

    /** Event 4 with a new session id. */
    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        post(4, UUID.randomUUID().toString());
    }

    /** Event 8 (left unpaid), or 7 when a test made the next order paid. */
    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        OrderInfo order = new OrderInfo(String.valueOf(params.get("cpOrderId")), String.valueOf(params.get("amount")));
        post(nextPayPaid ? 7 : 8, order);
        nextPayPaid = false;
    }

    /** For a test's own call only: billing answers the next order paid. */
    public void setNextPayPaid(boolean paid) {
        nextPayPaid = paid;
    }

    public void submitRoleData(Activity activity, SDKParams roleData)
            throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        Log.i(TAG, "submitRoleData: " + roleData);
        this.roleData = roleData;
    }

    /** The role data last submitted. */
    public SDKParams getRoleData() {
        return roleData;
    }

    /** The exit dialog: its positive button sends event 15, its negative one event 16. */
    public void exit(Activity activity, SDKParams params) throws AliLackActivityException {
        checkActivity(activity);
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", (dialog, which) -> post(15, "exit"))
                .setNegativeButton("Cancel", (dialog, which) -> post(16, "cancel"))
                .show();
    }

    /** Hands the event to the @Subscribe methods of every registered receiver, posted to the main thread. */
    public void post(int event, Object arg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SDKEventReceiver receiver : receivers) {
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe != null && subscribe.event() == event) {
                        method.setAccessible(true);
                        try {
                            method.invoke(receiver, method.getParameterCount() == 0 ? new Object[0] : new Object[]{arg});
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        });
    }

    private static void checkActivity(Activity activity) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
    }

    private void checkReady(Activity activity) throws AliLackActivityException, AliNotInitException {
        checkActivity(activity);
        if (!initialized) {
            throw new AliNotInitException("SDK not initialized");
        }
    }
}
