/*
 * Stand-in for Nokia UI's DirectGraphics, which no package registry serves: only the member the
 * game calls, really drawing on the MIDP Graphics it wraps (see DirectUtils).
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	/** Fills the polygon of count points (xs[i] + xOffset, ys[i] + yOffset) with an ARGB colour, alpha blended. */
	void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb);
}
