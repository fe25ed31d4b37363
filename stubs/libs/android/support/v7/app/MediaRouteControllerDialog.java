// Stand-in for the support mediarouter library (not served here): a dialog for the selected route showing its name,
// an art area, a main control strip, a (here empty) volume group list and a "Stop casting" button that goes back to
// the default route. The views carry the app's ids mr_default_control, mr_art, mr_media_main_control and
// mr_volume_group_list (looked up by name) and android.R.id.button1.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MediaRouteControllerDialog extends Dialog {

    private static final int ART_HEIGHT_DP = 160;
    private static final int MAIN_CONTROL_HEIGHT_DP = 64;

    private final MediaRouter router;
    private final MediaRouter.RouteInfo route;
    private final MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route == MediaRouteControllerDialog.this.route) {
                dismiss();
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route == MediaRouteControllerDialog.this.route) {
                dismiss();
            }
        }
    };

    public MediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
        router = MediaRouter.getInstance(context);
        route = router.getSelectedRoute();
    }

    public MediaRouter.RouteInfo getRoute() {
        return route;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int artHeight = (int) (ART_HEIGHT_DP * density);
        int mainHeight = (int) (MAIN_CONTROL_HEIGHT_DP * density);
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(route.getName());
        title.setPadding(padding, padding, padding, padding);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The default control holds the art above the main control strip, so its height is the sum of both.
        FrameLayout defaultControl = new FrameLayout(context);
        defaultControl.setId(idFor(context, "mr_default_control"));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        ImageView art = new ImageView(context);
        art.setId(idFor(context, "mr_art"));
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        column.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, artHeight));
        LinearLayout mainControl = new LinearLayout(context);
        mainControl.setId(idFor(context, "mr_media_main_control"));
        mainControl.setGravity(Gravity.CENTER_VERTICAL);
        mainControl.setPadding(padding, 0, padding, 0);
        // The strip holds only this fixed line of text; the library's dialog fills it from the
        // media session's metadata and playback state, which this stub never reads.
        TextView status = new TextView(context);
        status.setText("Casting to " + route.getName());
        mainControl.addView(status);
        column.addView(mainControl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainHeight));
        defaultControl.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(defaultControl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, artHeight + mainHeight));

        // Nothing is ever added to this list, so it stays empty even for group routes, where the
        // library shows a volume slider for each member.
        LinearLayout volumeGroupList = new LinearLayout(context);
        volumeGroupList.setId(idFor(context, "mr_volume_group_list"));
        volumeGroupList.setOrientation(LinearLayout.VERTICAL);
        root.addView(volumeGroupList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button stop = new Button(context);
        stop.setId(android.R.id.button1);
        stop.setText("Stop casting");
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The library's stop button calls unselect with the stopped reason; this stub
                // selects the default route instead, so unselect callbacks receive
                // UNSELECT_REASON_ROUTE_CHANGED.
                router.selectRoute(router.getDefaultRoute());
                dismiss();
            }
        });
        root.addView(stop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        router.addCallback(new android.support.v7.media.MediaRouteSelector.Builder().build(), callback,
                MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
    }

    @Override
    public void onDetachedFromWindow() {
        router.removeCallback(callback);
        super.onDetachedFromWindow();
    }

    /**
     * The library uses its own resource ids; here the ids are looked up in the app's package, and
     * a name the app does not define gets a newly generated id.
     */
    private static int idFor(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.generateViewId();
    }
}
