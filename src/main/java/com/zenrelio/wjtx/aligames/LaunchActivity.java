/*
 * Shows a progress screen, initialises the UC game SDK and, once that SDK reports success through
 * the event receiver, decides whether fresh game resources must be fetched before opening
 * MainActivity. compareVersions reads three versions: the one bundled in assets, the one in the
 * local preload directory and the one from the remote version call. When an update is needed, a
 * zip is downloaded into a preload directory derived from the game URL and then unzipped. A
 * Handler polls the shared TaskInfo every 200 ms to drive the progress bar and chain download,
 * unzip and startMain. onCreate must set gameUrl, preloadPath and webApi before the SDK callback
 * triggers compareVersions.
 */
package com.zenrelio.wjtx.aligames;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.zenrelio.wjtx.aligames.net.DownloadRunnable;
import com.zenrelio.wjtx.aligames.net.TaskInfo;
import com.zenrelio.wjtx.aligames.net.WebApi;
import com.zenrelio.wjtx.aligames.util.AssetsUtil;
import com.zenrelio.wjtx.aligames.util.StringUtil;
import com.zenrelio.wjtx.aligames.util.UnzipRunnable;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity {
    private final String TAG = LaunchActivity.class.getSimpleName();
    private static final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ProgressBar progressBar = null;
    private TextView progressLabel = null;

    /**
     * Version "0" means "not found"; equals checks against it mark a missing bundled or preloaded
     * version.
     */
    private final String ZERO_VERSION = "0";

    /** 下载或解压的任务信息 */
    private TaskInfo info;
    private DownloadRunnable runnable;
    private UnzipRunnable unzipRunnable;

    private String versionStr;
    private String downloadStr;
    private String unzipStr;

    private String preloadPath;
    private String gameUrl;
    private WebApi webApi;

    /**
     * onCreate replaces this default with the local_version string resource. getLocalVersionInfo
     * later overwrites it only if a version.json exists in the preload directory.
     */
    private String localVersion = ZERO_VERSION;
    private String baseVersion = ZERO_VERSION;
    private String remoteVersion = ZERO_VERSION;

    private String zipUrl;

    /**
     * Passing 0, 0 removes the exit animation, matching the flag startMain puts on its Intent.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }


    /**
     * 处理进度信息
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The next poll is scheduled before anything else, so polling repeats every 200 ms
            // until progress reaches 100 and the queue is cleared.
            handler.sendEmptyMessageDelayed(1, 200);
            // Progress is a percentage of the shared TaskInfo lengths; for example 512 of 1024
            // gives 50. While contentLen is still 0 after unzip resets it, 0/0f is NaN, which
            // casts to 0.
            int p = (int) ((info.getCompletedLen() / (float) info.getContentLen()) * 100);
            updateProgress(p);

            if (p >= 100) {
                // Drops the poll just scheduled above so this step's completion is handled only
                // once.
                handler.removeCallbacksAndMessages(null);
                // Type 0 marks the download stage and type 1 the unzip stage. The same callback
                // serves both, so finishing the download chains into unzipping, and finishing the
                // unzip opens the game.
                if (info.getType() == 0) {
                    // Download task is Done!!!
                    File zipFile = new File(info.getPath() + info.getName());
                    unzip(zipFile);
                } else {
                    changeLoadTxt("更新完成, 正在进入游戏");
                    startMain();
                }
            }
            return true;
        }
    };

    private Handler handler = new Handler(callback);

    /**
     * 调用 version 接口获取远程资源信息，主要是下载 Url
     */
    private void handleRemoteVersion(boolean flag, JSONObject data, String errMsg) {
        // An update is needed only when the remote version is above the newer of the bundled and
        // preloaded versions. For example, bundled 1.0.2 and local 1.0.1 make the remote version
        // compare against 1.0.2, so remote 1.0.3 updates. If the call fails or a JSON key is
        // missing, updated stays false and the game starts with what it has.
        boolean updated = false;
        if (flag) {
            try {
                remoteVersion = data.getString("version");
                zipUrl = data.getString("path");

                Log.i(TAG, "base version: "       + baseVersion);
                Log.i(TAG, "local version: "      + localVersion);
                Log.i(TAG, "remote version: "     + remoteVersion);
                Log.i(TAG, "remote resource: "    + zipUrl);
                // 是否需要预加载，即下载 zipUrl 资源包。
                if(StringUtil.compareAppVersion(baseVersion, localVersion) >= 0){
                    if(StringUtil.compareAppVersion(remoteVersion, baseVersion) > 0){
                        updated = true;
                    }
                }else{
                    if(StringUtil.compareAppVersion(remoteVersion, localVersion) > 0){
                        updated = true;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (updated) {
            if (StringUtil.isBlank(zipUrl)) {
                // Url 获取失败，非法
                Log.e(TAG, "远程版本高于代码包版本和预加载版本, 需要更新, 但未获取到远程资源地址");
                this.startMain();
            } else {
                Log.i(TAG, "远程版本高于代码包版本和预加载版本, 需要更新");
                // Fills the bar to show the check is done; downloadGameRes immediately resets it
                // to 0 for the download.
                updateProgress(100);
                preloadGame();
            }

        } else {
            this.startMain();
        }
    }

    /**
     * 改变进度显示文字样式
     */
    private void changeLoadTxt(String txt) {
        progressLabel.setText(txt);
    }

    /**
     * Any returning activity result retries SDK initialisation, whatever the request or result
     * codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.ucNetworkAndInitUCGameSDK();
    }

    /**
     * 对比版本，决定是加载预加载资源还是下载资源
     */
    private void compareVersions() {
        //版本检查
        this.changeLoadTxt(this.versionStr);
        this.updateProgress(10);

        // 获取原包的版本信息
        this.getBaseVersionInfo();
        this.updateProgress(30);

        // 获取本地预加载资源信息
        this.getLocalVersionInfo();

        // A missing bundled version is only logged; the check continues with "0" as the bundled
        // version.
        if(this.baseVersion.equals(this.ZERO_VERSION)){
            // 原包 version.json 未打入

            Log.e(TAG, "未获取到包体的版本号, 可能assets/game/下不包含version.json, 请重新打包!!!!");
        }

        if(this.localVersion.equals(this.ZERO_VERSION)){
            Log.i(TAG, "未获取到预加载目录的版本号");
        }else if(StringUtil.compareAppVersion(baseVersion, localVersion) > 0){
            // 包体资源包版本大于预加载版本
            Log.i(TAG, "baseVersion: "+ baseVersion +" 高于 localVersion: " + localVersion + ", 需清空本地预加载目录");
            // When the bundled resources are newer than the preloaded ones, the preload directory
            // is wiped and the local version reset. handleRemoteVersion then compares the remote
            // version against the bundled one only.
            this.emptyPreload();
            this.localVersion = ZERO_VERSION;
        }

        this.updateProgress(60);
        this.getRemoteVersionInfo();
    }

    /**
     * 递归删除某个目录，有目录删除目录，有文件删除文件
     */
    private void deletePreloadFile(File file) {
        // Children are deleted before their directory because File.delete does not remove a
        // directory that still has entries.
        if (file.isDirectory()) {
            File[] subfiles = file.listFiles();
            for (File f : subfiles) {
                this.deletePreloadFile(f);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 下载远程资源
     */
    private void downloadGameRes(String url, String path) {
        this.updateProgress(0);
        this.changeLoadTxt(this.downloadStr);

        // The zip is always saved as game.zip in the target directory. The callback rebuilds that
        // path from getPath() + getName(), so the path must end with a slash, as the
        // getFileDirByUrl result does.
        this.info = new TaskInfo("game.zip", path, url);
        info.setType(0);
        this.runnable = new DownloadRunnable(info);
        new Thread(this.runnable).start();
        handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * 清空本地预加载目录
     */
    private void emptyPreload() {
        File preload = new File(this.preloadPath);
        // Only the directory's contents are deleted, so the preload root itself stays in place.
        if (preload.exists() && preload.isDirectory()) {
            // delete all subfiles
            File[] subfiles = preload.listFiles();
            for (File f : subfiles) {
                this.deletePreloadFile(f);
            }
        }
    }

    /**
     * 若包体内assets/game/version.json存在，则获取版本信息
     */
    private void getBaseVersionInfo() {
        String baseVersionUrl = "game/version.json";
        JSONObject baseData = AssetsUtil.getJsonFromAssets(this, baseVersionUrl);
        if (baseData != null) {
            try {
                baseVersion = baseData.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据远程Url生成预加载目录
     */
    private static String getFileDirByUrl(String gUrl) {
        return gUrl.substring(0, gUrl.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
    }

    /**
     * 若远程预加载目录下存在version.json，则获取版本信息
     */
    private void getLocalVersionInfo() {
        // Swapping index.html for version.json puts the lookup in the same directory that
        // preloadGame unzips into for this game URL.
        String localVersionUrl = this.gameUrl.replace("index.html", "version.json");
        String path = this.preloadPath + "/" + getFileDirByUrl(localVersionUrl) + "version.json";
        File file = new File(path);
        if (file.exists()) {
            JSONObject localData = AssetsUtil.readJsonFromFile(this, path);
            try {
                localVersion = localData.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取远程版本信息
     */
    private void getRemoteVersionInfo() {
        // The result arrives through the callback rather than as a return value;
        // handleRemoteVersion then decides between updating and starting the game.
        webApi.getVersionInfo((flag, data, str) -> handleRemoteVersion(flag, data, str));
    }

    /**
     * 预加载资源
     */
    private void preloadGame() {
        // check dir exist
        String newPreloadDir = this.preloadPath + "/" + getFileDirByUrl(this.gameUrl);

        // Creates the URL-derived directory, including any missing parents, so the download has a
        // place to write game.zip.
        File file = new File(newPreloadDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        this.downloadGameRes(this.zipUrl, newPreloadDir);
    }

    /**
     * 进入入口
     */
    private void startMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // MainActivity receives the preload root, not the game-specific subdirectory.
        intent.putExtra("preloadPath", this.preloadPath);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * 初始化 SDK
     */
    private void ucSdkInit() {
        ParamInfo gameParamInfo = new ParamInfo();
        gameParamInfo.setGameId(1179479);
        // 设置游戏横竖屏
        gameParamInfo.setOrientation(UCOrientation.PORTRAIT);

        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        try {
            UCGameSdk.defaultSdk().initSdk(this, sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解压资源包
     */
    private void unzip(File zipFile) {
        this.updateProgress(0);
        this.changeLoadTxt(this.unzipStr);
        // Reuses the same TaskInfo, so the unzip task sees the downloaded file's path and name.
        // Clearing both lengths keeps the old 100% from immediately finishing the unzip stage.
        info.setContentLen(0);
        info.setCompletedLen(0);
        info.setType(1);
        this.unzipRunnable = new UnzipRunnable(info);
        new Thread(this.unzipRunnable).start();
        handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * 修改进度条进度
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Each Subscribe method handles the SDK event with the matching id. A successful init starts
     * the version check, and a failed init retries.
     */
    SDKEventReceiver receiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            compareVersions();
        }

        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            Toast.makeText(LaunchActivity.this, "init failed", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "UC SDK init failed");
            // Retries with no limit or delay, so a persistent init failure keeps re-initialising.
            ucNetworkAndInitUCGameSDK();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        progressBar = findViewById(R.id.progressBar);
        progressLabel = findViewById(R.id.loadLabel);

        //字符串 缓存到本地
        versionStr = this.getString(R.string.launch_version);
        downloadStr = this.getString(R.string.launch_download);
        unzipStr = this.getString(R.string.launch_unzip);

        // Resolves the same preload root that MainActivity computes from the preload_path
        // resource.
        preloadPath = AssetsUtil.getDiskFileDir(this, this.getString(R.string.preload_path));
        gameUrl = this.getString(R.string.game_url);
        webApi = new WebApi(this);

        localVersion = this.getString(R.string.local_version);

        // 动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The storage permission request is not awaited; SDK initialisation below runs at
            // once, whatever the user answers.
            if (this.checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(permissions, 111);
            }
        }

        this.ucNetworkAndInitUCGameSDK();
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        // Clears queued polls so no progress callback runs after the activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 调用 ucSdkInit() 初始化 UC SDK
     */
    public void ucNetworkAndInitUCGameSDK() {
        ucSdkInit();
    }
}
