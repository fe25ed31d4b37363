/*
 * Gives Robolectric's WebView a small engine for tests: loadUrl fetches pages from this machine on
 * a background thread and posts the result to the main thread. On that thread a redirect is
 * offered to the app's WebViewClient, and a final page is shown and reported as started and
 * finished. Text pages given through loadData or loadDataWithBaseURL are shown and reported on the
 * next main-looper turn. show() reduces the page to paragraph lengths, which contentHeight() turns
 * into a pixel height. That height bounds the scroll that touched() applies through overScrollBy
 * and onOverScrolled.
 */
package com.norlato.pt;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's web engine, for every run (robolectric.properties): Robolectric's WebView loads
 * nothing. Here loadUrl of a page on this machine (the backend replacement, on loopback) fetches
 * it on a thread of its own; each redirect is handed to the app's WebViewClient on the main thread
 * (shouldOverrideUrlLoading, as a WebView does; true stops the load there), and the page that
 * answers is put in the view and reported (onPageStarted, onPageFinished). A page elsewhere (the
 * app's web site, which no test reaches) finishes blank. Pages given as text (loadData,
 * loadDataWithBaseURL) finish the same way. The view takes the frame its parent gives it, and a
 * vertical drag scrolls it through View.overScrollBy over the page's height: its text, tags left
 * out, in lines of 16sp at the view's width.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @RealObject
    private WebView view;

    /**
     * Every report to the client goes through this handler, because fetch runs on its own thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** The lengths of the shown page's paragraphs: its text, tags left out, runs of spaces as one. */
    private int[] paragraphs = {};

    /**
     * The Y of the previous touch event, the baseline for the next move's delta.
     */
    private float lastY;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        // The superclass still records the load, so the shadow's record of the last URL stays as
        // Robolectric keeps it.
        super.loadUrl(url, headers);
        load(url, headers);
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        show(data);
        // Posted rather than called directly, so the client hears onPageStarted and onPageFinished
        // after loadData returns, as with a real load.
        main.post(() -> finish("data:" + mimeType + ","));
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        show(data);
        // A null history URL is reported as about:blank.
        main.post(() -> finish(historyUrl == null ? "about:blank" : historyUrl));
    }

    private void load(String url, Map<String, String> headers) {
        Thread thread = new Thread(() -> fetch(url, headers), "host-webview");
        // Daemon, so a fetch still waiting on a socket cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Fetches the page (not following redirects) and posts what came back to the main thread. */
    private void fetch(String url, Map<String, String> headers) {
        String location = null;
        String type = null;
        String body = null;
        try {
            // For any other URL, body stays null and the posted step reports the page finished
            // without showing anything.
            if (onThisMachine(url)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are read by hand so that each location can be offered to
                // shouldOverrideUrlLoading before it is loaded.
                connection.setInstanceFollowRedirects(false);
                if (headers != null) {
                    headers.forEach(connection::setRequestProperty);
                }
                int status = connection.getResponseCode();
                // Any 3xx status counts as a redirect. For example, 302 / 100 is 3, so its
                // Location header is kept.
                location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
                type = connection.getContentType();
                // Error statuses (400 and up) still show their body, read from the error stream.
                // If no stream is returned, the body becomes empty.
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            body = null; // not reached: the page finishes blank
        }
        String redirect = location == null ? null : URI.create(url).resolve(location).toString();
        // Drops parameters from the content type, so "text/html; charset=utf-8" becomes
        // "text/html". A missing type counts as HTML.
        String mimeType = type == null ? "text/html" : type.split(";")[0].trim();
        String content = body;
        main.post(() -> {
            // A view destroyed while the fetch ran hears nothing.
            if (wasDestroyCalled()) {
                return;
            }
            if (redirect != null) {
                WebViewClient client = getWebViewClient();
                // With no client, or a client that returns false, the redirect is fetched like a
                // new load but without the original headers. Returning true stops the load, and no
                // finish is reported.
                if (client == null || !client.shouldOverrideUrlLoading(view, redirected(redirect))) {
                    load(redirect, null);
                }
                return;
            }
            if (content != null) {
                // Calls the superclass directly, skipping this class's loadDataWithBaseURL
                // override, which would post a second finish.
                super.loadDataWithBaseURL(url, content, mimeType, "utf-8", url);
                show(content);
            }
            finish(url);
        });
    }

    /** Reports the page shown to the app's WebViewClient, unless the view is gone. */
    private void finish(String url) {
        WebViewClient client = getWebViewClient();
        if (client != null && !wasDestroyCalled()) {
            // Both callbacks are sent together and with a null favicon, since no page loads
            // progressively here.
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        }
    }

    private void show(String html) {
        // Removes the head, turns line breaks and closing p, div, li and heading tags into
        // newlines, and then strips every other tag.
        String text = html.replaceAll("(?is)<head.*?</head>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|li|h\\d)>", "\n")
                .replaceAll("<[^>]*>", "");
        // One length per line, counting trimmed text with runs of whitespace collapsed. For
        // example, "<p>Hi   there</p><p>x</p>" gives "Hi   there\nx\n", which becomes [8, 1].
        // Trailing empty lines are dropped by split, and blank lines in between count 0.
        paragraphs = Arrays.stream(text.split("\n")).mapToInt(p -> p.trim().replaceAll("\\s+", " ").length()).toArray();
        // A new page starts at the top.
        view.scrollTo(0, 0);
    }

    /**
     * The page's height: its text in lines of 16sp at the view's width (a character half as wide as
     * the text is high, a line one and a half times as high), each paragraph on lines of its own.
     */
    private int contentHeight() {
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, view.getResources().getDisplayMetrics());
        // Characters per line at half the text size, never fewer than 1. For example, 16sp at
        // density 2 is 32 px, so a 720 px wide view fits 720 / 16 = 45.
        int perLine = Math.max(1, (int) (view.getWidth() / (size / 2)));
        int lines = 0;
        for (int length : paragraphs) {
            // Rounds up per paragraph: 100 characters at 45 per line take 3 lines, and an empty
            // paragraph takes none.
            lines += (length + perLine - 1) / perLine;
        }
        // Each line is 1.5 times the text size. For example, 3 lines at 32 px make 144 px.
        return Math.round(lines * size * 1.5f);
    }

    /** The engine sets the view's frame; here it is the frame the parent lays the view out in. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs View's own setFrame through the reflector's Direct call, so the view keeps the
        // bounds its parent lays out.
        return reflector(ViewReflector.class, view).setFrame(left, top, right, bottom);
    }

    /** A vertical drag scrolls the page (to its end, clamped there), as the engine does. */
    @Implementation(methodName = "onTouchEvent")
    protected boolean touched(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The scroll limit is the page's height beyond the view's height. A page shorter than
            // the view gives 0, so it does not scroll.
            int range = Math.max(0, contentHeight() - view.getHeight());
            // A finger moving up (Y falling) gives a positive delta and scrolls the page down.
            // With no overscroll allowed, overScrollBy clamps the result to between 0 and the
            // range.
            reflector(ViewReflector.class, view).overScrollBy(0, Math.round(lastY - event.getY()),
                    view.getScrollX(), view.getScrollY(), 0, range, 0, 0, true);
        }
        // Updated on every event, so ACTION_DOWN sets the baseline for the first move.
        lastY = event.getY();
        // Every event is consumed, so the moves of a drag keep arriving at this view.
        return true;
    }

    /** The engine moves the page to where overScrollBy put it. */
    @Implementation
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // overScrollBy only reports the new position here; without this scrollTo the page would
        // not move.
        view.scrollTo(scrollX, scrollY);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
    }

    private static boolean onThisMachine(String url) {
        Uri uri = Uri.parse(url);
        return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
    }

    /** The main frame's request for a redirect's location, as the engine describes it to the client. */
    private static WebResourceRequest redirected(String url) {
        // Describes the redirect as a main-frame GET with no gesture and no headers, which is all
        // shouldOverrideUrlLoading is given here.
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
