/*
 * Turns an incoming intent into a freestyle preview. It reads a template id from the last path
 * segment of the intent data, and an optional parcelable template and animation point from the
 * extras. It passes whichever of these are present to a FreestylePreviewBuilder and shows the
 * result through ActivityNavigator.show.
 */
package com.norlato.pt.ui.session.freestyle;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlato.api.domain.session.SessionTemplate;
import com.norlato.core.ui.ActivityNavigator;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseActivity;

public class FreestylePreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();

        // An intent with no data URI ends the activity at once, even if its extras hold a
        // template.
        if (data == null) {
            finish();
            return;
        }

        String templateId = data.getLastPathSegment();
        Bundle extras = getIntent().getExtras();
        SessionTemplate template = (extras != null) ? (SessionTemplate) extras.getParcelable("EXTRA_TEMPLATE") : null;

        // Either source is enough. For example, data with an empty last segment plus an
        // EXTRA_TEMPLATE extra still goes on to the preview.
        if (TextUtils.isEmpty(templateId) && template == null) {
            finish();
        } else {
            FreestylePreviewBuilder builder = new FreestylePreviewBuilder();

            if (!TextUtils.isEmpty(templateId)) {
                builder.withTemplateId(templateId);
            }

            if (template != null) {
                builder.withTemplate(template);
            }


            // The animation point is passed on only when the key exists, so a missing key leaves
            // the builder's default in place.
            if (extras != null && extras.containsKey("ANIMATION_POINT")) {
                builder.withAnimationPoint(extras.getIntArray("ANIMATION_POINT"));
            }

            findViewById(android.R.id.content).setBackgroundColor(getResources().getColor(R.color.white));
            ActivityNavigator.show(this, builder.build());
        }
    }
}
