/*
 * Background thread that keeps a connection to the address and port given to Init and forwards
 * received text to UI-side handlers. Define.mConnectMode picks the path on each loop pass. TCP
 * connects and then reads one line per pass, while UDP sends one request datagram and then blocks
 * on incoming datagrams; both decode text as EUC-KR. Received text passes through makeMessage,
 * which forwards only alarm-like messages, while status strings go to the connect handler.
 * mConnected is the shared state: it is set after a successful connect or send and cleared on
 * errors or end of stream, which makes the next pass reconnect.
 */
package com.belsatia.smartcoldemo;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketManager extends Thread {

    /**
     * getInstance creates the instance when this is null, so clearing it gives the next caller a
     * new thread object.
     */
    public static SocketManager mManager = null;

    private String mAddr;

    /**
     * -1 means no port has been set yet; run only connects when mPort is greater than -1.
     */
    private int mPort = -1;
    private Socket mSocket;
    // One reader for each connection, so what it buffers beyond a line is kept for the next.
    private BufferedReader mBuffRecv;
    private DatagramSocket mUdpSocket;
    private DatagramPacket mUdpSendPacket;
    private DatagramPacket mUdpRecvPacket;

    private boolean mConnected = false;

    private Handler mHandler;
    private Handler mConnectHandler;
    private Handler mTextviewHandler;

    /**
     * 30 seconds, used only as the TCP connect timeout.
     */
    final int TIME_OUT = 30 * 1000;

    public static SocketManager getInstance() {

        if (mManager == null) {
            mManager = new SocketManager();
        }
        return mManager;
    }

    /**
     * Clears both handlers, so setResponseHandler must be called after this method, not before it.
     */
    public void Init(String addr, int port) {
        mAddr = addr;
        mPort = port;

        mHandler = null;
        mConnectHandler = null;
    }

    public void setResponseHandler(Handler handler, Handler connecthandler) {
        mHandler = handler;
        mConnectHandler = connecthandler;
    }

    public void setTextViewHandler(Handler handler) {
        mTextviewHandler = handler;
    }

    public void removeResponseHandler() {
        mHandler = null;
    }

    public enum MessageType {
        SIMSOCK_CONNECTED, SIMSOCK_DATA, SIMSOCK_DISCONNECTED
    }

    public enum ErrorType {
        RESPONSE_ERROR, ENCODE_ERROR, DECODE_ERROR, CONNECT_ERROR,
    }

    /**
     * Null or empty text returns early, so the empty strings passed for connect and disconnect
     * events never reach mHandler. Text without one of the listed keywords leaves _msgstr null and
     * is dropped too.
     */
    private void makeMessage(MessageType what, Object obj) {

        Log.d("devlog", "makeMessage what = " + what.toString() );

        Message msg;

        if (obj == null || obj.toString().isEmpty()) {
            return;
        }

        String _objstr = obj.toString();

        String _msgstr = null;

        // TCP mode checks one list of five keywords and reshapes matching text; UDP mode checks a
        // list of four and forwards matches unchanged.
        if (Define.mConnectMode) {

            if (_objstr.contains("화재감지") || _objstr.contains("수동화재신고") || _objstr.contains("과열감지") || _objstr.contains("연기감지") || _objstr.contains("시험버튼누름")) {

                // Drop the first space-separated token and keep the rest
                String[] _arraystr = _objstr.split(" ");

                StringBuffer _strbuf = new StringBuffer();
                int _size = _arraystr.length;
                // Starts at index 1 and joins with single spaces. For example, "T1 A B" splits
                // into three tokens and becomes "A B", while a single-token line becomes the empty
                // string.
                for (int i = 1; i < _size; i++) {

                    if (i < (_size - 1)) {
                        _strbuf.append(_arraystr[i] + " ");
                    } else {
                        _strbuf.append(_arraystr[i]);
                    }
                }
                _msgstr = _strbuf.toString();
            }

        } else {

            if (_objstr.contains("Overheat detection") || _objstr.contains("Smoke detection") || _objstr.contains("연기감지") || _objstr.contains("과열감지")) {
                _msgstr = _objstr;
            }
        }

        if (mHandler != null && _msgstr != null) {
            msg = Message.obtain();
            // what carries the enum ordinal; the handler in MsgActivity reads only obj.
            msg.what = what.ordinal();
            msg.obj = _msgstr;
            mHandler.sendMessage(msg);
        }

    }

    public SocketManager() {

    }

    public void run() {

        while (!Thread.interrupted()) {

            if (Define.mConnectMode) {

                // With an empty address or the unset port -1, nothing connects and the pass ends
                // at once.
                if (!mConnected && !mAddr.isEmpty() && mPort > -1) {
                    mConnected = connect(mAddr, mPort);
                }
                if ( mConnected ) {
                    // Blocks until a line arrives, the stream ends or a read fails; the last two
                    // both clear mConnected through disconnect.
                    receiveLine();
                }

            } else {

                try {
                    if (!mConnected && !mAddr.isEmpty() && mPort > -1) {

                        // Bound to a free local port chosen by the system; all later replies are
                        // read from this same socket.
                        mUdpSocket = new DatagramSocket();

                        InetAddress _svraddr = InetAddress.getByName(mAddr);
                        // Sent once per (re)connection; after that each pass only receives.
                        byte[] _sendbuf = "GetSmartcolInfo".getBytes();
                        mUdpSendPacket = new DatagramPacket(_sendbuf, _sendbuf.length, _svraddr, mPort);
                        mUdpSocket.send(mUdpSendPacket);

                        byte[] _recvbuf = new byte[8192];
                        // The buffer holds 8192 bytes, and a longer datagram is cut to that size.
                        // Each receive overwrites the address and port set here with the sender's.
                        mUdpRecvPacket = new DatagramPacket(_recvbuf, _recvbuf.length, _svraddr, Define.SMARTCOL_SERVER_PORT);

                        connectStatusProcess("접속됨");
                        mConnected = true;
                    }

                    if ( mConnected ) {

                        mUdpSocket.receive(mUdpRecvPacket);

                        // getLength counts only this datagram's bytes, so the copy leaves out
                        // leftovers from a longer earlier datagram in the shared buffer.
                        int _recvlength = mUdpRecvPacket.getLength();
                        if (_recvlength > 0) {

                            byte[] _recvpacket = new byte[_recvlength];
                            System.arraycopy(mUdpRecvPacket.getData(), 0, _recvpacket, 0, _recvlength);

                            String _recvstr = new String(_recvpacket, "euc-kr");

                            Log.d("devlog", "recvdata = " + _recvstr);

                            makeMessage(MessageType.SIMSOCK_DATA, _recvstr);
                        }
                    }

                } catch (Exception e) {

                    // Any failure closes the socket and clears mConnected, so the next iteration
                    // opens a new socket and sends the request again.
                    if (mUdpSocket != null) {
                        mUdpSocket.close();
                    }
                    connectStatusProcess("접속끊김");
                    mConnected = false;
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean connect(String addr, int port) {

        try {
            // A failed name lookup throws UnknownHostException, an IOException, so it is handled
            // like a failed connect.
            InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(addr), port);

            mSocket = new Socket();

            mSocket.connect(socketAddress, TIME_OUT);
            // The reader exists only after connect succeeds; until then receiveLine treats the
            // missing reader like a closed stream.
            mBuffRecv = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "euc-kr"), 8192);

            // makeMessage drops empty text, so this call posts nothing to mHandler.
            makeMessage(MessageType.SIMSOCK_CONNECTED, "");

        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
            netErrorDialog(ErrorType.CONNECT_ERROR, "");

            connectStatusProcess("접속끊김");

            return false;
        }
        connectStatusProcess("접속됨");
        return true;
    }

    /**
     * Also called when the stream ends or a read fails. Clearing mConnected lets the run loop
     * reconnect on its next pass.
     */
    public void disconnect() {

        mConnected = false;

        connectStatusProcess("접속끊김");

        try {
            if (mSocket != null) {
                // Closing the socket also makes a readLine blocked on it in the run thread fail
                // with an IOException.
                mSocket.close();
            }

            mSocket = null;
            mBuffRecv = null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        makeMessage(MessageType.SIMSOCK_DISCONNECTED, "");
    }

    /**
     * Posts the text to the status handler; it does nothing until setResponseHandler has supplied
     * one.
     */
    public void connectStatusProcess(String str) {
        if (mConnectHandler != null) {
            Message msg = Message.obtain();
            msg.obj = str;
            mConnectHandler.sendMessage(msg);
        }
    }

    public void appExit() {
        disconnect();
    }

    public void receiveLine() {

        // Works on a local copy, so a disconnect that nulls the field between the check and the
        // read cannot cause a NullPointerException.
        BufferedReader buffRecv = mBuffRecv;
        String aLine = null;

        try {
            if (buffRecv != null)
                aLine = buffRecv.readLine();

            // A null line means end of stream or no reader; both count as a lost connection.
            if (aLine == null) {
                disconnect();
                return;
            }

            makeMessage(MessageType.SIMSOCK_DATA, aLine);

        } catch (IOException e) {
            e.printStackTrace();
            disconnect();
        }

    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connectCheckSendPacket(){

    }

    public void sendStringcheck(){

    }

    /**
     * Writes on a short-lived thread so callers on the main thread, where Android forbids network
     * I/O, can use it. println adds a line separator and flush sends it. Without a TCP socket, as
     * in UDP mode, it only logs.
     */
    public void sendString(String str) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                PrintWriter buffSend = null;

                try {

                    if (mSocket != null) {
                        buffSend = new PrintWriter(mSocket.getOutputStream());
                    } else {
                        Log.d("devlog", "sendString is mSocket is Null!!! " );
                        return;
                    }

                    buffSend.println(str);

                    buffSend.flush();

                    Log.d("devlog", "sendString = " + str );

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void netErrorDialog(ErrorType type, String msg) {

    }

}
