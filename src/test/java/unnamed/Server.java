package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the game server stand-in (stubs/GameServer.java) run as its README command runs it,
 * its operator's input, the lines it prints, and peers that speak to it as other phones do.
 */
public class Server {
    static final String URL = "http://localhost:18080/chess";
    private static Process process;
    private static PrintWriter operator;
    static final List<String> printed = new ArrayList<>();

    static void start() throws IOException {
        // Stderr is merged into stdout, so the reader drains both and a full pipe cannot stall the
        // process.
        process = new ProcessBuilder("java", "stubs/GameServer.java").redirectErrorStream(true).start();
        // Autoflush sends each operator line to the process at once.
        operator = new PrintWriter(process.getOutputStream(), true);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    // The reader thread adds while test threads read, so both sides lock printed.
                    synchronized (printed) {
                        printed.add(line);
                    }
                }
            } catch (IOException e) {
                // the stand-in has ended
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // Waits for the ready line, so no post is made before the server listens.
        Phone.waitFor(() -> printedLine("game server stand-in on"));
    }

    static void stop() {
        process.destroy();
    }

    /** Pushes a line to a user, as the stand-in's operator does. */
    static void send(String user, String line) {
        operator.println("send " + user + " " + line);
    }

    static boolean printedLine(String start) {
        synchronized (printed) {
            return printed.stream().anyMatch(line -> line.startsWith(start));
        }
    }

    /** Another phone, speaking to the stand-in with the client's requests. */
    static class Peer {
        final String name;
        String session;
        String ack;

        Peer(String name) {
            this.name = name;
        }

        /** Registers and logs in; with a game name, creates (own name) or asks to join that game. */
        Peer login(String gameName) {
            post("register:username," + name + ",password,2468");
            post("username:" + name, "password:2468", "login:now");
            if (gameName != null) {
                // A second login with a game name: the peer's own name creates that game.
                post("username:" + name, "password:2468", "gamename:" + gameName, "login:now");
            }
            return this;
        }

        /** Posts lines with the session and the last ack; gives the reply's lines after its first. */
        List<String> post(String... lines) {
            // Every peer sends clientId:peer; peers differ only by their session.
            StringBuilder body = new StringBuilder("clientId:peer");
            if (session != null) {
                body.append("\r\nsessionId:").append(session);
            }
            for (String line : lines) {
                body.append("\r\n").append(line);
            }
            // The previous reply's ID is acked in the next post. ack is reset whenever a reply's
            // first line is not an ID.
            if (ack != null) {
                body.append("\r\nack:").append(ack);
            }
            // Ends with three CRLFs, the same body format the game's sender uses.
            body.append("\r\n\r\n\r\n");
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(URL).openConnection();
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setReadTimeout(15000);
                http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
                List<String> reply = new ArrayList<>(Arrays.asList(
                        new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")));
                // An empty body still splits into one empty line, so this removal cannot fail.
                String first = reply.remove(0);
                ack = first.startsWith("ID:") ? first.substring(3) : null;
                for (String line : reply) {
                    if (line.startsWith("sessionId:")) {
                        // A later sessionId line in the same reply wins over an earlier one.
                        session = line.substring(10);
                    }
                }
                return reply;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /** Polls until a line that starts so arrives; gives it. */
        String await(String start) {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                // One post per round. The deadline is checked only between posts.
                for (String line : post("pollDelay:500")) {
                    if (line.startsWith(start)) {
                        return line;
                    }
                }
            }
            fail("no " + start + " for " + name);
            // Never reached, since fail throws.
            return null;
        }
    }
}
