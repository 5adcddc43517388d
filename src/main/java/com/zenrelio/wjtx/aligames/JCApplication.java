package com.zenrelio.wjtx.aligames;

import android.app.Application;
import android.util.Log;

import cn.uc.gamesdk.SDKHelper;

public class JCApplication extends Application {
    @Override
    public void onCreate() {
        Log.i("JCApplication", "JCApplication onCreate");
        // UC SDK 检测非主进程, 如检测到则不进行 Application 的 oncreate 行为
        if (!SDKHelper.isBackground(this)) {
            super.onCreate();
        }
    }
}
