/*
 * A plain stand-in for the chess game's server, not the real one: it keeps accounts, sessions and
 * open games in memory and speaks the client's protocol (SendTask, Game, ChessGame) over HTTP on
 * loopback, so that the game's online half can run.
 *
 * Start: java stubs/GameServer.java [port] (18080 by default; properties.txt points there).
 * Its operator pushes a line to a logged-in user by typing "send <user> <key:value>".
 *
 * POST /chess: "key:value" lines. The reply's first line is "ID:<n>" when it carries lines, which the
 * client acks with "ack:<n>"; lines of a session not acked yet are sent again. "OK:" carries none. A
 * poll with nothing to say is held up to the client's pollDelay, at most a second.
 * POST /chess/records: binary records (long id, short type, UTF text), each answered back, then "END".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class GameServer {
    static final int PAGE = 30;
    /** Longest a poll is held: the client's own next request waits behind it. */
    static final int HOLD = 1000;
    static final List<String> RELAYED = List.of("whiteMove", "blackMove", "ackWhiteMove", "ackBlackMove",
            "timedGame", "whiteTime", "blackTime", "whiteTimedOut", "blackTimedOut");
    /** Lines that go with another line of the same request. */
    static final List<String> FORM = List.of("clientId", "sessionId", "pollDelay", "username", "password",
            "gamename", "watchName", "listScores");

    static class Account {
        String password;
        int score;
    }

    static class Session {
        String id;
        String user;
        Match match;
        List<String> outbox = new ArrayList<>();
        /** The ID each line of the outbox was last sent under, 0 before it is sent. */
        List<Long> sentUnder = new ArrayList<>();
    }

    static class Match {
        String name;
        Session white;
        Session black;
        List<Session> asking = new ArrayList<>();
        List<Session> watchers = new ArrayList<>();
        List<String> moves = new ArrayList<>();

        int players() {
            return (white != null ? 1 : 0) + (black != null ? 1 : 0);
        }
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Match> matches = new TreeMap<>();
    long nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        GameServer server = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/chess", server::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("game server stand-in on http://localhost:" + port + "/chess");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split(" ", 3);
            if (words.length == 3 && words[0].equals("send")) {
                System.out.println("sent to " + server.sendTo(words[1], words[2]) + " session(s)");
            }
        }
    }

    void serve(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply = exchange.getRequestURI().getPath().endsWith("/records")
                ? records(body) : reply(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** Answers each binary record with its own id, type and text, then an END record. */
    byte[] records(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            while (true) {
                long id = in.readLong();
                short type = in.readShort();
                String text = in.readUTF();
                out.writeLong(id);
                out.writeShort(type);
                out.writeUTF(text);
            }
        } catch (EOFException e) {
            // all records read
        }
        out.writeLong(0);
        out.writeShort(0);
        out.writeUTF("END");
        return bytes.toByteArray();
    }

    synchronized String reply(String request) {
        Map<String, String> form = new LinkedHashMap<>();
        List<String[]> lines = new ArrayList<>();
        for (String line : request.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                lines.add(new String[] {line.substring(0, colon), line.substring(colon + 1)});
                form.put(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        Session session = sessions.get(form.get("sessionId"));
        List<String> out = new ArrayList<>();
        boolean asked = false;
        for (String[] line : lines) {
            String key = line[0];
            String value = line[1];
            if (key.equals("ack")) {
                if (session != null) {
                    ack(session, parse(value));
                }
                continue;
            } else if (key.equals("HELLO")) {
                out.add("promptLogin:");
            } else if (key.equals("login") || key.equals("onePlayerScore")) {
                session = login(form, session, out, key.equals("onePlayerScore"));
            } else if (key.equals("register")) {
                register(value, out);
            } else if (key.equals("gameList") || key.equals("watchList")) {
                out.add("promptGameList:" + list(value, key.equals("watchList"), session));
            } else if (session != null && !FORM.contains(key)) {
                play(session, key, value, out);
            } else {
                continue;
            }
            asked = true;
        }
        if (session == null) {
            return out.isEmpty() ? "OK:\n" : "ID:" + (nextId++) + "\n" + String.join("\n", out) + "\n";
        }
        for (String line : out) {
            push(session, line);
        }
        long end = System.currentTimeMillis() + Math.min(parse(form.get("pollDelay")), HOLD);
        while (!asked && session.outbox.isEmpty() && System.currentTimeMillis() < end && sessions.containsKey(session.id)) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        if (session.outbox.isEmpty()) {
            return "OK:\n";
        }
        long id = nextId++;
        for (int i = 0; i < session.sentUnder.size(); i++) {
            session.sentUnder.set(i, id);
        }
        return "ID:" + id + "\n" + String.join("\n", session.outbox) + "\n";
    }

    static int parse(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Drops the lines sent under this ID or an earlier one. */
    void ack(Session session, long id) {
        for (int i = session.outbox.size() - 1; i >= 0; i--) {
            long sent = session.sentUnder.get(i);
            if (sent != 0 && sent <= id) {
                session.outbox.remove(i);
                session.sentUnder.remove(i);
            }
        }
    }

    void push(Session session, String line) {
        if (session != null) {
            session.outbox.add(line);
            session.sentUnder.add(0L);
            notifyAll();
        }
    }

    synchronized int sendTo(String user, String line) {
        int count = 0;
        for (Session session : sessions.values()) {
            if (session.user.equals(user)) {
                push(session, line);
                count++;
            }
        }
        return count;
    }

    Session login(Map<String, String> form, Session session, List<String> out, boolean scoreOnly) {
        String user = form.getOrDefault("username", "");
        Account account = accounts.get(user);
        if (account == null || !account.password.equals(form.get("password"))) {
            out.add("loginFailed:wrong name or password");
            return session;
        }
        if (scoreOnly) {
            String result = form.get("onePlayerScore");
            account.score += result.equals("win") ? 10 : result.equals("lose") ? -10 : 0;
            System.out.println("score of " + user + ": " + account.score);
            out.add("score:" + account.score);
            return session;
        }
        if (session == null) {
            session = new Session();
            session.id = Long.toString(nextId++);
            session.user = user;
            sessions.put(session.id, session);
            out.add("sessionId:" + session.id);
        }
        String gameName = form.get("gamename");
        String watchName = form.get("watchName");
        if (watchName != null) {
            Match match = matches.get(watchName);
            if (match == null) {
                out.add("promptGameList:" + list("*", true, session));
            } else {
                match.watchers.add(session);
                session.match = match;
                out.add("watching:");
                out.add("replay:" + String.join(",", match.moves));
            }
        } else if (gameName == null) {
            out.add("promptGameList:" + list("*", false, session));
        } else if (gameName.equals(user)) {
            leave(session);
            Match match = new Match();
            match.name = user;
            match.white = session;
            session.match = match;
            matches.put(user, match);
            scores(form, out);
            out.add("playerCount:1");
        } else {
            Match match = matches.get(gameName);
            if (match == null || match.players() != 1) {
                out.add("loginRefused:" + gameName + " has no place for you");
            } else {
                match.asking.add(session);
                scores(form, out);
                push(match.white, "loginPermission:" + user);
            }
        }
        return session;
    }

    void scores(Map<String, String> form, List<String> out) {
        if (form.containsKey("listScores")) {
            List<Map.Entry<String, Account>> top = new ArrayList<>(accounts.entrySet());
            top.sort((a, b) -> b.getValue().score - a.getValue().score);
            StringBuilder list = new StringBuilder();
            Account own = accounts.get(form.get("username"));
            list.append(form.get("username")).append(',').append(own.score);
            for (Map.Entry<String, Account> entry : top.subList(0, Math.min(top.size(), parse(form.get("listScores"))))) {
                list.append(',').append(entry.getKey()).append(',').append(entry.getValue().score);
            }
            out.add("scoreList:" + list);
        }
    }

    void register(String value, List<String> out) {
        if (value.equals("now")) {
            out.add("promptForm:http,register,register,TEXT,8,username,PHONE,15,password");
            return;
        }
        String[] fields = value.split(",", -1);
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        String user = form.getOrDefault("username", "");
        if (user.isEmpty() || accounts.containsKey(user)) {
            out.add("loginFailed:the name " + user + " is not free");
            return;
        }
        Account account = new Account();
        account.password = form.getOrDefault("password", "");
        accounts.put(user, account);
        out.add("promptLogin:");
    }

    /** Games to join (one player) or to watch (two), a page after "from"; "name..." ends a full page. */
    String list(String from, boolean watch, Session session) {
        List<String> names = new ArrayList<>();
        for (Match match : matches.values()) {
            boolean fits = watch ? match.players() == 2 : match.players() == 1 && match.white != session;
            if (fits && (from.equals("*") || from.equals("menu") || match.name.compareTo(from) > 0)) {
                names.add(match.name);
            }
        }
        if (names.size() > PAGE) {
            names = new ArrayList<>(names.subList(0, PAGE));
            names.set(PAGE - 1, names.get(PAGE - 1) + "...");
        }
        return String.join(",", names);
    }

    void play(Session session, String key, String value, List<String> out) {
        Match match = session.match;
        boolean player = match != null && !match.watchers.contains(session);
        if (key.equals("logout")) {
            System.out.println(session.user + " logged out");
            leave(session);
            sessions.remove(session.id);
            notifyAll();
        } else if (key.equals("postWinningScore") || key.equals("postLosingScore")) {
            Account account = accounts.get(session.user);
            account.score += parse(value);
            System.out.println("score of " + session.user + ": " + account.score);
            out.add("score:" + account.score);
        } else if (player && (key.equals("loginGranted") || key.equals("loginRefused"))) {
            for (Session asking : new ArrayList<>(match.asking)) {
                if (asking.user.equals(value)) {
                    match.asking.remove(asking);
                    if (key.equals("loginRefused") || match.black != null) {
                        push(asking, "loginRefused:" + match.name + " did not let you in");
                    } else {
                        match.black = asking;
                        asking.match = match;
                        push(asking, "playerJoined:" + match.white.user);
                        push(asking, "playerCount:2");
                        push(match.white, "playerJoined:" + asking.user);
                        push(match.white, "playerCount:2");
                    }
                }
            }
        } else if (player && RELAYED.contains(key)) {
            push(session == match.white ? match.black : match.white, key + ":" + value);
            if (key.equals("whiteMove") || key.equals("blackMove")) {
                match.moves.add(value);
                for (Session watcher : match.watchers) {
                    push(watcher, key + ":" + value);
                }
            }
        } else if (!RELAYED.contains(key)) {
            System.out.println(session.user + " sent " + key + ":" + value);
            if (!key.equals("status")) {
                out.add("promptGameList:" + list("*", false, session));
            }
        }
    }

    /** Takes the session out of its game; the other player sees the count drop. */
    void leave(Session session) {
        Match match = session.match;
        session.match = null;
        if (match == null) {
            return;
        }
        match.watchers.remove(session);
        match.asking.remove(session);
        if (session == match.white || session == match.black) {
            Session other = session == match.white ? match.black : match.white;
            matches.remove(match.name);
            if (other != null) {
                other.match = null;
                push(other, "playerCount:1");
            }
            for (Session watcher : match.watchers) {
                watcher.match = null;
            }
        }
    }
}
