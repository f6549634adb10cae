/*
 * Holds the size, position, anchor gravity and scale of one bitmap layer inside a LayerDrawable,
 * and writes them back to it. Offsets are measured from the anchored edge. With RIGHT or BOTTOM
 * gravity they are negative distances from the layers' right or bottom bound; otherwise they are
 * plain left or top coordinates. setPosition and setScale update the fields and then call
 * applyLayout, which is the only method that changes the drawable.
 */
package com.dalbenor.emulib;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

public final class LayerPlacement {
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	/**
	 * Zero gravity means hidden, because applyLayout then sets the layer's alpha to 0.
	 */
	public int gravity;
	public int scale;

	public int layerId;
	public int density;
	public LayerDrawable layers;
	public String layerName;

	public LayerPlacement(int layerResId, String resName, LayerDrawable layerMgr) {
		layerId = 0;
		layerName = null;
		layers = null;

		layerId = layerResId;
		layerName = resName;
		layers = layerMgr;

		try {
			BitmapDrawable dr = (BitmapDrawable) layers.findDrawableByLayerId(layerId);
			Rect bnds = layers.getBounds();
			Rect bnds2 = dr.getBounds();

			density = dr.getBitmap().getDensity();
			width = dr.getIntrinsicWidth();
			height = dr.getIntrinsicHeight();
			gravity = dr.getGravity();
			// Example: with a layers right bound of 800, a layer bounds right of 780 and width 100
			// under RIGHT gravity, offsetX is 780 - 100 - 800 = -120, and getOffsetX returns 680.
			offsetX = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? bnds2.right - width - bnds.right : bnds2.left;
			offsetY = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? bnds2.bottom - height - bnds.bottom : bnds2.top;
			scale = 100;
		} catch (Exception except) {
			gravity = 0;
			density = height = width = offsetY = offsetX = 0;
			scale = 100;
		}
	}

	final void applyLayout() {
		BitmapDrawable dr = (BitmapDrawable) layers.findDrawableByLayerId(layerId);
		Rect bnds = layers.getBounds();

		dr.setTargetDensity(scale * density / 100);
		dr.setAlpha(gravity != 0 ? 255 : 0);
		dr.setGravity(gravity);
		// For a right-anchored layer the bounds run from 0 to the layer's right edge, so gravity
		// pins the bitmap there. With offsetX -120, width 100 and right bound 800, that edge is
		// 780.
		dr.setBounds(new Rect((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? 0 : offsetX, (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? 0 : offsetY, (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? bnds.right + offsetX + width : bnds.right, (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? bnds.bottom + offsetY + height : bnds.bottom));
	}

	public final int getOffsetX() {
		return (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? layers.getBounds().right + offsetX : offsetX;
	}

	public final int getOffsetY() {
		return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? layers.getBounds().bottom + offsetY : offsetY;
	}

	public final void setScale(int value) {
		BitmapDrawable dr = (BitmapDrawable) layers.findDrawableByLayerId(layerId);

		// Example: density 160 and value 150 give a target density of 240. A 100-pixel width then
		// becomes 150, and offsetX -120 becomes -180, which keeps the layer at the same relative
		// distance from its anchored edge.
		dr.setTargetDensity(value * density / 100);
		int wid2 = dr.getIntrinsicWidth();
		int hgt2 = dr.getIntrinsicHeight();
		offsetX = offsetX * wid2 / width;
		offsetY = offsetY * hgt2 / height;
		width = wid2;
		height = hgt2;
		scale = value;
		applyLayout();
	}

	public final void setPosition(int x, int y) {
		Rect bnds = layers.getBounds();
		int wid = bnds.right - bnds.left;
		int hgt = bnds.bottom - bnds.top;

		if (x < 0)
			x = 0;
		else if ((x + width) > wid)
			x = wid - width;

		if (y < 0)
			y = 0;
		else if ((y + height) > hgt)
			y = hgt - height;

		gravity = 0;
		// The anchor is the nearer edge, after clamping keeps the layer inside the bounds. With
		// bounds 0 to 800, width 100 and x 750, x clamps to 700 and the right gap is 0. RIGHT is
		// chosen, and offsetX becomes 700 - 800 = -100.
		if (x < (wid - x - width))
			gravity |= Gravity.LEFT;
		else
			gravity |= Gravity.RIGHT;

		if (y < (hgt - y - height))
			gravity |= Gravity.TOP;
		else
			gravity |= Gravity.BOTTOM;

		offsetX = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? x - bnds.right : x;
		offsetY = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? y - bnds.bottom : y;
		applyLayout();
	}

}
