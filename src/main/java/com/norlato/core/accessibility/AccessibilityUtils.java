package com.norlato.core.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public final class AccessibilityUtils {

    /**
     * Returns true when accessibility and touch exploration are both enabled.
     *
     * @param  context context used to look up the accessibility service
     * @return whether touch exploration is active
     */
    public static boolean isTouchExplorationActive(final Context context) {
        // This assumes the service exists; a null manager would throw on the next line.
        final AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        final boolean accessibilityEnabled = accessibilityManager.isEnabled();
        final boolean touchExplorationEnabled = accessibilityManager.isTouchExplorationEnabled();

        // Touch exploration alone does not count; accessibility must also be enabled.
        return accessibilityEnabled && touchExplorationEnabled;
    }
}
