// Stand-in for Stetho's OkHttp 3 interceptor (not served here): passes every request through unchanged.
package com.facebook.stetho.okhttp3;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class StethoInterceptor implements Interceptor {

    public StethoInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Only proceeds here; Stetho's interceptor also reports each request and response to its
        // network inspector.
        return chain.proceed(chain.request());
    }
}
