/*
 * Holds connection settings shared by the setup screen, the message screen and the socket thread,
 * plus a helper that shows a one-button alert that cannot be cancelled. The helper can be called
 * from any thread because it posts its work to the activity's UI thread.
 */
package com.belsatia.smartcoldemo;

import android.app.Activity;
import android.app.AlertDialog;

public class Define {

    public static int SMARTCOL_SERVER_PORT = 49005;
    public static int SMARTCOL_CLIENT_PORT = 49006;

    /**
     * Set by MainActivity before MsgActivity starts and read by MsgActivity and SocketManager.
     * false selects UDP and true selects TCP.
     */
    public static String CONNECT_URL = "";
    public static int CONNECT_PORT = 0;
    public static boolean mConnectMode = false;

    /**
     * The dialog is skipped once the activity is finishing. The button has a null listener, so
     * pressing it only dismisses the dialog.
     */
    public static void showAlertDialog(final Activity activity, final String title, final String msg, final String btn) {

        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {

                    if (activity != null && !activity.isFinishing()) {

                        AlertDialog.Builder _builder = new AlertDialog.Builder(activity);

                        _builder.setTitle(title);
                        _builder.setMessage(msg).setCancelable(false);
                        _builder.setPositiveButton(btn, null);
                        _builder.show();
                    }

            }
        });
    }
}
