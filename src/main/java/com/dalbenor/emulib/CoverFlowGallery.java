/*
 * Gives a Gallery a cover-flow look: each child gets a static matrix that turns it about its
 * vertical axis and shifts it in depth by how far its center lies from the gallery's center.
 * onSizeChanged must run first, because it sets the center and usable width that the transform
 * reads.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public final class CoverFlowGallery extends Gallery
{
	final FileGallery gallery;

	private Camera camera = new Camera();

	private int center;
	private int width;
	private int maxAngle = 60;
	private int distance = -400;

	public CoverFlowGallery(FileGallery gallery, Context context)
	{
		super(context);
		this.gallery = gallery;
		setStaticTransformationsEnabled(true);
	}

	protected final boolean getChildStaticTransformation(View view, Transformation transformation)
	{
		int childCenter = view.getLeft() + view.getWidth()/2;

		transformation.clear();
		transformation.setTransformationType(Transformation.TYPE_MATRIX);

		int rotate;
		if(childCenter == center)
			rotate = 0;
		else
		{
			// The angle grows with the offset and reaches maxAngle half a width away. With width
			// 800, center 400 and a child centered at 600, (400-600)*2/800*60 gives -30. Larger
			// offsets are clamped to ±maxAngle.
			rotate = (int)((center - childCenter)*2f/width*maxAngle);
			if(Math.abs(rotate) > maxAngle)
				if(rotate < 0)
					rotate = -maxAngle;
				else
					rotate = maxAngle;
		}

		camera.save();
		Matrix matrix = transformation.getMatrix();
		int imageWidth = view.getLayoutParams().width;
		int imageHeight = view.getLayoutParams().height;
		int rotation = Math.abs(rotate);

		camera.translate(0, 0, (float)rotation*1.75f + distance);
		camera.rotateY(rotate);
		camera.getMatrix(matrix);
		matrix.preTranslate(-imageWidth/2, -imageHeight/2);
		matrix.postTranslate((imageWidth/2), (imageHeight/2));

		camera.restore();
		return true;
	}

	protected final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		width = getWidth() - getPaddingLeft() - getPaddingRight();
		center = getPaddingLeft() + width/2;
	}
}
