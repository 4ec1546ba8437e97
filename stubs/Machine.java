/*
 * Stand-in for the cutting machine, a device that is not here: listens on 127.0.0.1:PORT and
 * prints every line of the program that the app sends, one connection after another.
 * Run: java stubs/Machine.java PORT
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Machine {

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("machine listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        System.out.println(line);
                    }
                }
            }
        }
    }
}
