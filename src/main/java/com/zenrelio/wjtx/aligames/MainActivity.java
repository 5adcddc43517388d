/*
 * Hosts the Egret native runtime that runs the game page from the game_url resource, with the
 * shared preload path as its resource directory. JavaScript calls native code through named
 * external interfaces for storage, vibration, toasts, login, payment and role reports. Results
 * come back asynchronously through callExternalInterface, from these handlers or from the UC SDK
 * event receiver: sendUidToJS, payResult, loginCancel, loginOut and getLocalStorage. After
 * initialisation the runtime is paused and covered by a loading image until the script calls
 * removeNativeLoading. The back key is routed to the SDK exit dialog, and its confirm event ends
 * the runtime and the activity.
 */
package com.zenrelio.wjtx.aligames;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.zenrelio.wjtx.aligames.util.AssetsUtil;
import com.zenrelio.wjtx.aligames.util.StorageUtil;
import com.zenrelio.wjtx.aligames.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private final String TAG = MainActivity.class.getSimpleName();
    private ImageView launchScreenImageView = null;
    private FrameLayout rootLayout = null;

    private EgretNativeAndroid nativeAndroid;

    private Vibrator vibrator;


    private void onSendToNative(String message) {
        Log.d(TAG, "Get message: " + message);
        // Echoes the message back to the script through sendToJS, prefixed with the same text that
        // is logged.
        nativeAndroid.callExternalInterface("sendToJS", "Get message: " + message);
    }

    private void onRemoveNativeLoading(String message) {
        Log.d(TAG, "removeNativeLoading: " + message);
        this.hideLoadingView();
    }

    /**
     * 启动 UC 支付
     */
    private void pay(String data){
        Log.i(TAG, "client pay: " + data);

        try {
            // All seven fields are read as strings. If any is missing, getString throws, so
            // nothing is sent to the SDK and the script gets no payResult.
            JSONObject object = new JSONObject(data);

            Map<String, Object> payInfo = new HashMap<>();
            payInfo.put("callbackInfo", object.getString("callbackInfo"));
            payInfo.put("amount", object.getString("amount"));
            payInfo.put("notifyUrl", object.getString("notifyUrl"));
            payInfo.put("cpOrderId", object.getString("cpOrderId"));
            payInfo.put("accountId",object.getString("accountId"));
            payInfo.put("sign", object.getString("sign"));
            payInfo.put("signType", object.getString("signType"));
            this.ucSdkPay(payInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the script's field names onto the SDK's role keys. The level is read as an int and
     * widened to long, while the creation time is read directly as a long.
     */
    private void reportRoleInfo(String data){
        Log.i(TAG, "Get reportRoleInfo: " + data);
        try {
            JSONObject object = new JSONObject(data);
            SDKParams roleInfo = new SDKParams();

            // 角色ID
            roleInfo.put("roleId",object.getString("userRoleId"));
            // 角色名称
            roleInfo.put("roleName",object.getString("userRoleName"));
            // 角色等级
            roleInfo.put("roleLevel",(long)object.getInt("userRoleLevel"));
            // 角色创建时间
            roleInfo.put("roleCTime",object.getLong("roleCreateTime"));
            // 区服ID
            roleInfo.put("zoneId",object.getString("serverId"));
            // 区服名称
            roleInfo.put("zoneName",object.getString("serverName"));
            // 执行角色数据上报
            UCGameSdk.defaultSdk().submitRoleData(this,roleInfo);
        } catch (AliNotInitException | AliLackActivityException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleStateEvent(String state) {
        // Only states other than "running" are logged; nothing else reacts to them.
        if (!state.equals("running")) {
            Log.i(TAG, state);
        }
    }

    /**
     * UC 固有的监听监听器
     */
    SDKEventReceiver receiver = new SDKEventReceiver() {
        // Logging out tells the script through loginOut and then opens login again at once.
        @Subscribe(event = 13)
        private void onLogoutSucc() {
            MainActivity.this.nativeAndroid.callExternalInterface("loginOut", "");

            // 调用登录接口即弹出登录悬浮球,根据需求选择是否调用登录接口
            MainActivity.this.ucSdkLogin();
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Toast.makeText(MainActivity.this, "logout failed", Toast.LENGTH_SHORT).show();
        }


        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            Log.i(TAG, "UC onLoaginSucc: " + sid);
            JSONObject d = new JSONObject();
            try {
                // The same session id is sent as both openid and token in the JSON passed to
                // sendUidToJS.
                d.put("openid", sid);
                d.put("token", sid);
                MainActivity.this.nativeAndroid.callExternalInterface("sendUidToJS", d.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                MainActivity.this.nativeAndroid.callExternalInterface("loginCancel", "");
            }
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            // The order details are only logged, and only when present. The script always receives
            // errcode 0 with an empty errmsg, whether or not orderInfo is null.
            if (orderInfo != null) {
                String msg = orderInfo.getOrderAmount()
                        + "," + orderInfo.getOrderId()
                        + "," + orderInfo.getPayWay();
                Log.i(TAG, "下单成功: " + msg + "\n");
            }
            JSONObject d = new JSONObject();
            try {
                d.put("errcode", 0);
                d.put("errmsg", "");
                MainActivity.this.nativeAndroid.callExternalInterface("payResult", d.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "pay succ");
        }

        @Subscribe(event = 15)
        private void onExit(String msg) {
            // 用户点在退出的对话框中选择"确定"按钮
            MainActivity.this.nativeAndroid.exitGame();
            // The runtime is told to exit before the activity finishes.
            MainActivity.this.finish();
        }

        @Subscribe(event = 16)
        private void onExitCanceled(String state) {
            // 用户点在退出的对话框中选择"取消"按钮
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            // Login failure forwards the SDK's message, whereas a JSON error in onLoginSucc sends
            // loginCancel with an empty string.
            MainActivity.this.nativeAndroid.callExternalInterface("loginCancel", msg);
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            Log.i(TAG, "pay cancel");
            JSONObject d = new JSONObject();
            try {
                d.put("errcode", 1);
                d.put("errmsg", "user cancel");
                MainActivity.this.nativeAndroid.callExternalInterface("payResult", d.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    private void hideLoadingView() {
        // Runs on the removeNativeLoading call and undoes showLoadingView, clearing the field once
        // the image is removed.
        rootLayout.removeView(launchScreenImageView);
        Drawable toClean = launchScreenImageView.getDrawable();
        launchScreenImageView.setImageDrawable(null);
        toClean.setCallback(null);// This removes a reference to this activity kept by this drawable, fixing a memory leak.
        launchScreenImageView = null;
    }

    /**
     * localstorage的设置
     */
    private void setLocalStorage(String data){
        Log.d(TAG, "setLocalStorage: " + data);
        try {
            // The script must send {"key": ..., "val": ...}. A missing field is logged and nothing
            // is stored.
            JSONObject jsonObject = new JSONObject(data);
            String key = jsonObject.getString("key");
            String val = jsonObject.getString("val");
            StorageUtil.writeString(this.getPreferences(Context.MODE_PRIVATE), key, val);
        } catch (JSONException e) {
            Log.e(TAG, " onState message failed to analyze");
        }
    }

    /**
     * 返回localstorage的值
     */
    private void getLocalStorage(String data){
        Log.d(TAG, "getLocalStorage: " + data);
        // Unlike setLocalStorage, the whole argument is the key, not JSON. The value is returned
        // asynchronously under the same interface name, getLocalStorage.
        String val = StorageUtil.readString(this.getPreferences(Context.MODE_PRIVATE), data);
        nativeAndroid.callExternalInterface("getLocalStorage", val);
    }

    /**
     * 删除key
     */
    private void removeLocalStorage(String data){
        Log.d(TAG, "removeLocalStorage: " + data);
        // Like getLocalStorage, the argument is the raw key string.
        StorageUtil.removeString(this.getPreferences(Context.MODE_PRIVATE), data);
    }

    /**
     * JS 接口传入震动类型, 0 为短震动, 其他为长震动
     */
    private void vibrate(String data) {
        Log.d(TAG, "vibrate: " + data);
        // Blank input counts as "0", the short vibration. Input that is not an integer after
        // trimming makes Integer.parseInt throw, since nothing catches it here.
        data = StringUtil.isBlank(data) ? "0" : data;
        int type = Integer.parseInt(data.trim());
        // Type 0 gives 15 ms and any other integer gives 500 ms; for example "2" vibrates for 500
        // ms.
        long t = (type == 0) ? 15l : 500l;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(t, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(t);
        }
    }

    private void showToast(String data){
        Log.d(TAG, "showToast: " + data);
        Toast.makeText(this, data, Toast.LENGTH_LONG).show();
    }

    private void getUid(String data){
        // The argument is ignored. The uid reaches the script later through sendUidToJS, or
        // loginCancel if login fails.
        this.ucSdkLogin();
    }

    /**
     * 设置全部的暴露接口
     */
    private void setExternalInterfaces() {
        // Each name is what the game script calls. Registration happens before initialize, so the
        // interfaces exist before the page runs.
        nativeAndroid.setExternalInterface("sendToNative", (message) -> onSendToNative(message));
        nativeAndroid.setExternalInterface("removeNativeLoading", (message) -> onRemoveNativeLoading(message));
        nativeAndroid.setExternalInterface("setLocalStorage",(data)->setLocalStorage(data));
        nativeAndroid.setExternalInterface("getLocalStorage",(data)-> getLocalStorage(data));
        nativeAndroid.setExternalInterface("removeLocalStorage",(data)->removeLocalStorage(data));
        nativeAndroid.setExternalInterface("vibrate",(data)-> vibrate(data));
        nativeAndroid.setExternalInterface("showToast",(data)-> showToast(data));
        nativeAndroid.setExternalInterface("getUid",(data)-> getUid(data));

        // state
        nativeAndroid.setExternalInterface("@onState", (message) -> onState(message));
        nativeAndroid.setExternalInterface("@onError", (message) -> onError(message));

        // order
        nativeAndroid.setExternalInterface("pay", (message) -> pay(message));
        nativeAndroid.setExternalInterface("reportRoleInfo", (roleInfo) -> reportRoleInfo(roleInfo));
    }

    private void showLoadingView() {
        launchScreenImageView = new ImageView(this);
        launchScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Resources res = getResources();
        // The image fills the root layout and is center-cropped over the paused runtime until
        // hideLoadingView removes it.
        Drawable drawable = res.getDrawable(R.drawable.m_loading);
        launchScreenImageView.setImageDrawable(drawable);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(launchScreenImageView, layout);
    }

    /**
     * 本地化状态处理事件
     */
    private void onState(String message) {
        Log.e(TAG, "Get @onState: " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            String state = jsonObject.getString("state");
            this.handleStateEvent(state);
        } catch (JSONException e) {
            Log.e(TAG, " onState message failed to analyze");
        }
    }

    /**
     * UC SDK 登录接口
     */
    private void ucSdkLogin() {
        // Passing null as the second argument calls login without extra parameters; the outcome
        // arrives later as a login success or failure event on the receiver.
        try {
            // 登录悬浮球展现,需要注册观察者到SDK,检测登录状态
            UCGameSdk.defaultSdk().login(MainActivity.this, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * UC SDK 支付接口
     */
    private void ucSdkPay(Map<String, Object> payInfo) {
        try {
            SDKParams sdkParams = new SDKParams();
            // Copies every entry from the map built in pay into the SDK parameter object.
            sdkParams.putAll(payInfo);
            // 执行支付请求
            UCGameSdk.defaultSdk().pay(this, sdkParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onError(String message) {
        Log.e(TAG, "Get @onError: " + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Derives the preload root from the preload_path resource, the same way LaunchActivity
        // does, instead of reading the Intent extra.
        String preloadPath = AssetsUtil.getDiskFileDir(this, getString(R.string.preload_path));

        // 初始化
        nativeAndroid = new EgretNativeAndroid(this);
        // If either early return runs, the method ends before the layout, loading image, vibrator
        // and SDK receiver are set up.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /*设置各种游戏的配置选项(非必须)*/
        EgretNativeAndroid.EgretNativeConfig config = nativeAndroid.config;
        // A loadingTimeout of 0 and clearCache false are passed as they stand; preloadPath points
        // the runtime at resources LaunchActivity may have downloaded.
        config.showFPS = false;
        config.fpsLogTime = 30;
        config.disableNativeRender = false;
        config.clearCache = false;
        config.loadingTimeout = 0;
        config.immersiveMode = true;
        config.useCutout = true;
        config.preloadPath = preloadPath;

        // 设置暴露api 给游戏
        this.setExternalInterfaces();

        if (!nativeAndroid.initialize(this.getString(R.string.game_url))) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        setContentView(nativeAndroid.getRootFrameLayout());
        rootLayout = nativeAndroid.getRootFrameLayout();
        // The runtime stays paused behind the loading image until onResume or startGame resumes
        // it.
        nativeAndroid.pause();
        this.showLoadingView();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The receiver is registered last, so SDK events only reach this activity once the runtime
        // exists to forward them.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);

    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver before clearing the field, so the SDK no longer holds this
        // activity's listener.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        receiver = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // UC SDK 需要监听 KEYCODE_BACK 来检测用户退出动作，之后执行退出逻辑
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key always opens the SDK exit flow. The actual exit happens in onExit, and
            // cancelling does nothing.
            try {
                UCGameSdk.defaultSdk().exit(this, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Back is consumed even if the exit call throws, so the default back behaviour never
            // runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing and resuming the runtime follow the activity lifecycle, so the game stops while
        // the activity is hidden.
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    public void startGame() {
        // Public way to resume the runtime, the same call that onResume makes.
        nativeAndroid.resume();
    }
}
