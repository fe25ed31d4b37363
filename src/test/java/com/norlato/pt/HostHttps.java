/*
 * Routes every https URL opened through java.net.URL. Only the Graph host is served, by plain HTTP
 * to the host:port that install stores in a system property; any other host fails as unknown. The
 * returned Connection buffers what its caller sets: the method, headers, and a body written to
 * memory. The first call that needs the answer opens the real connection, replays those settings
 * onto it and keeps it in sent. Header and error-stream lookups made before that return null.
 */
package com.norlato.pt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

/**
 * The phone's HTTPS for java.net.URL, which the Facebook SDK calls its Graph API with. Facebook's
 * Graph host (graph.facebook.com) is answered by the backend replacement's Graph stand-in, on
 * loopback; no other host is reached, as the test JVM resolves none. As Android's
 * HttpURLConnection does, a request sends a body only when the caller asked for output: the SDK
 * sets chunked streaming on its GETs, which the JDK's HttpURLConnection would send as a body.
 * Installed by AppHost, once for the JVM (URL takes one stream handler factory).
 */
final class HostHttps extends URLStreamHandler {

    private static final String GRAPH_HOST = "graph.facebook.com";
    /** The system property holding where the Graph stand-in answers (host:port). */
    private static final String GRAPH_TARGET = "host.facebookGraph";

    private HostHttps() {
    }

    /** Sends the Graph host's calls to the backend replacement at the given host:port. */
    static void install(String backendHost) {
        // The property is set even when the factory is already in place, because openConnection
        // reads it on every call. A later install therefore redirects the existing handler to a
        // new backend.
        System.setProperty(GRAPH_TARGET, backendHost);
        try {
            // Only "https" gets this handler; returning null for other protocols leaves the JDK's
            // own handlers in use. setURLStreamHandlerFactory throws an Error once any factory has
            // been set.
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new HostHttps() : null);
        } catch (Error alreadyInstalled) {
            // an earlier start in this JVM installed it
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // The comparison is exact and case-sensitive, so only this spelling of the host name is
        // served.
        if (!url.getHost().equals(GRAPH_HOST)) {
            throw new UnknownHostException(url.getHost());
        }
        return new Connection(url, new URL("http://" + System.getProperty(GRAPH_TARGET) + url.getFile()));
    }

    /** A call that collects what its caller sets and sends it to the target when its answer is read. */
    private static final class Connection extends HttpURLConnection {
        private final URL target;
        /**
         * Writes stay in memory until connect, which sends the whole buffer in a single request.
         */
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private HttpURLConnection sent;

        Connection(URL url, URL target) {
            super(url);
            this.target = target;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Without doOutput no stream is handed out, so a GET that only set a streaming mode
            // still goes out without a body.
            if (!doOutput) {
                throw new ProtocolException("cannot write to a URLConnection if doOutput=false");
            }
            return body;
        }

        @Override
        public void connect() throws IOException {
            // The null check makes connect idempotent. getResponseCode and getInputStream both
            // call it, and only the first call opens a connection.
            if (sent == null) {
                HttpURLConnection call = (HttpURLConnection) target.openConnection();
                call.setRequestMethod(method);
                // Every value of every header is added, so multi-valued headers survive. The
                // properties must be read before connected is set, because URLConnection refuses
                // getRequestProperties once connected.
                getRequestProperties().forEach((name, values) -> values.forEach(value -> call.addRequestProperty(name, value)));
                if (doOutput) {
                    call.setDoOutput(true);
                    // Closing the stream completes the body before the response is requested.
                    try (OutputStream out = call.getOutputStream()) {
                        out.write(body.toByteArray());
                    }
                }
                sent = call;
                connected = true;
            }
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return sent.getResponseCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return sent.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            // Before anything has been sent there is no error stream, so this returns null instead
            // of opening a connection.
            return sent == null ? null : sent.getErrorStream();
        }

        @Override
        public String getHeaderField(String name) {
            return sent == null ? null : sent.getHeaderField(name);
        }

        @Override
        public void disconnect() {
            if (sent != null) {
                sent.disconnect();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
