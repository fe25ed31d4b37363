/*
 * Sends requests to full asset URLs rather than API paths: a HEAD request reads an asset's
 * response headers, and an upload POSTs a local file to the URL carried in an UploadInfo. Both go
 * through EmptyHeaderClient, whose overrides drop the headers the transport would build and take
 * the path as the URL. getInstance returns a lazily created singleton; the protected constructor
 * takes another requester, with null falling back to EmptyHeaderClient.
 */
package com.norlato.api;

import android.net.Uri;

import com.norlato.api.domain.update.UploadInfo;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.a.AssetResponse;
import com.norlato.core.utils.ChecksumUtils;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AssetApi {
    private final ApiRequester client;

    public static AssetApi getInstance() {
        return InstanceHolder.instance;
    }

    protected AssetApi() {
        this(new EmptyHeaderClient());
    }

    protected AssetApi(ApiRequester client) {
        this.client = client != null ? client : new EmptyHeaderClient();
    }

    /**
     * A HEAD request that asks for the given content type; only the response headers are returned.
     * url and contentType must be non-null, while distinctId is passed through unchecked.
     */
    public final Map<String, String> getAssetHeaders(String distinctId, String url, String contentType) throws NorlaToApiException, NetworkUnreachableException {
        ApiPreconditions.checkNotNull("Argument 'assetUrl' cannot be null", url);
        ApiPreconditions.checkNotNull("Argument 'mimeType' cannot be null", contentType);
        RequestParams request = new RequestParams();
        request.path = url;
        request.distinctId = distinctId;
        request.method = Request.Method.HEAD;
        request.headers = Collections.singletonMap("Accept", contentType);
        return client.execute(request).getHeaders();
    }

    /**
     * Checks run in the order token, URI, MIME type, so the first failure decides which exception
     * is thrown. The file's checksum from ChecksumUtils goes in Content-MD5, the token's access
     * token in a Bearer Authorization header, and the response is parsed into clazz.
     */
    public final <T extends AssetResponse> T uploadAsset(UploadInfo token, Uri fileUri, String type, Class<T> clazz) {
        ApiPreconditions.checkUploadToken(token);
        ApiPreconditions.checkUri(fileUri);
        ApiPreconditions.checkNotNull("Argument 'mimeType' cannot be null", type);
        RequestParams request = new RequestParams();
        request.path = token.getUploadUrl();
        request.method = Request.Method.POST;
        // The File comes from the same URI path that checkUri accepted.
        File file = new File(fileUri.getPath());
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Content-MD5", ChecksumUtils.computeChecksum(file));
        headers.put("Authorization", String.format("Bearer %s", token.getAccessToken()));
        request.headers = headers;
        request.body = RequestBody.create(type, file);
        return client.get(request, clazz);
    }

    private static class InstanceHolder {
        public static AssetApi instance = new AssetApi();
    }

    // Sends no default headers and treats the request path as a complete URL.
    protected static class EmptyHeaderClient extends HttpApiTransport {
        @Override
        protected Map<String, String> buildHeaders(Request request, RequestParams requestParams) {
            return Collections.emptyMap();
        }

        @Override
        protected String buildUrl(RequestParams request) {
            return request != null && request.path != null ? request.path : "";
        }
    }
}
