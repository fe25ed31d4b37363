// Stand-in for the support mediarouter library (not served here): makes the chooser and controller dialog fragments a
// MediaRouteButton shows.
package android.support.v7.app;

public class MediaRouteDialogFactory {

    private static final MediaRouteDialogFactory sDefault = new MediaRouteDialogFactory();

    public MediaRouteDialogFactory() {
    }

    public static MediaRouteDialogFactory getDefault() {
        return sDefault;
    }

    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
