// Stand-in for the support mediarouter library (not served here): the dialog fragment that hosts a
// MediaRouteChooserDialog for a route selector.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouteSelector;

import java.util.ArrayList;

public class MediaRouteChooserDialogFragment extends DialogFragment {

    private static final String ARGUMENT_CATEGORIES = "selector_categories";

    public MediaRouteChooserDialogFragment() {
        setCancelable(true);
    }

    public MediaRouteSelector getRouteSelector() {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        Bundle args = getArguments();
        // The library keeps the whole selector in the arguments as a Bundle; this stub stores just
        // its category list and builds a new selector from it on every call.
        ArrayList<String> categories = args != null ? args.getStringArrayList(ARGUMENT_CATEGORIES) : null;
        if (categories != null) {
            for (String category : categories) {
                builder.addControlCategory(category);
            }
        }
        return builder.build();
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putStringArrayList(ARGUMENT_CATEGORIES, new ArrayList<>(selector.getControlCategories()));
        setArguments(args);
        Dialog dialog = getDialog();
        if (dialog instanceof MediaRouteChooserDialog) {
            ((MediaRouteChooserDialog) dialog).setRouteSelector(selector);
        }
    }

    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MediaRouteChooserDialog dialog = onCreateChooserDialog(getContext(), savedInstanceState);
        dialog.setRouteSelector(getRouteSelector());
        return dialog;
    }
}
