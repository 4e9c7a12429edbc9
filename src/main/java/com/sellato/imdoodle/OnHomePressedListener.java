/*
 * Callbacks HomeWatcher calls for the "homekey" and "recentapps" close-dialog reasons.
 */
package com.sellato.imdoodle;

public interface OnHomePressedListener {
	void onHomePressed();

	void onHomeLongPressed();
}
