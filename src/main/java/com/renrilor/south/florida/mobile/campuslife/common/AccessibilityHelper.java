/*
 * Wraps the system accessibility manager, reached through a stored context, to post a delayed
 * accessibility event on a view. It also sets the accessibility importance of each direct child of
 * a view group.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import java.util.concurrent.TimeUnit;

public class AccessibilityHelper {

	private Context context;

	public AccessibilityHelper(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing for a null view or when accessibility is off. Otherwise event type 8 is sent
	 * through the view's queue one second (1000 ms) later.
	 */
	public void sendDelayedAccessibilityEvent(final View view) {
		if (view == null || !isAccessibilityEnabled()) {
			return;
		}

		view.postDelayed(() -> view.sendAccessibilityEvent(8), TimeUnit.SECONDS.toMillis(1));
	}

	/**
	 * Only direct children change, each to importance value 4; grandchildren are not visited.
	 */
	public void hideChildrenFromAccessibility(ViewGroup viewGroup) {
		for(int i = 0; i < viewGroup.getChildCount();i++){
			ViewCompat.setImportantForAccessibility(viewGroup.getChildAt(i), 4);
		}
	}

	public boolean isAccessibilityEnabled() {
		AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// A missing service counts as disabled rather than failing.
		return accessibilityManager != null && accessibilityManager.isEnabled();
	}

	/**
	 * Counterpart of the hide method, setting each direct child to importance value 1.
	 */
	public void showChildrenToAccessibility(ViewGroup viewGroup) {
		for(int i = 0; i < viewGroup.getChildCount();i++){
			ViewCompat.setImportantForAccessibility(viewGroup.getChildAt(i), 1);
		}
	}
}
