/*
 * Watches the activity's decor view on every layout pass and compares the window's visible height
 * with the last height it kept. A drop of more than 200 pixels reports the keyboard as shown, and
 * a rise of more than 200 reports it as hidden. setListener creates the watcher and attaches the
 * callback.
 */
package com.qk.plugin.customservice.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes, from how much the window's visible height changes.
 */
public class SoftKeyBoardListener {
	// Smaller changes are bars or resizes, not a keyboard
	private static final int KEYBOARD_MIN_HEIGHT = 200;

	private View rootView;
	private int rootViewVisibleHeight;
	private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;

	private SoftKeyBoardListener(Activity activity) {
		rootView = activity.getWindow().getDecorView();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int visibleHeight = r.height();
				// The first layout pass only records the starting height and reports nothing.
				if (rootViewVisibleHeight == 0) {
					rootViewVisibleHeight = visibleHeight;
					return;
				}
				int change = rootViewVisibleHeight - visibleHeight;
				// Small changes leave the stored height unchanged, so they can add up. With a
				// stored 1800, a pass at 1700 is ignored, and a later pass at 1550 reports the
				// keyboard shown with a height of 250.
				if (Math.abs(change) <= KEYBOARD_MIN_HEIGHT) {
					return;
				}
				// The stored height is updated before the null check, so it still follows the
				// keyboard while no callback is set.
				rootViewVisibleHeight = visibleHeight;
				if (onSoftKeyBoardChangeListener == null) {
					return;
				}
				if (change > 0) {
					onSoftKeyBoardChangeListener.keyBoardShow(change);
				} else {
					onSoftKeyBoardChangeListener.keyBoardHide(-change);
				}
			}
		});
	}

	public static void setListener(Activity activity, OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener) {
		// The callback is attached after the constructor has registered the layout listener;
		// layout passes run later on the UI thread.
		new SoftKeyBoardListener(activity).onSoftKeyBoardChangeListener = onSoftKeyBoardChangeListener;
	}

	public interface OnSoftKeyBoardChangeListener {
		void keyBoardShow(int height);

		void keyBoardHide(int height);
	}
}
