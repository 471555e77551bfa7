// Stand-in for the app's web backend (api/v1), which can't be had here: a small HTTP server on
// 127.0.0.1 that pairs strangers and opens rooms by writing through the database stand-in.
package com.selravik.backend;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selravik.model.ChatMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

public final class WebBackend {
    private static HttpServer server;

    private static final Object PAIRING = new Object();
    // The one person waiting for a stranger, or null; guarded by PAIRING.
    private static String waitingId, waitingNickname, waitingChatId, waitingRoomId;

    /** Starts the server at baseUrl's port and path, e.g. http://127.0.0.1:8089/api/v1/; once per process. */
    public static synchronized void start(String baseUrl) {
        if (server != null) return;
        URI uri = URI.create(baseUrl);
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (!path.endsWith("/")) path += "/";
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    uri.getPort() == -1 ? 80 : uri.getPort()), 0);
            s.createContext(path + "get_me_room/", exchange -> handle(exchange, true));
            s.createContext(path + "send_msg_to_post/", exchange -> handle(exchange, false));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "web-backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Test hook: stops the server, so requests fail as with no network; start runs it again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange, boolean getMeRoom) throws IOException {
        try {
            Map<String, String> f = readForm(exchange.getRequestBody());
            for (String key : getMeRoom ? new String[]{"id"} : new String[]{"id", "to_id"}) {
                if (f.get(key) == null || f.get(key).isEmpty()) throw new IllegalArgumentException(key);
            }
            String body;
            if (getMeRoom) {
                body = "{\"chat_id\": \"" + json(getMeRoom(f.get("id"), f.get("nickname"))) + "\"}";
            } else {
                sendMsgToPost(f.get("id"), f.get("nickname"), f.get("to_id"), f.get("to_nickname"),
                        f.get("msg"));
                body = "{\"status\": \"ok\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IllegalArgumentException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** Pairs the caller with whoever else is waiting, or opens a room and makes the caller wait. */
    private static String getMeRoom(String id, String nickname) {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        synchronized (PAIRING) {
            if (waitingId == null || waitingId.equals(id)) {
                if (waitingId == null) {
                    waitingChatId = db.child("chat_rooms").push().getKey();
                    waitingRoomId = db.child("users").child(id).child("chat_rooms").push().getKey();
                    DatabaseReference room = db.child("chat_rooms").child(waitingChatId);
                    room.child("first_person").setValue(id);
                    room.child("first_person_chat_room_id").setValue(waitingRoomId);
                    waitingId = id;
                }
                waitingNickname = nickname;
                return waitingChatId;
            }
            String chatId = waitingChatId;
            String roomId = db.child("users").child(id).child("chat_rooms").push().getKey();
            long now = System.currentTimeMillis();
            db.child("users").child(waitingId).child("chat_rooms").child(waitingRoomId)
                    .setValue(entry(chatId, nickname, id, roomId, null, now));
            db.child("users").child(id).child("chat_rooms").child(roomId)
                    .setValue(entry(chatId, waitingNickname, waitingId, waitingRoomId, null, now));
            DatabaseReference room = db.child("chat_rooms").child(chatId);
            room.child("second_person_chat_room_id").setValue(roomId);
            // Last: the app starts the chat as soon as both persons are in the room.
            room.child("second_person").setValue(id);
            waitingId = waitingNickname = waitingChatId = waitingRoomId = null;
            return chatId;
        }
    }

    /** Opens a room for the sender and a post's author, with msg as its first message. */
    private static void sendMsgToPost(String id, String nickname, String toId, String toNickname,
                                      String msg) {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        String chatId = db.child("chat_rooms").push().getKey();
        String myRoomId = db.child("users").child(id).child("chat_rooms").push().getKey();
        String theirRoomId = db.child("users").child(toId).child("chat_rooms").push().getKey();
        Map<String, Object> room = new LinkedHashMap<>();
        room.put("first_person", id);
        room.put("first_person_chat_room_id", myRoomId);
        room.put("second_person", toId);
        room.put("second_person_chat_room_id", theirRoomId);
        db.child("chat_rooms").child(chatId).setValue(room);
        long now = System.currentTimeMillis();
        db.child("users").child(id).child("chat_rooms").child(myRoomId)
                .setValue(entry(chatId, toNickname, toId, theirRoomId, msg, now));
        db.child("users").child(toId).child("chat_rooms").child(theirRoomId)
                .setValue(entry(chatId, nickname, id, myRoomId, msg, now));
        ChatMessage m = new ChatMessage(msg, nickname);
        m.from_user_id = id;
        db.child("chat_rooms").child(chatId).child("chats").push().setValue(m);
    }

    /** One person's entry in users/<id>/chat_rooms; nickname and ids are the other person's. */
    private static Map<String, Object> entry(String chatId, String strangerNickname, String strangerId,
                                             String strangerRoomId, String lastMsg, long time) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("chat_id", chatId);
        e.put("nickname", strangerNickname);
        e.put("stranger_id", strangerId);
        e.put("stranger_chat_room_id", strangerRoomId);
        if (lastMsg != null) e.put("last_msg", lastMsg);
        e.put("last_msg_time", Long.valueOf(time));
        return e;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        Map<String, String> form = new HashMap<>();
        for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String json(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }
}
