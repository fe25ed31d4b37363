package com.norlato.pt;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * The host's web engine, for every run (robolectric.properties): Robolectric's WebView loads
 * nothing. Here loadUrl of a page on this machine (the backend replacement, on loopback) fetches
 * it on a thread of its own; each redirect is handed to the app's WebViewClient on the main thread
 * (shouldOverrideUrlLoading, as a WebView does; true stops the load there), and the page that
 * answers is put in the view and reported (onPageStarted, onPageFinished). A page elsewhere (the
 * app's web site, which no test reaches) finishes blank.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @RealObject
    private WebView view;

    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        load(url, headers);
    }

    private void load(String url, Map<String, String> headers) {
        Thread thread = new Thread(() -> fetch(url, headers), "host-webview");
        thread.setDaemon(true);
        thread.start();
    }

    /** Fetches the page (not following redirects) and posts what came back to the main thread. */
    private void fetch(String url, Map<String, String> headers) {
        String location = null;
        String type = null;
        String body = null;
        try {
            if (onThisMachine(url)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                if (headers != null) {
                    headers.forEach(connection::setRequestProperty);
                }
                int status = connection.getResponseCode();
                location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
                type = connection.getContentType();
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            body = null; // not reached: the page finishes blank
        }
        String redirect = location == null ? null : URI.create(url).resolve(location).toString();
        String mimeType = type == null ? "text/html" : type.split(";")[0].trim();
        String content = body;
        main.post(() -> {
            if (wasDestroyCalled()) {
                return;
            }
            if (redirect != null) {
                WebViewClient client = getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(view, redirected(redirect))) {
                    load(redirect, null);
                }
                return;
            }
            if (content != null) {
                super.loadDataWithBaseURL(url, content, mimeType, "utf-8", url);
            }
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(view, url, null);
                client.onPageFinished(view, url);
            }
        });
    }

    private static boolean onThisMachine(String url) {
        Uri uri = Uri.parse(url);
        return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
    }

    /** The main frame's request for a redirect's location, as the engine describes it to the client. */
    private static WebResourceRequest redirected(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
