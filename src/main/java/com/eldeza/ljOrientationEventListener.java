package com.eldeza;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Snaps raw sensor degrees to 0, 90, 180 or 270 only when a reading falls strictly within 10
 * degrees of one; for example, 85 becomes 90. Readings between these bands, such as 45, keep the
 * previous value. eldeza reads mOrientation when it rotates a captured photo.
 */
public class ljOrientationEventListener extends OrientationEventListener {
	/**
	 * Starts at 0 and holds only 0, 90, 180 or 270.
	 */
	public int mOrientation;

	public ljOrientationEventListener(Context context, int rate) {
		super(context, rate);
	}

	public ljOrientationEventListener(Context context) {
		super(context);
	}

	@Override
	public void onOrientationChanged(int rotation) {
		if (rotation == ORIENTATION_UNKNOWN) {
			return;
		}

		int newOrientation = mOrientation;

		if (rotation > 350 || rotation < 10) {
			newOrientation = 0;
		} else if (rotation > 80 && rotation < 100) {
			newOrientation = 90;
		} else if (rotation > 170 && rotation < 190) {
			newOrientation = 180;
		} else if (rotation > 260 && rotation < 280) {
			newOrientation = 270;
		}

		if (newOrientation != mOrientation) {
			mOrientation = newOrientation;
		}
	}
}
