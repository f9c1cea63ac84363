/*
 * Bridges a Unity game and the MFSdk. Unity calls DoAndroidAction with an action name, which
 * becomes a Message posted to a Handler that runs the matching SDK wrapper. SDK results arrive in
 * the listener registered by function_mfinit. That listener forwards them to the Unity object
 * AndroidInterface through UnitySendMessage as caret-separated strings. Login results reach Unity
 * only through this listener and only after the Singnature check passes. The activity's lifecycle
 * callbacks are passed on to the SDK.
 */
package com.valnero.socen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.IMFListenter;
import com.dropbox.mfsdk.MFSdk;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity {

    /**
     * 主Activity
     */

    private final int _init_ = 1; // 初始化
    /**
     * These are the Message.what codes shared by DoAndroidAction and the handler. They must stay
     * distinct. They must also stay final constants, because the handler's case labels need
     * compile-time constants.
     */
    private final int _login_ = 2;  // 登录
    private final int _pay_ = 3; // 支付
    private final int _loginOut_ = 4; // 登出
    private final int _logEvent_ = 5; // 日志发送

    /**
     * Holds the application context rather than the activity, so this static field does not keep
     * the activity alive.
     */
    private static Context _context_; // 应用上下文

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cutout-mode field exists only from API 28. NEVER keeps the window out of the display
        // cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(lp);
        }

        _context_ = getApplicationContext(); // 应用上下文
    }


    // 发送消息给Unity
    public void UnitySendMessage(String actionName, String message) {
        // Every caller passes "DoUnityAction" as the method name and a "Tag^payload" string as the
        // message.
        UnityPlayer.UnitySendMessage("AndroidInterface", actionName, message);
    }

    // Unity交互
    public void DoAndroidAction(String action , String data) {
        Log.e("Unity", "actionName==" + action);
        // Unrecognised action names fall through and do nothing. Only LogEvent uses data.
        switch (action) {
            case "Init":
                handler.sendEmptyMessage(_init_);
                break;
            case "Login":
                handler.sendEmptyMessage(_login_);
                break;
            case "LoginOut":
                handler.sendEmptyMessage(_loginOut_);
                break;
            case "LogEvent":
                //发送日志
                Message msg = new Message();
                msg.what = _logEvent_;
                msg.obj = data;
                handler.sendMessage(msg);
                Log.e("Unity", data);
                break;
        }
    }

    /**
     * The Handler has no explicit Looper, so it binds to the thread that constructs the activity.
     * Every SDK call triggered from Unity therefore runs on that thread rather than on the
     * caller's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case _init_:
                    //初始化操作
                    function_mfinit();
                    break;
                case _login_:
                    // 登录操作
                    function_mflogin();
                    break;
                case _loginOut_:
                    // 登出操作
                    function_mfloginOut();
                    break;
                case _logEvent_:
                    // 日志发送 data: 日志数据
                    function_mflogEvent(msg.obj.toString());
                    break;
            }
        }
    };

    public void function_mfinit(){
        MFSdk.getInstance().MFInit(MainActivity.this, "YOUR_GAME_ID", "YOUR_APP_KEY",new IMFListenter() {
            @Override
            public void onSuccess(int code, String msg) {
                //根据code判断状态
                switch (code){
                    // The switch only sends state-specific messages. After it, every success code
                    // also sends a raw message. For example, code 4 with msg "x" sends
                    // "LoginOutBackInfo^" and then "data^onSuccess>>x".
                    case 1: //SDK初始化完成
                        UnitySendMessage("DoUnityAction","InitBackInfo^");
                        break;
                    case 2: //账号登录成功,验证签名后将uuid传回unity
                        onLoginSuccess(msg);
                        break;
                    case 3: //正在切换账号
                        break;
                    case 4: //账号注销
                        UnitySendMessage("DoUnityAction","LoginOutBackInfo^");
                        break;
                }
                Log.e("data==onSuccess>>", msg);
                UnitySendMessage("DoUnityAction","data^onSuccess>>"+msg);
            }

            @Override
            public void onFaild(int errorCode, int responseCode, String msg) {
                //返回失败,将错误信息传回unity
                Log.e("data==onFaild>>", responseCode + "-->" + msg);
                // For example, errorCode 1, responseCode 500 and msg "timeout" reach Unity as
                // "OnFaild^1,500,timeout".
                UnitySendMessage("DoUnityAction","OnFaild^"+errorCode+","+responseCode+","+msg);
            }
        });
    }

    public void function_mflogin(){
        MFSdk.getInstance().Login(MainActivity.this);
    }

    public void function_mfloginOut(){
        MFSdk.getInstance().Logout(MainActivity.this);
    }

    public void function_mflogEvent(final String data){
        Log.e("function_mflogEvent>>", data);

        MFSdk.getInstance().LogEvent(MainActivity.this,data);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MFSdk.getInstance().onResume(this);
    }

    @Override
    protected void onDestroy() {
        // The SDK is notified before super.onDestroy, whereas onResume and onPause call super
        // first.
        MFSdk.getInstance().onDestory(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MFSdk.getInstance().onPause(this);
    }

    public  void onLoginSuccess(String msg){

        // The signature is removed before signing because it is computed over the remaining fields
        // only. For example, {"uuid":"u1","signature":"s"} becomes {uuid:u1}, and that map is
        // signed. If the values differ, Unity receives only the generic onSuccess message.
        Map<String,Object> map = JSONObject.parseObject(msg);
        String serversign=(String) map.get("signature");
        map.remove("signature");
        String sign=Singnature.singnature(map);

        if(serversign.equals(sign)){
            UnitySendMessage("DoUnityAction", "LoginBackInfo^" + map.get("uuid"));
        }else{
            Log.e("Demo", "singnature verify failed");
        }
    }


    // 重启app
    public void restart() throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        Log.d("MyUnityActivity", "restart");
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        // FLAG_ONE_SHOT lets the pending launch intent fire just once.
        PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The alarm is set before the process is killed, so that the launcher intent starts the
        // app again after the process has ended.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,restartIntent); // 100毫秒钟后重启应用
        //结束进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
