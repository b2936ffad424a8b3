/*
 * Checks the connection form: values saved through its setters come back in a newly opened form,
 * and the mode buttons enable and disable the port field. Bad input brings an alert and keeps the
 * form open, while good input fills the Define fields and starts MsgActivity. Tests open
 * activities with open, drive the form with submit and read alerts with takeAlert, which clears
 * them so each check sees only its own alert.
 */
package com.belsatia.smartcoldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup carries the activity through creation to a resumed, visible state, so its views can be
     * clicked.
     */
    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static EditText field(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Fills the form, taps the mode's button and Next. */
    private static void submit(MainActivity activity, boolean tcp, String ip, String port) {
        field(activity, R.id.ipEt).setText(ip);
        field(activity, R.id.portEt).setText(port);
        activity.findViewById(tcp ? R.id.radiobtn2 : R.id.radiobtn1).performClick();
        activity.findViewById(R.id.nextbtn).performClick();
    }

    /** The title and message of the alert shown since the last call, or null. */
    private static String takeAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reset right after reading, so a later call returns null unless a new alert is shown;
        // assertOpened relies on this to prove Next raised none.
        ShadowAlertDialog.reset();
        return dialog == null ? null : shadowOf(dialog).getTitle() + "/" + shadowOf(dialog).getMessage();
    }

    @Test
    public void opensWithTheSavedForm() {
        MainActivity first = open();
        assertTrue(((RadioButton) first.findViewById(R.id.radiobtn1)).isChecked());
        assertEquals("", field(first, R.id.ipEt).getText().toString());
        assertFalse(field(first, R.id.portEt).isEnabled());

        // The setters store the form outside the activity instance: the second open reads them
        // back, with radio flag true checking radiobtn2 and enabling the port.
        first.setRadioFlg(true);
        first.setIp("127.0.0.1");
        first.setPort("5000");
        MainActivity next = open();
        assertTrue(((RadioButton) next.findViewById(R.id.radiobtn2)).isChecked());
        assertFalse(((RadioButton) next.findViewById(R.id.radiobtn1)).isChecked());
        assertEquals("127.0.0.1", field(next, R.id.ipEt).getText().toString());
        assertEquals("5000", field(next, R.id.portEt).getText().toString());
        assertTrue(field(next, R.id.portEt).isEnabled());
    }

    @Test
    public void modeButtonsLockAndUnlockThePort() {
        MainActivity activity = open();
        activity.findViewById(R.id.radiobtn2).performClick();
        assertTrue(field(activity, R.id.portEt).isEnabled());
        activity.findViewById(R.id.radiobtn1).performClick();
        assertFalse(field(activity, R.id.portEt).isEnabled());
    }

    @Test
    public void nextWithMissingOrBadInputAlertsAndStays() {
        MainActivity activity = open();
        // A blank ip counts as missing; in UDP mode the alert names only the ip.
        submit(activity, false, " ", "5000");
        assertEquals("입력확인/ip 입력을 확인해 주세요", takeAlert());

        // In TCP mode the port is checked too: empty, not a number, and 70000, above the largest
        // port 65535, each give the combined alert.
        for (String port : new String[] {"", "50x0", "70000"}) {
            submit(activity, true, "127.0.0.1", port);
            assertEquals("입력확인/ip와 port의 입력을 확인해 주세요", takeAlert());
        }
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nextSavesTheFormAndOpensTheAlarmScreen() {
        MainActivity udp = open();
        submit(udp, false, "127.0.0.1", "5000");
        // In UDP mode the typed 5000 is ignored and the stored port is the fixed 49006.
        assertEquals(49006, Define.CONNECT_PORT);
        assertFalse(Define.mConnectMode);
        assertOpened(udp);

        MainActivity tcp = open();
        // The spaces around the ip are trimmed before it is stored, as assertOpened shows.
        submit(tcp, true, " 127.0.0.1 ", "5001");
        assertEquals(5001, Define.CONNECT_PORT);
        assertTrue(Define.mConnectMode);
        assertOpened(tcp);
        assertEquals("5001", tcp.getPort());
        assertTrue(tcp.getRadioFlg());
    }

    /**
     * Success means no alert, the trimmed ip stored in Define and in the activity, MsgActivity
     * started and the form finishing.
     */
    private static void assertOpened(MainActivity activity) {
        assertNull(takeAlert());
        assertEquals("127.0.0.1", Define.CONNECT_URL);
        assertEquals("127.0.0.1", activity.getIp());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsgActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
