/*
 * A static check with no instances: it asks the system accessibility manager and reports true only
 * when accessibility is on and touch exploration is on too.
 */
package accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/**
 * Tells whether a spoken-feedback assistant is on.
 */
public final class AccessibilityHelper {
	private AccessibilityHelper() {
	}

	public static boolean isAccessibilityEnabled(Context context) {
		AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// A missing manager counts as off, and accessibility on without touch exploration also
		// gives false.
		return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
	}
}
