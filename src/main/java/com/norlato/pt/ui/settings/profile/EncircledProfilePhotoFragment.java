/*
 * Shows the current user's profile photo in a circle with a progress view and a camera icon, and
 * drives the photo-change flow inherited from ProfilePhotoBaseFragment. Tapping the photo opens
 * the base class's photo options when the network is up. The upload that follows reports back
 * through uploadTask2, which is handed to the base class with setUploadTask. The photo is reloaded
 * from ApplicationState on every resume and on each user-updated broadcast received while resumed,
 * and loadProfileImage tells an optional OnPhotoLoadedListener when its load ends.
 */
package com.norlato.pt.ui.settings.profile;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norlato.api.b.ImageUrls;
import com.norlato.api.domain.ApiError;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.UnauthorizedException;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.core.network.NetworkUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.NorlaToImageView;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Fragment to show the user photo embedded inside a circle with its upload status.
 */

public final class EncircledProfilePhotoFragment extends ProfilePhotoBaseFragment
{
    /**
     * Callback for a host that needs to know when loadProfileImage has finished. It fires on
     * success and on failure alike, so it signals that the load has ended, not that an image is
     * shown.
     */
    public interface OnPhotoLoadedListener
    {
        /**
         * Called when photo loaded
         */
        void onPhotoLoaded();
    }

    /**
     * The view fields stay null until onViewCreated, which is why the callbacks below check them
     * before use.
     */
    private NorlaToImageView profileImage;
    private View progressView;
    private NorlaToImageView cameraIcon;
    private OnPhotoLoadedListener listener;

    /**
     * Reloads the photo whenever the user-updated action arrives. It is registered in onResume and
     * unregistered in onPause, so broadcasts sent while paused are missed; the reload in onResume
     * covers that gap.
     */
    private final IntentReceiverBase userUpdateReceiver = new IntentReceiverBase()
    {
        @Override
        protected void onIntentReceived(final Intent intent)
        {
            reloadData();
        }
    };

    /**
     * Listener given to the base class in onViewStateRestored; uploadPhoto in the base class
     * passes it to the task manager along with UpdateUserPicTask.
     */
    private TaskListener<Void> uploadTask2 = new TaskListener<Void>()
    {
        @Override
        protected void onStart()
        {
            super.onStart();

            // Task callbacks can arrive after the fragment has left its activity, when getString
            // and view updates are no longer valid.
            if (!isAdded() || isDetached()) return;

            User user = ApplicationState.getInstance().getUser();
            if (user == null) return;

            if (progressView != null)
            {
                progressView.setVisibility(View.VISIBLE);
            }

            // While uploading, the camera icon stays visible only if the user still has the
            // default image.
            if (cameraIcon != null)
                cameraIcon.setVisibility(user.isDefaultImageUrl() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        protected void onSuccess(Void resultObj)
        {
            super.onSuccess(resultObj);

            Logger.debug("EncircledImageProfilePhotoFragment","onUploadFinished");

            // The Picasso callback below uses progressView without a null check, so the method
            // returns here when either view is missing.
            if (!isAdded() || isDetached() || profileImage == null || progressView == null) return;

            User user = ApplicationState.getInstance().getUser();

            // Reads the user again after the upload, so the image loaded is the URL now held in
            // ApplicationState.
            final Uri uri = user != null ? Uri.parse(user.getImageUrl()) : null;

            Callback load = new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Logger.debug("EncircledImageProfilePhotoFragment","image load error success");
                    progressView.setVisibility(View.INVISIBLE);
                    if (cameraIcon != null)
                    {
                        // The icon is shown when the user has no URL or still has the default
                        // image. A successful load of a real photo hides it.
                        if ((user != null && user.isDefaultImageUrl()) || uri == null)
                        {
                            cameraIcon.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            cameraIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onError(Exception e)
                {
                    Logger.debug("EncircledImageProfilePhotoFragment","image load error");
                    progressView.setVisibility(View.INVISIBLE);
                    // A failed load leaves the placeholder or the default avatar showing, so the
                    // camera icon invites the user to try again.
                    if (cameraIcon != null) cameraIcon.setVisibility(View.VISIBLE);
                }
            };

            Picasso picasso = Picasso.get();

            // With no user or a default image, the bundled avatar is loaded instead of a remote
            // URL.
            if (user == null || user.isDefaultImageUrl())
            {
                picasso.load(R.drawable.default_avatar).into(profileImage, load);
                return;
            }

            picasso.load(uri).placeholder(R.drawable.default_avatar).into(profileImage, load);

        }

        @Override
        protected void onFailure(Exception e)
        {
            super.onFailure(e);

            if (!isAdded() || isDetached()) return;

            if (progressView != null) progressView.setVisibility(View.INVISIBLE);

            if (cameraIcon != null) cameraIcon.setVisibility(View.INVISIBLE);

            // For an UnauthorizedException the progress and icon are reset, but no toast is shown.
            if (e instanceof UnauthorizedException) return;

            FragmentActivity activity = getActivity();
            if (activity == null) return;

            String message = getString(R.string.profile_settings_upload_photo_error);

            // The server can send a field-specific message under the profile-picture property key.
            // A non-empty one replaces the generic upload error text.
            if (e instanceof NorlaToApiException)
            {
                ApiError apiError = ((NorlaToApiException) e).getErrorInfo();

                if (apiError != null)
                {
                    String error = (String) apiError.getFields().get(User.Property.PROFILE_PIC_URL.getKey());
                    if (!TextUtils.isEmpty(error)) message = error;
                }
            }

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    /* Lifecycle */

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup containerViewGroup,
                             Bundle savedInstanceState)
    {
        return layoutInflater.inflate(R.layout.f_profile_photo, containerViewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Find the widgets of the screen
        profileImage = view.findViewById(R.id.profile_image);
        progressView = view.findViewById(R.id.progress);
        cameraIcon = view.findViewById(R.id.photo_icon);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // The click handler is set here rather than in onViewCreated, but both run before the
        // fragment is started. Without a connection only a toast is shown and the options list is
        // not opened.
        profileImage.setOnClickListener(view ->
        {
            if (NetworkUtils.isConnected())
                showPhotoOptions();
            else
                Toast.makeText(getActivity(), R.string.error_no_network,
                        Toast.LENGTH_LONG).show();
        });

        // Setting the listener here puts it in place on each view creation, including after
        // recreation, before onActivityResult can start an upload.
        setUploadTask(uploadTask2);
    }

    /*
     * Lifecycle (continued)
     */

    @Override
    public void onResume()
    {
        super.onResume();

        // Listen for user updates
        final IntentFilter intentFilter = new IntentFilter();
        // The receiver only reacts to intents carrying exactly this action string.
        intentFilter.addAction("ApplicationState.ACTION_USER_UPDATED");
        userUpdateReceiver.registerLocal(intentFilter);

        // Reloading on each resume picks up changes to the user made while this fragment was
        // paused.
        reloadData();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregister broadcast receiver.
        userUpdateReceiver.unregisterLocal();
    }

    /* Public methods */

    @Override
    public void reloadData()
    {
        super.reloadData();
        // The base class's reload runs first, then the photo is refreshed from the current user.
        loadProfileImage();
    }

    /**
     * This has no effect if called before onViewCreated, because cameraIcon is still null then.
     */
    public void setIconResource(int resId)
    {
        if (cameraIcon != null) cameraIcon.setImageResource(resId);
    }

    /* Private methods */
    private void loadProfileImage()
    {
        // Without the image view there is nothing to load into, so the listener is not notified
        // either.
        if (profileImage == null) return;

        User user = ApplicationState.getInstance().getUser();
        final String url = user != null ? user.getImageUrl() : null;
        // A null user gives a null URL, which TextUtils.isEmpty treats as empty, so
        // user.isDefaultImageUrl() is never reached with a null user. For example, no user means
        // isDefaultImage is true and the bundled avatar is loaded.
        final boolean isDefaultImage = TextUtils.isEmpty(url) || user.isDefaultImageUrl();

        if(cameraIcon != null)
        {
            if(isDefaultImage || user.isDefaultImageUrl())
            {
                cameraIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                cameraIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Cancelling any pending request stops an older load from finishing later and overwriting
        // the image chosen now.
        Picasso.get().cancelRequest(profileImage);

        if (!isDefaultImage)
        {
            // The requested size comes from the fragment root's layout params. Without a view, the
            // plain URL is used.
            View view = getView();

            // Request the image at the size of the view's layout
            String imageUrl;
            if(view != null)
            {
                imageUrl = ImageUrls.imageSizeUrl(url
                        , view.getLayoutParams().width
                        , view.getLayoutParams().height);
            }
            else
            {
                imageUrl = url;
            }

            // Load the user's profile image.
            Picasso.get().load(imageUrl).fit().centerCrop().placeholder(R.drawable.default_avatar)
                    .into(profileImage, new Callback()
                    {
                        // Only the progress view is hidden on success; the camera icon keeps the
                        // visibility set above.
                        @Override
                        public void onSuccess()
                        {
                            if(progressView != null)
                            {
                                progressView.setVisibility(View.INVISIBLE);
                            }

                            if (listener != null)
                                listener.onPhotoLoaded();

                        }

                        @Override
                        public void onError(final Exception ex)
                        {
                            // A failed remote load still ends the load for the listener, and the
                            // camera icon is shown over the placeholder.
                            if (listener != null) listener.onPhotoLoaded();

                            if (cameraIcon != null) cameraIcon.setVisibility(View.VISIBLE);
                            if (progressView != null)
                                progressView.setVisibility(View.INVISIBLE);
                        }
                    });
        }
        else
        {
            // Just set default image
            Picasso.get().load(R.drawable.default_avatar).into(profileImage, new Callback()
            {
                // The default avatar path never touches the progress view; it only notifies the
                // listener.
                @Override
                public void onSuccess()
                {
                    if (listener != null)
                        listener.onPhotoLoaded();
                }

                @Override
                public void onError(final Exception e)
                {
                    if (listener != null) listener.onPhotoLoaded();
                }
            });
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null disables
     * notification.
     */
    public void setListener(OnPhotoLoadedListener listener)
    {
        this.listener = listener;
    }
}
