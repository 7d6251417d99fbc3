/*
 * Cubic ease-in-out timing curve, slow at both ends; input 0.25 doubles to 0.5 and returns 0.0625.
 */
package me.welvelor.keyblu.ui;

import android.animation.TimeInterpolator;

public class EaseInOutCubicInterpolator implements TimeInterpolator {

	@Override
	public float getInterpolation(float input) {
		if ((input *= 2) < 1) {
			return 0.5f * input * input * input;
		}
		return 0.5f * ((input -= 2) * input * input + 2);
	}

}
