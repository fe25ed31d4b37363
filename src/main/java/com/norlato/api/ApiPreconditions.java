/*
 * Argument checks run by the API classes before a request is built, so bad input fails before the
 * network is touched. The session, upload-token and URI checks throw IllegalArgumentException
 * themselves; the string and object checks hand off to core Preconditions.
 */
package com.norlato.api;

import android.net.Uri;
import android.text.TextUtils;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.update.UploadInfo;
import com.norlato.core.file.FileUtils;
import com.norlato.core.utils.Preconditions;

final class ApiPreconditions {
    /**
     * Null is tested first, so isComplete is only called on a real session.
     */
    public static void checkSession(LoginResponse authSession) {
        if (authSession == null) {
            throw new IllegalArgumentException("AuthSession cannot be null");
        } else if (!authSession.isComplete()) {
            throw new IllegalArgumentException("AuthSession is invalid");
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so the 'cannot be null' messages also cover
     * an empty access token or upload URL.
     */
    public static void checkUploadToken(UploadInfo token) {
        if (token == null) {
            throw new IllegalArgumentException("UploadToken cannot be null");
        } else if (TextUtils.isEmpty(token.getAccessToken())) {
            throw new IllegalArgumentException("AccessToken in UploadToken cannot be null");
        } else if (TextUtils.isEmpty(token.getUploadUrl())) {
            throw new IllegalArgumentException("UploadUrl in UploadToken cannot be null");
        }
    }

    public static void checkUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Uri cannot be null");
        }
        // Only the URI's path component is tested by FileUtils.isFilePath; scheme and host play no
        // part.
        String filePath = uri.getPath();
        if (!FileUtils.isFilePath(filePath)) {
            throw new IllegalArgumentException(String.format("File with uri %s doesn't exist", new Object[]{uri}));
        }
    }

    public static void checkNotEmpty(String msg, CharSequence chars) {
        Preconditions.checkNotEmpty(msg, chars);
    }

    public static void checkNotNull(String msg, Object obj) {
        Preconditions.checkNotNull(msg, obj);
    }
}
