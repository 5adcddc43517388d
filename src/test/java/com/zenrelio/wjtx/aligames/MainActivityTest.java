/*
 * Robolectric tests of the game screen. Each test opens MainActivity from the intent the launcher
 * started, with no version server, and reaches its Egret runtime through the private nativeAndroid
 * field. It plays the game's side with callNative and runs the main looper so that posted work and
 * UCGameSdk events land. It then reads back what the runtime last sent the game. Phone.closeAll
 * destroys every tracked activity after each test.
 */
package com.zenrelio.wjtx.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.uc.gamesdk.UCGameSdk;

import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Phone {
    /**
     * Kept so tests can drive the lifecycle by hand after create.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private EgretNativeAndroid game;

    /** The game screen as the launcher opens it (no version server: straight to the game). */
    @Before
    public void openGame() throws Exception {
        // Only create runs here, so the activity is neither started nor resumed and the runtime
        // begins paused.
        controller = game(nextScreen(launch())).create();
        main = controller.get();
        game = runtime(main);
    }

    /** The game calls native, and the main looper runs what that posted. */
    private void call(String name, String message) {
        game.callNative(name, message);
        // Without idle, anything the bridge posted to the main looper, including UCGameSdk events,
        // would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameScreenShowsRuntimeUnderLoadingImageAndFollowsLifecycle() {
        assertTrue(game.isPaused());
        assertEquals(main.getIntent().getStringExtra("preloadPath"), game.config.preloadPath);
        assertEquals(main.getString(R.string.game_url), game.getGameUrl());
        FrameLayout root = game.getRootFrameLayout();
        assertSame(root, ((FrameLayout) main.findViewById(android.R.id.content)).getChildAt(0));
        // The loading image is the root's last child, drawn over the game.
        ImageView loading = (ImageView) root.getChildAt(root.getChildCount() - 1);
        assertNotNull(loading.getDrawable());

        controller.start().resume();
        assertFalse(game.isPaused());
        controller.pause();
        assertTrue(game.isPaused());
        // startGame on its own unpauses the runtime even while the activity is paused.
        main.startGame();
        assertFalse(game.isPaused());

        call("removeNativeLoading", "");
        // After removeNativeLoading the root has no children left at all.
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void withoutGlEs2TheGameDoesNotStart() {
        // A GL ES version below the 0x20000 that launch sets.
        glEs(0x10000);
        MainActivity plain = game(main.getIntent()).create().get();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertNull(runtime(plain).getRootFrameLayout());
    }

    @Test
    public void sendToNativeEchoesToTheGame() {
        call("sendToNative", "hello");
        // The echo is the message prefixed with "Get message: " and sent on sendToJS.
        assertEquals("Get message: hello", game.lastSent("sendToJS"));
    }

    @Test
    public void localStorageSetsReadsAndRemovesKeys() {
        // Messages use unquoted keys and values.
        call("setLocalStorage", "{key: a, val: 1}");
        call("setLocalStorage", "{key: b, val: 2}");
        call("getLocalStorage", "a");
        assertEquals("1", game.lastSent("getLocalStorage"));
        call("removeLocalStorage", "a");
        call("getLocalStorage", "a");
        // A removed key reads back as an empty string, not null.
        assertEquals("", game.lastSent("getLocalStorage"));
        call("getLocalStorage", "b");
        assertEquals("2", game.lastSent("getLocalStorage"));
        call("setLocalStorage", "not json");
        // Text that is not JSON gets an ERROR log under the MainActivity tag instead of an
        // exception out of callNative.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.type == Log.ERROR));
    }

    @Test
    public void vibrateShortForZeroOrBlankLongOtherwise() {
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        call("vibrate", "1");
        // "1" vibrates for 500 ms; a blank message falls back to the short 15 ms.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        call("vibrate", "");
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void showToastShowsTheText() {
        call("showToast", "hi there");
        assertEquals("hi there", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getUidLogsInOrCancels() throws Exception {
        // UCGameSdk's login posts event 4 with a random session id, and idle delivers it before
        // the uid is read.
        call("getUid", "");
        JSONObject uid = new JSONObject(game.lastSent("sendUidToJS"));
        assertFalse(uid.getString("openid").isEmpty());
        assertEquals(uid.getString("openid"), uid.getString("token"));

        // Event 5, login failed, has its argument forwarded unchanged on loginCancel.
        UCGameSdk.defaultSdk().post(5, "cancelled");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", game.lastSent("loginCancel"));
    }

    @Test
    public void payAnswersUnpaidUnlessPaid() throws Exception {
        String order = "{callbackInfo: c, amount: '6.00', notifyUrl: n, cpOrderId: o1, accountId: a, sign: s, signType: MD5}";
        // UCGameSdk answers with event 8 unless setNextPayPaid was called, and the game sees that
        // as errcode 1, user cancel.
        call("pay", order);
        assertEquals("{\"errcode\":1,\"errmsg\":\"user cancel\"}", game.lastSent("payResult"));
        // UCGameSdk clears the flag after one pay, so only the next order is paid.
        UCGameSdk.defaultSdk().setNextPayPaid(true);
        call("pay", order);
        assertEquals("{\"errcode\":0,\"errmsg\":\"\"}", game.lastSent("payResult"));
    }

    @Test
    public void reportRoleInfoSubmitsRoleDataUnderSdkNames() {
        call("reportRoleInfo", "{userRoleId: r1, userRoleName: Ann, userRoleLevel: 12, roleCreateTime: 1700000000,"
                + " serverId: s1, serverName: One}");
        // Level and create time must arrive as Long: Map.equals compares the boxed values by type,
        // so an Integer 12 would not equal 12L.
        assertEquals(Map.of("roleId", "r1", "roleName", "Ann", "roleLevel", 12L, "roleCTime", 1700000000L,
                "zoneId", "s1", "zoneName", "One"), UCGameSdk.defaultSdk().getRoleData());
    }

    @Test
    public void stateAndErrorAreLogged() {
        call("@onState", "{state: starting}");
        call("@onError", "load failed");
        String log = ShadowLog.getLogsForTag("MainActivity").toString();
        assertTrue(log.contains("starting") && log.contains("load failed"));
    }

    private void back(int button) {
        // Back opens UCGameSdk's exit dialog; its buttons post event 15 or 16, which idle then
        // delivers.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAsksToExitAndExitsOnlyOnConfirm() {
        back(DialogInterface.BUTTON_NEGATIVE);
        // Cancel, event 16, leaves the activity unfinished and the runtime not exited.
        assertFalse(main.isFinishing() || game.isExited());
        back(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing() && game.isExited());
    }

    @Test
    public void logoutTellsTheGameAndShowsLoginAgain() {
        // Event 13, logout ok: the game gets an empty loginOut and a new uid is sent, so login ran
        // again.
        UCGameSdk.defaultSdk().post(13, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", game.lastSent("loginOut"));
        assertNotNull(game.lastSent("sendUidToJS"));

        UCGameSdk.defaultSdk().post(14, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("logout failed", ShadowToast.getTextOfLatestToast());
    }
}
