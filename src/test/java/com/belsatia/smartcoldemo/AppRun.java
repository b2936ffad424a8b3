/*
 * Runs the app's launcher activity under Robolectric as a hand-driven session. It fills the form
 * from system properties, then taps the mode button and Next. It then either prints the alert that
 * kept the form open or starts the screen the form asked for. That screen is watched for the given
 * seconds, printing each status change and each newly shown dialog. At the end the socket thread
 * captured at startup is interrupted and the screen is torn down.
 */
package com.belsatia.smartcoldemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app on Robolectric, the phone here, and does the user's part:
 * mvn test -Dtest=AppRun -Dmode=tcp|udp -Dip=... -Dport=... -Dseconds=...
 * The plain test run skips it (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // The host's media info, so that MediaPlayer.create gives a player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the launcher activity, so the run begins where a tap on the app
        // icon would.
        Activity form = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();

        ((EditText) form.findViewById(R.id.ipEt)).setText(System.getProperty("ip"));
        ((EditText) form.findViewById(R.id.portEt)).setText(System.getProperty("port", ""));
        // Only mode=tcp picks radiobtn2; any other value, or none, picks radiobtn1.
        form.findViewById("tcp".equals(System.getProperty("mode")) ? R.id.radiobtn2 : R.id.radiobtn1).performClick();
        form.findViewById(R.id.nextbtn).performClick();

        // Next either starts another activity or, on rejected input, shows an alert and starts
        // nothing.
        Intent next = shadowOf(form).getNextStartedActivity();
        if (next == null) {
            System.out.println("stayed on the form, alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            return;
        }
        ActivityController<? extends Activity> alarm = start(next);
        // Read right after the screen's setup, while the field holds the thread that this screen
        // started.
        Thread socketThread = SocketManager.mManager;
        TextView status = alarm.get().findViewById(R.id.statusTv);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        String shownStatus = "";
        int shownAlerts = 0;
        // The seconds property is required: without it parseInt throws before the loop;
        // -Dseconds=30 keeps the loop going for 30000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds"));
        while (System.currentTimeMillis() < end) {
            // Idling runs the tasks the socket thread has posted to the main looper, so the status
            // text and dialogs are current when read.
            shadowOf(Looper.getMainLooper()).idle();
            if (!status.getText().toString().equals(shownStatus)) {
                shownStatus = status.getText().toString();
                System.out.println("status: " + shownStatus);
            }
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // shownAlerts counts the dialogs already printed, so each pass prints only those added
            // to the shown list since the last pass.
            for (; shownAlerts < dialogs.size(); shownAlerts++) {
                System.out.println("alert: " + shadowOf((AlertDialog) dialogs.get(shownAlerts)).getMessage()
                        + " (vibrates " + shadowOf(vibrator).getMilliseconds() + " ms)");
            }
            Thread.sleep(100);
        }

        // killProcess ends nothing under Robolectric: the interrupt ends the socket thread as the
        // process end would.
        socketThread.interrupt();
        alarm.pause().stop().destroy();
        // Running the looper after destroy lets posted work finish, so the printed status is the
        // screen's last one.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("left the alarm screen, last status: " + status.getText());
    }

    /**
     * Builds the activity class named in the intent's component and runs setup with that intent,
     * taking it through creation to resumed.
     */
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }
}
