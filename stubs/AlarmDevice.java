// Stand-in for the alarm receiver device that the app watches on the network.
//   java stubs/AlarmDevice.java tcp PORT  listens on PORT, sends each line of standard input to the
//       connected app in EUC-KR and prints each line that the app sends back; when the app goes,
//       it waits for the next connection.
//   java stubs/AlarmDevice.java udp       binds UDP port 49006, waits for the app's GetSmartcolInfo
//       request, then sends each line of standard input as one EUC-KR datagram to where the
//       request came from.
// Standard input and output are UTF-8.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class AlarmDevice {

    static final Charset EUC_KR = Charset.forName("EUC-KR");
    static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    static volatile Socket app;

    public static void main(String[] args) throws Exception {
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (args[0].equals("udp")) {
            DatagramSocket socket = new DatagramSocket(49006);
            DatagramPacket request = new DatagramPacket(new byte[8192], 8192);
            OUT.println("waiting for the app's request on UDP port 49006");
            socket.receive(request);
            SocketAddress from = request.getSocketAddress();
            OUT.println("request from " + from + ": " + new String(request.getData(), 0, request.getLength(), EUC_KR));
            for (String line; (line = lines.readLine()) != null; ) {
                byte[] data = line.getBytes(EUC_KR);
                socket.send(new DatagramPacket(data, data.length, from));
            }
            return;
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
        Thread connections = new Thread(() -> {
            while (true) {
                OUT.println("waiting for the app on TCP port " + server.getLocalPort());
                try (Socket socket = server.accept()) {
                    app = socket;
                    OUT.println("app connected from " + socket.getRemoteSocketAddress());
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), EUC_KR));
                    for (String line; (line = in.readLine()) != null; ) {
                        OUT.println("app sent: " + line);
                    }
                } catch (Exception e) {
                    OUT.println(e);
                }
                app = null;
                OUT.println("app gone");
            }
        });
        connections.setDaemon(true);
        connections.start();
        for (String line; (line = lines.readLine()) != null; ) {
            Socket socket = app;
            if (socket == null) {
                OUT.println("no app connected, not sent: " + line);
            } else {
                try {
                    socket.getOutputStream().write((line + "\r\n").getBytes(EUC_KR));
                } catch (IOException e) {
                    OUT.println(e);
                }
            }
        }
    }
}
