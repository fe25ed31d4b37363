/*
 * Shows the profile settings layout. When the signed-in user still has the default image, it swaps
 * the camera icon of the embedded EncircledProfilePhotoFragment for a different drawable.
 */
package com.norlato.pt.ui.settings.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.api.domain.user.User;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.state.ApplicationState;

/**
 * Fragment that displays data for the profile screen.
 */
public class ProfileSettingsFragment extends BaseFragment
{
    /**
     * Child fragment declared in the layout and looked up by its id; it is null if the layout does
     * not contain it.
     */
    private EncircledProfilePhotoFragment photoFragment;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup containerViewGroup, Bundle savedInstance)
    {
        return layoutInflater.inflate(R.layout.f_settings_profile, containerViewGroup, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Configure the photo fragment
        photoFragment = (EncircledProfilePhotoFragment) getChildFragmentManager()
                .findFragmentById(R.id.profile_photo);

        User user = ApplicationState.getInstance().getUser();

        // The icon changes only for a user with the default image; otherwise the layout's own icon
        // is left in place.
        if(photoFragment != null && user != null && user.isDefaultImageUrl())
        {
            photoFragment.setIconResource(R.drawable.ic_photo_blue);
        }
    }

}
