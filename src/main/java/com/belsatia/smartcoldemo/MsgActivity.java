/*
 * Message screen that starts the shared SocketManager thread with the address and port left in
 * Define, and shows what that thread reports. The thread posts status strings to
 * mNetConnectHandler, which rewrites the status line, and posts filtered alarm text to
 * mNetResponseHandler. For each alarm that handler shows a dialog, vibrates for three seconds and
 * plays a warning sound. Init must run before setResponseHandler because Init clears both
 * handlers. Destroying the screen disconnects, clears the singleton and ends the process.
 */
package com.belsatia.smartcoldemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

public class MsgActivity extends Activity {

    Activity mContext;

    @SuppressLint("HandlerLeak")
    Handler mNetConnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setStatusTextview(msg.obj.toString());
        }
    };

    @SuppressLint("HandlerLeak")
    Handler mNetResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Log.d("devlog", "handleMessage = " + msg.obj.toString());

            Define.showAlertDialog(mContext, "알림", msg.obj.toString(), "확인");

            Vibrator _vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            _vibrator.vibrate(3000);

            MediaPlayer mp = MediaPlayer.create(mContext, R.raw.warning);
            // Released when the sound ends, so no player is left behind for each alarm.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = this;
        // Sends connect, status and receive work to the singleton's own thread once start is
        // called.
        SocketManager.getInstance().Init(Define.CONNECT_URL, Define.CONNECT_PORT);
        SocketManager.getInstance().setResponseHandler(mNetResponseHandler, mNetConnectHandler);
        SocketManager.getInstance().start();
    }

    void setStatusTextview(String str) {

        TextView _statustv = findViewById(R.id.statusTv);

        // For example, with port 49006 and a status str of S, the line reads "IP:<addr> PORT:49006
        // Status:S".
        String _statusstr = String.format("IP:%s PORT:%d Status:%s", Define.CONNECT_URL, Define.CONNECT_PORT, str);
        _statustv.setText(_statusstr);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SocketManager.getInstance().disconnect();
        // Clearing the static reference makes the next getInstance call build a new SocketManager.
        SocketManager.mManager = null;
        appExit();
    }

    void appExit() {

        SocketManager.getInstance().appExit();

        finish();
        moveTaskToBack(true);
        // Killing the process ends every thread in it, including the socket thread's loop.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
