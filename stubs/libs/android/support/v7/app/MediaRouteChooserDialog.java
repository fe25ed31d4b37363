// Stand-in for the support mediarouter library (not served here): a dialog listing the routes that match its
// selector; tapping one selects it. With no cast devices the list is empty and says so.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteChooserDialog extends Dialog {

    private final MediaRouter router;
    private final MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            dismiss();
        }
    };

    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;
    private final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    private boolean attached;

    public MediaRouteChooserDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteChooserDialog(Context context, int theme) {
        super(context, theme);
        router = MediaRouter.getInstance(context);
    }

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        if (!this.selector.equals(selector)) {
            this.selector = selector;
            if (attached) {
                router.removeCallback(callback);
                router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            }
            refreshRoutes();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");

        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < routes.size()) {
                    router.selectRoute(routes.get(position));
                    dismiss();
                }
            }
        });
        emptyView = new TextView(context);
        emptyView.setText("No devices found");
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        emptyView.setPadding(padding, padding, padding, padding);

        root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        refreshRoutes();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        refreshRoutes();
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        router.removeCallback(callback);
        super.onDetachedFromWindow();
    }

    /** Lists the routes that are not the default route and match the selector. */
    public void refreshRoutes() {
        routes.clear();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            // Unlike the library's chooser, routes are neither checked for being enabled nor
            // sorted by name, and there is no filter hook to override, so the list keeps the
            // router's own order with only the default route left out.
            if (!route.isDefault() && route.matchesSelector(selector)) {
                routes.add(route);
            }
        }
        if (adapter != null) {
            adapter.clear();
            for (MediaRouter.RouteInfo route : routes) {
                adapter.add(route.getName());
            }
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(routes.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
