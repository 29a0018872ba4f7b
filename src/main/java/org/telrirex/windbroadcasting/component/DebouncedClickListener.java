package org.telrirex.windbroadcasting.component;

import android.view.View;

/**
 * OnClickListener with debounce feature.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
	/**
	 * This flag is static, so one accepted click blocks every debounced listener for 1000 ms.
	 */
	private static boolean enabled = true;

	private static final Runnable reenableTask = new Runnable() {
		@Override
		public void run() {
			enabled = true;
		}
	};

	// Called for clicks that pass the debounce
	public abstract void onClicked(View v);

	// Overriding onClick from View.OnClickListener
	@Override
	public final void onClick(View v) {
		if (enabled) {
			enabled = false;
			v.postDelayed(reenableTask, 1000);
			onClicked(v);
		}
	}
}
