/*
 * Sets the user's profile picture. When an image Uri is given, it gets an upload token, uploads
 * the image as JPEG and reads the new asset's URL. It then sets PROFILE_PIC_URL, fetches the user
 * again and stores that user in application state. A null Uri skips the upload and sends null as
 * the URL.
 */
package com.norlato.tasks.user;

import android.net.Uri;

import com.norlato.api.AssetApi;
import com.norlato.api.UserApi2;
import com.norlato.api.domain.UploadedAsset;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.update.UploadInfo;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.a.DomainAssetResponse;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Task for updating the user's profile pic.
 */
public final class UpdateUserPicTask extends CacheableTask {

    /**
     * May be null; see uploadProfilePic.
     */
    private final Uri imageUri;

    public UpdateUserPicTask(Uri imageUri) {
        super(Void.class);

        this.imageUri = imageUri;
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
        return uploadProfilePic();
    }

    protected Void uploadProfilePic() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        // Stays null when there is no image, so the property update below then sends null.
        String picUrl = null;

        if (imageUri != null) {
            UploadInfo uploadInfo = UserApi2.getInstance().getUploadToken(session, distinctId);
            DomainAssetResponse uploadResponse =
                    AssetApi.getInstance().uploadAsset(uploadInfo, imageUri, "image/jpeg", DomainAssetResponse.class);
            // The cast expects the uploaded asset to be an UploadedAsset; any other type throws
            // ClassCastException.
            picUrl = ((UploadedAsset) uploadResponse.getAsset()).getUrl();
        }

        UserApi2.getInstance().updateUserProperty(session, distinctId, User.Property.PROFILE_PIC_URL, picUrl);
        // The user is fetched after the property update, so the stored copy is the server's state
        // after the change.
        User user = UserApi2.getInstance().getUser(session, distinctId);
        ApplicationState.getInstance().setUser(user);
        return null;
    }

    @Override
    protected String getName() {
        // String.format prints a null Uri as "null", for example "UpdateUserPicTask[uri=null]".
        return String.format("UpdateUserPicTask[uri=%s]", imageUri);
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }
}
