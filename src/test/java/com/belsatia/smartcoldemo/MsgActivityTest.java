/*
 * Tests the alarm screen against real loopback sockets, with the test acting as the receiver
 * device: a TCP server on a free port, or a UDP socket on Define.SMARTCOL_CLIENT_PORT. open sets
 * the Define fields as the form would and builds MsgActivity. pumpUntil then runs the main looper
 * so the socket thread's posted updates reach the views, recording each status and dialog message.
 * A create listener records every MediaPlayer the screen makes. After each test the socket thread
 * is interrupted and the singleton cleared.
 */
package com.belsatia.smartcoldemo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

/** The test plays the alarm receiver device on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MsgActivityTest {

    /**
     * Distinct consecutive status texts in the order seen; JUnit makes a new instance per test, so
     * these lists start empty each time.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<String> alerts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MsgActivity> screen;
    private Thread socketThread;

    @Before
    public void giveMediaInfo() {
        // Every data source is reported as 1000 ms long with no preparation delay, so players the
        // screen creates can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void endSocketThread() {
        // killProcess ends nothing under Robolectric: end the thread and drop the singleton as the
        // process end would.
        socketThread.interrupt();
        SocketManager.mManager = null;
    }

    /** Opens the alarm screen as MainActivity leaves it, and returns its status prefix. */
    private String open(boolean tcp, int port) {
        // These are the fields MainActivity fills on Next; the returned prefix is how the screen's
        // status text begins for them.
        Define.mConnectMode = tcp;
        Define.CONNECT_URL = "127.0.0.1";
        Define.CONNECT_PORT = port;
        screen = Robolectric.buildActivity(MsgActivity.class).setup();
        socketThread = SocketManager.mManager;
        return "IP:127.0.0.1 PORT:" + port + " Status:";
    }

    private static ServerSocket device() throws Exception {
        // Port 0 takes any free port, bound to loopback only; the 5 s timeout makes accept fail
        // the test rather than hang when the app never connects.
        ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        device.setSoTimeout(5000);
        return device;
    }

    private static Socket accept(ServerSocket device) throws Exception {
        Socket peer = device.accept();
        peer.setSoTimeout(5000);
        return peer;
    }

    /** Runs the main looper task by task, noting each new status and alert, until done or 5 s. */
    private void pumpUntil(BooleanSupplier done) throws InterruptedException {
        TextView status = screen.get().findViewById(R.id.statusTv);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 5000; ; ) {
            String text = status.getText().toString();
            // Empty text and a repeat of the last recorded text are skipped, so a status shown
            // twice in a row is recorded once.
            if (!text.isEmpty() && (statuses.isEmpty() || !text.equals(statuses.get(statuses.size() - 1)))) {
                statuses.add(text);
            }
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            while (alerts.size() < shown.size()) {
                alerts.add(shadowOf((AlertDialog) shown.get(alerts.size())).getMessage().toString());
            }
            // The condition is checked before any task runs, and the 5 s limit returns without
            // failing, leaving the caller's assertions to report what was missed.
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            // Running one task at a time lets each status be read before the next task overwrites
            // it; when the queue is empty the loop sleeps 10 ms for the socket thread to post
            // more.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    private long vibrated() {
        return shadowOf((Vibrator) screen.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void tcpAlarmLinesAlertAndAClosedOrResetPeerIsJoinedAgain() throws Exception {
        try (ServerSocket device = device()) {
            String status = open(true, device.getLocalPort());
            Socket peer = accept(device);
            pumpUntil(() -> statuses.size() == 1);

            // Three lines in one write: the first holds no keyword.
            peer.getOutputStream().write("C 정상 동작\r\nA 화재감지 1층\r\nB 연기감지 2층\r\n".getBytes("EUC-KR"));
            pumpUntil(() -> alerts.size() == 2);
            // Only the two lines after the first give alerts, and their messages drop the leading
            // letter and space.
            assertEquals(asList("화재감지 1층", "연기감지 2층"), alerts);
            // Two alerts give 3000 ms of vibration and create two players, the second of them
            // started.
            assertEquals(3000, vibrated());
            assertEquals(2, players.size());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

            peer.close();
            // The next connection is reset, so the read fails instead of ending.
            Socket reset = accept(device);
            // Linger on with a 0 timeout makes close reset the connection rather than end it, so
            // the app's failing read is exercised besides the orderly close above.
            reset.setSoLinger(true, 0);
            reset.close();
            accept(device).close();
            pumpUntil(() -> statuses.size() == 5);
            // Connect, orderly close, reconnect, reset, then the connect for the third accepted
            // socket, where pumpUntil stops.
            assertEquals(asList(status + "접속됨", status + "접속끊김", status + "접속됨", status + "접속끊김", status + "접속됨"), statuses);
        }
    }

    @Test
    public void udpRequestIsSentAndAlarmDatagramsAlertWhole() throws Exception {
        try (DatagramSocket device = new DatagramSocket(Define.SMARTCOL_CLIENT_PORT, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(5000);
            String status = open(false, Define.SMARTCOL_CLIENT_PORT);
            DatagramPacket request = new DatagramPacket(new byte[64], 64);
            device.receive(request);
            assertEquals("GetSmartcolInfo", new String(request.getData(), 0, request.getLength(), "EUC-KR"));

            for (String text : asList("Smoke detection zone 2", "정상 동작", "과열감지 3층")) {
                byte[] data = text.getBytes("EUC-KR");
                // Replies go to the address the request came from, the app's own socket.
                device.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
            }
            pumpUntil(() -> alerts.size() == 2);
            // Over UDP the screen shows connected once and no drop, and each whole datagram is the
            // alert text with no prefix removed.
            assertEquals(asList(status + "접속됨"), statuses);
            assertEquals(asList("Smoke detection zone 2", "과열감지 3층"), alerts);
            assertEquals(3000, vibrated());
        }
    }

    @Test
    public void leavingTheAlarmScreenDisconnectsAndEndsTheApp() throws Exception {
        try (ServerSocket device = device()) {
            open(true, device.getLocalPort());
            Socket peer = accept(device);
            // Destroying the screen closes the TCP connection in order (read gives -1, not an
            // error), replaces the singleton's thread and kills the process.
            screen.pause().stop().destroy();
            assertEquals(-1, peer.getInputStream().read());
            assertNotSame(socketThread, SocketManager.mManager);
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
    }

    @Test
    public void sendStringWritesALineToThePeer() throws Exception {
        try (ServerSocket device = device()) {
            open(true, device.getLocalPort());
            Socket peer = accept(device);
            pumpUntil(() -> statuses.size() == 1);
            // Called from the test thread; readLine returns here only because the sent text ends
            // with a line break.
            SocketManager.getInstance().sendString("GetStatus 1");
            assertEquals("GetStatus 1", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
        }
    }
}
