/*
 * A single-method interface, so a lambda can implement it; the bar itself is passed along.
 */
package com.gardafen.members.sdk.views;

/**
 * Told when the progress of a SeekBarView changes; fromUser is false for a change that code set.
 */
public interface OnSeekBarProgressChangeListener {
	void onProgressChanged(SeekBarView seekBar, int progress, boolean fromUser);
}
