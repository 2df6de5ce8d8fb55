package nl.galretro.newgameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A game client on the text protocol, as a user types it.
 */
public class TestClient implements AutoCloseable {
    private final Socket socket;
    private final BufferedReader in;
    private final PrintWriter out;

    public TestClient(int port) throws IOException {
        socket = new Socket("localhost", port);
        socket.setSoTimeout(10_000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintWriter(socket.getOutputStream(), true);
    }

    public static TestClient login(String name) throws IOException {
        TestClient client = new TestClient(TestServer.gamePort);
        client.send("login " + name);
        client.expect("OK");
        return client;
    }

    public void send(String line) {
        out.println(line);
    }

    /**
     * Reads lines until one starts with the given text and returns it. Pushed lines may come
     * between, so the others are skipped.
     */
    public String expect(String start) throws IOException {
        String line;
        try {
            while ((line = in.readLine()) != null) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
        } catch (SocketTimeoutException e) {
            throw new AssertionError("no line starting with '" + start + "' in time");
        }
        throw new AssertionError("connection closed before '" + start + "'");
    }

    /**
     * Sends a command and returns its answer, OK or ERR.
     */
    public String command(String line) throws IOException {
        send(line);
        String answer;
        do {
            answer = expect("");
        } while (!answer.equals("OK") && !answer.startsWith("ERR"));
        return answer;
    }

    /**
     * From now on a thread reads every line into the list and gives up each turn with forfeit.
     */
    public List<String> forfeitEveryTurn() {
        List<String> lines = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> {
            try {
                socket.setSoTimeout(0);
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                    if (line.startsWith("SVR GAME YOURTURN")) {
                        send("forfeit");
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    public boolean isClosedByServer() throws IOException {
        try {
            while (true) {
                if (in.readLine() == null) {
                    return true;
                }
            }
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /**
     * Drops the connection at once, as a crashed client does: the server reads a reset.
     */
    public void reset() throws IOException {
        socket.setSoLinger(true, 0);
        socket.close();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
