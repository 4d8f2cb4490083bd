/*
 * Runs an HTTP server on the address in Server.URL and uses the game's own SendTask against it.
 * Each incoming body is queued in requests, and the server answers with a reply that a test has
 * keyed to a line, or with "OK:". Before each test, pending sends are cancelled and the queue is
 * cleared, so request() finds only lines that the current test posted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obretor.gameserver.SendTask;
import com.sun.net.httpserver.HttpServer;

/**
 * The rules the game's HTTP sender rests on, with the game's own sender posting to a server that
 * records each request and answers with the replies a test gives it.
 */
public class SendTaskTest {
    private static HttpServer server;
    private static final LinkedBlockingDeque<String> requests = new LinkedBlockingDeque<>();
    /** Replies to give, each to the request that carries its line. */
    private static final Map<String, String> replies = new ConcurrentHashMap<>();
    private static SendTask sender;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 10);
        server.createContext("/chess", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(request);
            String reply = "OK:\n";
            for (String line : request.split("\r\n")) {
                // Each registered reply is removed once used, so a resent request gets the
                // default. If several lines have replies, the last one wins.
                reply = replies.containsKey(line) ? replies.remove(line) : reply;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // A reply of "500" is sent with HTTP status 500, which makes that post fail.
            exchange.sendResponseHeaders(reply.equals("500") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        start();
        // start() launches the MIDlet only once in a JVM; the sender is read from the game by
        // reflection.
        sender = (SendTask) get(game, "httpSender");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clear() {
        sender.cancelPending();
        requests.clear();
    }

    /** The next request that carries the line. */
    private static String request(String line) throws InterruptedException {
        // Skips requests that lack the line, waiting up to 500 ms per poll until 15 seconds have
        // passed.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String request = requests.poll(500, TimeUnit.MILLISECONDS);
            if (request != null && List.of(request.split("\r\n")).contains(line)) {
                return request;
            }
        }
        throw new AssertionError("no request with " + line);
    }

    @Test
    public void postedLinesGoInOneRequestAfterTheClientId() throws Exception {
        sender.post(null, "a:1", false);
        sender.post(null, "b:2", true);
        // "a:1", posted with false, is not sent on its own; it goes out in the same request as
        // "b:2", posted with true.
        assertEquals("clientId:" + game.getClientId() + "\r\na:1\r\nb:2\r\n\r\n\r\n", request("a:1"));
    }

    @Test
    public void anIdIsAckedInTheNextRequestAndLinesOfAFailedPostAreSentAgain() throws Exception {
        replies.put("c:3", "ID:42\n");
        sender.post(null, "c:3", true);
        request("c:3");
        // An "ID:42" reply makes the next request carry "ack:42".
        assertTrue(request("ack:42").startsWith("clientId:"));
        replies.put("d:4", "500");
        sender.post(null, "d:4", true);
        request("d:4");
        sender.post(null, "e:5", true);
        // "d:4" failed with status 500, so it is sent again in the request that carries "e:5".
        List<String> lines = List.of(request("d:4").split("\r\n"));
        assertTrue(lines.contains("e:5"));
        // Dismisses the pages the failure put on top of the board, so the next test starts from
        // the board.
        while (current() != game) {
            command("OK");
        }
    }

    @Test
    public void withASessionThePollIsHeldAndLinesBeforeTheIdAreIgnored() throws Exception {
        // Only the lines after the "ID:" line count, so "timedGame:10" is ignored and
        // "timedGame:5" sets the time shown below.
        replies.put("f:6", "timedGame:10\nID:7\ntimedGame:5\n");
        sender.post("S1", "f:6", true);
        List<String> lines = new ArrayList<>(List.of(request("f:6").split("\r\n")));
        // With a session, its id is the line right after the clientId line.
        assertEquals("sessionId:S1", lines.get(1));
        // The poll delay is the request's last line and must match the sender's field, which lies
        // between 1 and 7000.
        assertEquals("pollDelay:" + sender.pollDelay, lines.get(lines.size() - 1));
        assertTrue(sender.pollDelay > 0 && sender.pollDelay <= 7000);
        assertEquals("5 minutes for each player.", info());
        command("OK");
    }
}
