/*
 * Stand-in for Nokia UI's DirectUtils, which no package registry serves: getDirectGraphics wraps a
 * MIDP Graphics in a DirectGraphics that fills polygons scanline by scanline, blending the ARGB
 * colour over what is drawn through Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Only getDirectGraphics here, while Nokia's DirectUtils also creates images.
 */
public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
				int top = Integer.MAX_VALUE;
				int bottom = Integer.MIN_VALUE;
				for (int i = 0; i < count; i++) {
					top = Math.min(top, ys[i] + yOffset);
					bottom = Math.max(bottom, ys[i] + yOffset);
				}
				int[] crossings = new int[count];
				int[] span = new int[0];
				for (int y = top; y < bottom; y++) {
					// each edge that the row's centre line crosses adds one x, kept in order
					int n = 0;
					for (int i = 0, j = count - 1; i < count; j = i++) {
						int y0 = ys[j] + yOffset, y1 = ys[i] + yOffset;
						if ((y0 <= y) != (y1 <= y)) {
							int x = xs[j] + xOffset + (int) ((long) (2 * (y - y0) + 1) * (xs[i] - xs[j]) / (2 * (y1 - y0)));
							int k = n++;
							for (; k > 0 && crossings[k - 1] > x; k--) {
								crossings[k] = crossings[k - 1];
							}
							crossings[k] = x;
						}
					}
					// the row is inside between each pair of crossings
					for (int k = 0; k + 1 < n; k += 2) {
						int width = crossings[k + 1] - crossings[k];
						if (width > span.length) {
							span = new int[width];
							for (int p = 0; p < width; p++) {
								span[p] = argb;
							}
						}
						if (width > 0) {
							g.drawRGB(span, 0, width, crossings[k], y, width, 1, true);
						}
					}
				}
			}
		};
	}
}
