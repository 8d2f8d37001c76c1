/*
 * Downloads an APK from a given URL while showing a horizontal progress dialog, then starts the
 * system installer. downApk first queues the dialog-creation message and then starts a worker
 * thread that prepares a Looper, starts the download and loops until the download finishes and
 * quits that Looper. Progress, completion and errors travel as messages 0 to 3 to a handler bound
 * to the thread that built the object, which updates the dialog. The caller learns the outcome
 * through IResult: 1 after a successful download, 0 after an error or a back-key cancel.
 */
package com.garrevan.driver.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.garrevan.driver.utils.Utils;

import java.io.File;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Build and use on the UI thread: the progress handler binds to the constructing thread's Looper
 * and shows dialogs from it.
 */
public class DownApkUtil {
    private ProgressDialog progressDialog;
    /**
     * Set once the download starts; the back-key handler cancels through it.
     */
    private Callback.Cancelable down;
    private Context context;
    private String path;
    private String strPath;//文件保存路径
    private IResult iResult;
    private Looper downLooper;//下载线程的 Looper，下载结束时退出
    public interface IResult{
        void iResultLisener(int result);
    }
    public DownApkUtil(Context context,String path,IResult iResult){
        this.context = context;
        this.path = path;
        this.iResult = iResult;
    }
    public void downApk(){
    	 // 发消息让主界面弹出进度条提示
        sendMsg(0, 0);
        // Message 0 is queued before the thread starts, so the dialog exists before any progress
        // message from the same handler queue is handled.
        new Thread(new updateRunnable()).start();// 这个是下载的重点，是下载的过程
    }
    
    private void toInstall(File file) {
        Log.d("info","download apk start Install====>> path = " + path);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // On API 24 and above setFlags replaces all flags with the read grant, so
        // FLAG_ACTIVITY_NEW_TASK is only set on the older branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果 SDK 版本 >= 24  7.0 那么需要转换 用于适配 android 7.0 不能直接打开 apk
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context,"com.garrevan.driver.fileprovider", file); //参数二 清单文件中 provider 中的 android:authorities
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        // The installer is launched only when at least one activity can handle the intent;
        // otherwise nothing happens and no result is reported beyond the earlier message 2.
        if (resolveInfos.size() > 0)
            context.startActivity(intent);
    }
    /**
     * 重写Runnable,用来异步下载新版本apk，并且在下载完成后执行安装程序
     */
    private class updateRunnable implements Runnable {

        public void run() {
            // A Looper is prepared so the thread can stay alive in loop() until onFinished calls
            // quit on the stored downLooper.
            Looper.prepare();
            downLooper = Looper.myLooper();
            Log.d("info","download apk start ====>> path = " + path);
            String filePath = downLoadFile(path);
            Log.d("info","download apk end ====>> filePath = " + filePath);
            // Blocks here until downLooper.quit() runs, after which the thread ends.
            Looper.loop();// 让消息开始执行
        }
    }


    /**
     * Message codes match sendMsg: 0 builds and shows the dialog, 1 sets progress from arg1, 2
     * closes it and reports 1, 3 toasts an error, closes it and reports 0.
     */
    private Handler updateProgressHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 开始下载前，初始化进度条
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage("正在下载中...");
                    progressDialog.setProgress(0); // 控制进度条开始位置
                    progressDialog.setMax(100); // 控制进度条结束位置
                    progressDialog.setCanceledOnTouchOutside(false);//点击屏幕其它地方，不退出
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            if(keyCode == KeyEvent.KEYCODE_BACK){
                                    // Back cancels the running request, closes the dialog and
                                    // reports 0 to the caller; the key press is consumed.
                                    down.cancel();
                                    progressDialog.dismiss();
                                    iResult.iResultLisener(0);
                                    return true;
                            }else{//默认返回 false
                                return false;
                            }
                        }
                    });
                    progressDialog.show();
                    break;
                case 1:// 更新进度
                    progressDialog.setProgress(msg.arg1);
                    break;
                case 2:// 下载完成
                    progressDialog.setMessage("下载完成");
                    // 隐藏当前下载进度框
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Reported before toInstall runs, since onSuccess sends message 2 first.
                    iResult.iResultLisener(1);
                    break;
                case 3: //下载出错
                    Toast.makeText(context, "下载出错", Toast.LENGTH_LONG).show();
                    progressDialog.setMessage("下载出错");
                    // 隐藏当前下载进度框
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    iResult.iResultLisener(0);
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * 新版本下载
     */
    private String downLoadFile(final String path) {//下载到sd卡
        RequestParams params = new RequestParams(path);
        // Auto-rename lets the library pick another name when a file with the server-suggested
        // name should be used.
        params.setAutoRename(true);
        params.setCancelFast(true);//是否可以被立即停止.
        // Saved to the external storage root as "ybsj" plus the current app version name plus
        // ".apk", so a repeat download for the same installed version targets the same path.
        String filePath = Environment.getExternalStorageDirectory().getPath()+"/ybsj"+Utils.getVerName(context)+".apk";
        params.setSaveFilePath(filePath);
        Log.d("info","downLoadFile======filePath"+filePath);
        down = x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onCancelled(CancelledException cex) {
                Log.d("info", "DownApkUtil***onCancelled**" + cex);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendMsg(3, 0);
                Log.d("info", "DownApkUtil***onError**" + ex);
            }

            @Override
            public void onFinished() {
                Log.d("info", "DownApkUtil***onFinished**");
                // Runs after success, error or cancel, releasing the worker thread blocked in
                // Looper.loop().
                downLooper.quit();
            }

            @Override
            public void onSuccess(File file) {
                // strPath is only set here, after the asynchronous download completes; the value
                // downLoadFile returns is whatever strPath holds at the time it returns.
                strPath = file.getAbsolutePath();
                sendMsg(2, 0);
                toInstall(file);
            }

            @Override
            public void onLoading(long total, long current, boolean idDownloading) {
                if (total > 0) {//没有文件长度时不更新进度
                    // For example, 512 of 2048 bytes gives 25.0, sent as progress 25 out of the
                    // dialog's maximum of 100.
                    double persent = (double) current / total * 100;
                    sendMsg(1, (int) persent);
                }
            }

            @Override
            public void onStarted() {
                Log.d("info", "DownApkUtil***开始下载**");
            }

            @Override
            public void onWaiting() {
                Log.d("info", "DownApkUtil***onWaiting**");
            }
        });
        return strPath;
    }
    /**
     * 发消息
     * type: 0进度条弹出显示  1进度中  2进度完成 3错误
     * value：步长
     */
    private void sendMsg(int type,int value) {
        // arg1 carries the progress percent for type 1 and is 0 for the other types.
        Message message = new Message();
        message.what = type;
        message.arg1 = value;
        updateProgressHandler.sendMessage(message);
    }

}
