/*
 * Part of the backend stand-in (see BackendServer): the asset/image CDN. It serves the media and
 * image fixtures and the uploaded files under /a/{objectId}, for GET and HEAD, with the headers
 * the app reads by their exact names (Content-MD5, X-Object-Id, Content-Length). It answers on
 * its own loopback port with a minimal HTTP/1.1 responder, because the JDK's HttpServer rewrites
 * header names to "Content-md5" and the app looks them up case-sensitively.
 */
package com.norlato.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves each connection on its own daemon worker, handed over by a daemon accept loop that ends
 * once stop closes the socket. A worker reads only the request line, skips the headers, cuts the
 * path at "~" and looks the id up under the Store's lock. start must run before any request, since
 * serve locks on the store it sets. HEAD gets GET's headers and Content-Length without the body;
 * an unknown id answers 410 when store.gone lists it, else 404.
 */
final class AssetHost {
    private final ServerSocket socket;
    private Store store;

    AssetHost() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void start(Store store) {
        this.store = store;
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread worker = new Thread(() -> serve(s), "backend-assets");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "backend-assets-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket s) {
        try (Socket client = s; OutputStream out = client.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            while (true) {
                String line = in.readLine();
                if (line == null || line.isEmpty()) {
                    break;
                }
            }
            String method = request[0];
            String path = request.length > 1 ? request[1] : "/";
            // Image URLs may carry "~effect=..." or "~image_size=..." resize options; they are ignored.
            int cut = path.indexOf('~');
            path = cut >= 0 ? path.substring(0, cut) : path;
            String objectId = path.startsWith("/a/") ? path.substring(3) : "";
            Object[] asset;
            synchronized (store) {
                asset = store.asset(objectId);
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                write(out, "405 Method Not Allowed", "", new byte[0], false);
            } else if (asset == null) {
                write(out, store.gone.contains(objectId) ? "410 Gone" : "404 Not Found", "", new byte[0], false);
            } else {
                byte[] bytes = (byte[]) asset[1];
                String headers = "Content-Type: " + asset[0] + "\r\nContent-MD5: " + Store.md5(bytes)
                        + "\r\nX-Object-Id: " + objectId + "\r\n";
                write(out, "200 OK", headers, bytes, method.equals("GET"));
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static void write(OutputStream out, String status, String headers, byte[] body, boolean withBody) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }
}
