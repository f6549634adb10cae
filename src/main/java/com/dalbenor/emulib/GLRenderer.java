/*
 * Bridges GLSurfaceView callbacks to native GLES code. Each frame stores the activity's drawFrame
 * result in the view's frameStatus and notifies the view, while surface creation and resizing
 * reset that status first.
 */
package com.dalbenor.emulib;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class GLRenderer implements GLSurfaceView.Renderer
{
	final GLESView view;

	GLRenderer(GLESView view)
	{
		this.view = view;
	}

	public final void onDrawFrame(GL10 ignored)
	{
		view.frameStatus = view.activity.drawFrame(null, false);
		GLESView.onFrameDrawn(view);
	}

	public final void onSurfaceChanged(GL10 ignored, int width, int height)
	{
		view.frameStatus = 0;
		GLESView.jniResizeGLES(width, height);
		// Landscape surfaces, with width at least height, use the clip rectangle; portrait ones
		// use the surface rectangle, and a null rectangle sends zeros.
		Rect r = (width >= height) ? view.clipRect : view.surfaceRect;
		if(r != null)
			GLESView.jniMoveGLES(r.left, r.top, r.width(), r.height());
		else
			GLESView.jniMoveGLES(0, 0, 0, 0);
	}

	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		view.frameStatus = 0;
		GLESView.jniInitGLES();
	}
}
