// Stand-in for Firebase Storage, a file hosting service: files kept in a local temp folder and
// served over HTTP from 127.0.0.1.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private static Path root;
    private static HttpServer server;

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance(FirebaseApp app) { return INSTANCE; }

    public StorageReference getReference(String path) {
        return new StorageReference(StorageReference.join("", path));
    }

    /** The local file for a storage path, or null if the path would leave the store. */
    static synchronized File fileFor(String path) throws IOException {
        if (root == null) root = Files.createTempDirectory("storage-stand-in").toRealPath();
        Path p = root.resolve(path.replaceAll("^/+", "")).normalize();
        return p.startsWith(root) && !p.equals(root) ? p.toFile() : null;
    }

    /** The download URL for a storage path; starts the file server on first use. */
    static synchronized String urlFor(String path) throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", exchange -> {
                try {
                    File f = fileFor(exchange.getRequestURI().getPath());
                    if (f == null || !f.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    // Every file is served as image/jpeg whatever it holds, while Cloud Storage
                    // returns the content type stored with the object.
                    exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                } finally {
                    exchange.close();
                }
            });
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "storage-stand-in-http");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        }
        // The URL points at this local server and carries no access token, unlike Firebase
        // download URLs.
        StringBuilder url = new StringBuilder("http://127.0.0.1:").append(server.getAddress().getPort());
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        return url.toString();
    }
}
