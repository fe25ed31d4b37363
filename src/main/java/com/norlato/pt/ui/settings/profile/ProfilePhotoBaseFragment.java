/*
 * Lets the user replace the profile photo by taking a picture, picking one from the gallery, or
 * choosing the option checked by hasFacebookPhoto. Camera and gallery pictures are cropped to a
 * square and then uploaded. showPhotoOptions either starts the only available camera or gallery
 * path at once or shows ChangePhotoDialogFragment, whose clicks arrive in pickerListener as string
 * resource ids. Camera and gallery results return through onActivityResult to cropPhoto, and the
 * crop result goes to uploadPhoto. uploadPhoto runs UpdateUserPicTask with the listener a subclass
 * set through setUploadTask. The camera and crop file uris are kept across recreation through the
 * saved instance state.
 */
package com.norlato.pt.ui.settings.profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norlato.api.domain.auth.Service;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.file.FileUtils;
import com.norlato.core.logging.Logger;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.state.ServiceCatalog;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.user.UpdateUserPicTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Base fragment that lets the user take, pick, crop and upload a profile photo.
 */
abstract class ProfilePhotoBaseFragment extends BaseFragment
{
    /**
     * These are the only content types isAcceptedImage lets through from the gallery; the match is
     * exact and case-sensitive.
     */
    private static final String[] IMAGE_MIME_TYPES = new String[]{"image/jpeg", "image/png"};

    /**
     * The three request codes must differ so that onActivityResult can tell camera, gallery and
     * crop results apart.
     */
    private static final int REQUEST_CAMERA_CODE = 546;
    private static final int REQUEST_GALLERY_CODE = 547;
    private static final int REQUEST_CROP_CODE = 548;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the two uris across
     * recreation.
     */
    private static final String KEY_PICTURE_PATH = "KEY_PICTURE_PATH";
    private static final String KEY_CROPPED_PICTURE_PATH = "KEY_CROPPED_PICTURE_PATH";

    /**
     * Set by a subclass; EncircledProfilePhotoFragment sets it in onViewStateRestored. uploadPhoto
     * passes whatever is held here to the task manager.
     */
    private TaskListener<Void> uploadTask;

    /**
     * Output file the camera was told to write to. It is the fallback when the camera result
     * carries no data uri.
     */
    private Uri pictureUri;
    /**
     * File uri of the crop output, kept in file form because the upload reads a file path. It is
     * the fallback when the crop result carries no data uri.
     */
    private Uri croppedPictureUri;

    private DialogInterface.OnClickListener pickerListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
            // The dialog reports the chosen string resource id, not the row position, because
            // ChangePhotoDialogFragment maps the position through its item ids. That lets this
            // switch match on the same ids that showPhotoOptions put in the list.
            switch(which)
            {
                case R.string.profile_settings_take_photo:
                    takePhoto();
                    break;
                case R.string.profile_settings_choose_existing:
                    pickFromGallery();
                    break;
                case R.string.profile_settings_use_facebook_photo:
                    // This option skips camera, gallery and crop, and starts the upload with a
                    // null uri.
                    uploadPhoto(null);
                    break;
            }
        }
    };

    /**
     * Sets Upload task.
     *
     * @param uploadTask Upload task.
     */
    public void setUploadTask(TaskListener<Void> uploadTask)
    {
        this.uploadTask = uploadTask;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // State is restored here, before onActivityResult can be delivered, so a result arriving
        // after process death still finds the uris.
        super.onCreate(savedInstanceState);

        // Restore state
        if (savedInstanceState != null)
        {
            String picturePath = savedInstanceState.getString(KEY_PICTURE_PATH);
            if (picturePath != null) pictureUri = Uri.parse(picturePath);

            String croppedPath = savedInstanceState.getString(KEY_CROPPED_PICTURE_PATH);
            if (croppedPath != null) croppedPictureUri = Uri.parse(croppedPath);
        }

        // hasFacebookPhoto reads ServiceCatalog, which is asked to refresh each time the fragment
        // is created.
        ServiceCatalog.getInstance().refreshServices();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // On recreation the dialog is restored by the fragment manager, but its listener is not.
        // Only item ids are in its saved state, so pickerListener is attached again here.
        if (savedInstanceState != null)
        {
            // Try to find the restored dialog
            ChangePhotoDialogFragment dialog = (ChangePhotoDialogFragment) getChildFragmentManager()
                    .findFragmentByTag("DIALOG_FRAGMENT_TAG");
            // The lookup tag must match the one used in showPhotoOptions, or a restored dialog's
            // clicks would go nowhere.
            if (dialog != null) dialog.setItemListener(pickerListener);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only non-null uris are written; a missing key restores as null in onCreate.
        if (pictureUri != null) outState.putString(KEY_PICTURE_PATH, pictureUri.toString());
        if (croppedPictureUri != null)
            outState.putString(KEY_CROPPED_PICTURE_PATH, croppedPictureUri.toString());


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The network check comes before the result code, so while offline every result, including
        // a cancel, shows this toast and is dropped without cropping or uploading.
        if (!NetworkUtils.isConnected())
        {
            Toast.makeText(getActivity(), R.string.error_no_network,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Cancelled or failed activities end the flow silently.
        if (resultCode != Activity.RESULT_OK) return;

        Uri uri;
        switch (requestCode)
        {
            // Some camera apps return the uri in the result, and others only write to EXTRA_OUTPUT
            // and return no data, so resolveCameraUri falls back to pictureUri.
            case REQUEST_CAMERA_CODE:
                // Try to crop picture
                uri = resolveCameraUri(data);
                cropPhoto(uri);
                break;
            case REQUEST_GALLERY_CODE:
                // Resolve picture from the gallery
                uri = getIntentData(data);
                // Only content uris whose resolver type is exactly image/jpeg or image/png go on
                // to cropping; anything else shows a toast.
                if (isAcceptedImage(uri))
                {
                    cropPhoto(uri);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.profile_settings_image_not_acceptable,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CROP_CODE:
                // The crop app writes to the output uri given in cropPhoto, and croppedPictureUri
                // is the file form of that same file, used when the result has no data uri.
                uri = resolveCroppedUri(data);
                if (uri != null)
                {
                    uploadPhoto(uri);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.profile_settings_upload_photo_error,
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    protected void showPhotoOptions()
    {
        // Each option is listed only if a matching app or connected service exists right now.
        boolean hasCamera = hasCameraApp(getContext());
        boolean hasGallery = hasGalleryApp(getContext());
        boolean hasFacebook = hasFacebookPhoto();

        // Get resource id list of the items to display on the list:
        ArrayList<Integer> itemIds = new ArrayList<>();
        if (hasCamera) itemIds.add(R.string.profile_settings_take_photo);
        if (hasGallery) itemIds.add(R.string.profile_settings_choose_existing);
        if (hasFacebook) itemIds.add(R.string.profile_settings_use_facebook_photo);

        // No options at all means the tap does nothing.
        if (itemIds.size() > 0)
        {
            // With a single option, camera or gallery starts directly. A lone third option still
            // goes through the dialog. For example, camera plus gallery gives a two-row dialog,
            // gallery alone opens the picker at once, and only hasFacebookPhoto true shows a
            // one-row dialog.
            if (itemIds.size() == 1 && hasCamera)
            {
                takePhoto();
            }
            else if (itemIds.size() == 1 && hasGallery)
            {
                pickFromGallery();
            }
            else
            {
                // Show the dialog:
                ChangePhotoDialogFragment alert = ChangePhotoDialogFragment
                        .newInstance(itemIds, pickerListener);
                // The dialog is added to the child fragment manager under the tag that
                // onActivityCreated searches for.
                alert.show(getChildFragmentManager(), "DIALOG_FRAGMENT_TAG");
            }
        }
    }

    private Uri resolveCameraUri(Intent data)
    {
        // A data uri in the result wins; otherwise the file prepared by takePhoto is used, which
        // may also be null.
        return data != null && data.getData() != null ? data.getData() : pictureUri;
    }

    private Uri resolveCroppedUri(Intent data)
    {
        // Same rule as resolveCameraUri, with the crop output file as the fallback.
        return data != null && data.getData() != null ? data.getData() : croppedPictureUri;
    }

    private static Uri getIntentData(Intent data)
    {
        // Gallery results carry the chosen picture as the intent's data; there is no fallback.
        return data != null ? data.getData() : null;
    }

    /**
     * Call camera intent
     */
    private void takePhoto()
    {
        // Cleared first, so any failure below leaves it null and leads to the error toast.
        pictureUri = null;
        try
        {
            File cacheDir = FileUtils.getCacheDir();
            File picturesDir = new File(cacheDir, "/ProfilePictures");
            // The directory is emptied before each capture. That also removes the fixed-name crop
            // output from cropPhoto, since both use the same folder. The directory is only cleaned
            // if it exists or was just created.
            if (picturesDir.isDirectory() || picturesDir.mkdirs())
            {
                // Clean pictures cache
                org.apache.commons.io.FileUtils.cleanDirectory(picturesDir);
            }

            // createTempFile gives each capture a unique name inside the cleaned folder.
            File file = File.createTempFile("profile_picture", ".jpeg", picturesDir);
            pictureUri = FileUtils.getFileUri(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (pictureUri != null)
        {
            //Launch the camera app
            final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT set, the camera writes the full picture to this uri, which is why
            // the result often has no data uri.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());

            // These flags let the camera app read and write the uri, which is the intent's extra
            // rather than its data.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            try
            {
                // If no camera app handles the intent, the user gets a dialog that can open a
                // store search for one.
                startActivityForResult(cameraIntent, REQUEST_CAMERA_CODE);
            }
            catch (ActivityNotFoundException e)
            {
                AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
                builder.setTitleId(R.string.profile_settings_camera_not_available);
                builder.setPositiveButton(R.string.find, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        AppPathNavigator.openPath(getContext(), "market://search?q=camera");
                    }
                });
                builder.setNegativeButton(R.string.dismiss, new AlertDialogFragment.NoOpClickListener());
                // The alert goes to this fragment's own fragment manager, not the child manager
                // used for the photo options dialog.
                builder.build().showInManager(getFragmentManager());
            }
        }
        else
        {
            Toast.makeText(getActivity(), R.string.profile_settings_upload_photo_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Call gallery intent
     */
    private void pickFromGallery()
    {
        // This is the same intent that hasGalleryApp resolves, so the option is listed only when
        // this launch can find an app.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        try
        {
            // Like takePhoto, a missing app leads to a dialog offering a store search.
            startActivityForResult(galleryIntent, REQUEST_GALLERY_CODE);
        }
        catch (ActivityNotFoundException e)
        {
            AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
            builder.setTitleId(R.string.profile_settings_gallery_not_available);
            builder.setPositiveButton(R.string.find, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    AppPathNavigator.openPath(getContext(), "market://search?q=gallery");
                }
            });
            builder.setNegativeButton(R.string.dismiss, new AlertDialogFragment.NoOpClickListener());
            builder.build().showInManager(getFragmentManager());
        }
    }

    /**
     * Upload selected photo
     *
     * @param uri Photo uri
     */
    private void uploadPhoto(Uri uri)
    {
        // The upload result reaches the UI only through uploadTask, the listener a subclass
        // registered.
        NorlaToApplication.getInstance().getTaskManager().execute(new UpdateUserPicTask(uri), uploadTask);

    }

    /**
     * Crop selected photo
     *
     * @param uri Photo uri.
     */
    private void cropPhoto(Uri uri)
    {
        // Cleared first, so a storage failure below leaves it null and stops the crop from
        // starting.
        croppedPictureUri = null;

        // A null uri here means the camera or gallery gave nothing usable.
        if (uri == null)
        {
            Toast.makeText(getActivity(), R.string.profile_settings_upload_photo_error, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Uri cropOutputUri = null;
            try
            {
                File cacheDir = FileUtils.getCacheDir();
                File picturesDir = new File(cacheDir, "/ProfilePictures");
                // The result of mkdirs is not checked; if the folder is missing, the crop app
                // simply has nowhere to write.
                picturesDir.mkdirs();

                File croppedPictureFile = new File(picturesDir, "cropped_profile_picture");
                // The output has a fixed name, so any earlier crop is deleted first and each crop
                // starts from no file.
                croppedPictureFile.delete();

                // The upload reads a file path; only the crop app gets the content uri.
                croppedPictureUri = Uri.fromFile(croppedPictureFile);
                cropOutputUri = FileUtils.getFileUri(croppedPictureFile);
            }
            catch (ExternalStorageUnavailableException e)
            {
                e.printStackTrace();
            }

            // This is null only when getCacheDir threw, and then nothing is launched and no toast
            // is shown.
            if (croppedPictureUri != null)
            {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");

                // set crop properties
                intent.putExtra("crop", "true");
                // indicate aspect of desired crop
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                // indicate output X and Y
                intent.putExtra("outputX", 512);
                intent.putExtra("outputY", 512);
                intent.putExtra("scale", true);
                intent.putExtra("scaleUpIfNeeded", true);
                //If return data is set to true, one parameter named data will be passed to the onActivityResult method.
                intent.putExtra("return-data", false);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);

                // Read and write access to the source uri is added only when its authority equals
                // FileUtils.authority. Other sources, such as gallery uris, get no flags here.
                if (FileUtils.authority.equals(uri.getAuthority()))
                {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // The crop app writes its result to the app's own output uri.
                Context context = getContext();
                // Intent flags cover the intent's data, not the EXTRA_OUTPUT uri. So every
                // activity that can handle the crop intent is granted explicit read and write
                // access to the output uri.
                for (ResolveInfo info : context.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
                {
                    context.grantUriPermission(info.activityInfo.packageName, cropOutputUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                try
                {
                    // Without an app for the crop action, the failure is only logged, and the
                    // picture is neither cropped nor uploaded.
                    startActivityForResult(intent, REQUEST_CROP_CODE);
                }
                catch (ActivityNotFoundException e)
                {
                    Logger.debug("ProfilePhotoFragment", "Device doesn't support the crop action");
                }
            }
        }
    }

    private static boolean hasFacebookPhoto()
    {
        // True only if the catalog has this service and it is connected; an unknown service counts
        // as unavailable.
        Service service = ServiceCatalog.getInstance().findService("facebook");
        return service != null && service.isConnected();
    }

    private static boolean hasCameraApp(Context context)
    {
        // resolveActivity returns null when no installed app handles image capture, which hides
        // the camera option.
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        return cameraIntent.resolveActivity(context.getPackageManager()) != null;
    }

    private static boolean hasGalleryApp(Context context)
    {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return galleryIntent.resolveActivity(context.getPackageManager()) != null;
    }

    private static boolean isAcceptedImage(Uri uri)
    {
        // Resolves the type through the application's content resolver, then requires an exact
        // match with one of IMAGE_MIME_TYPES.
        String mimeType = NorlaToApplication.getInstance().getContentResolver().getType(uri);
        boolean isAcceptedType = false;
        for (final String type : IMAGE_MIME_TYPES)
        {
            if (type.equals(mimeType))
            {
                isAcceptedType = true;
                break;
            }
        }
        return isAcceptedType;
    }

}
