/*
 * Hosts an OpenGL ES 2 surface that draws only on request, through a GLRenderer given this view,
 * and declares native hooks to initialize, resize and move the GL output. renderAndWait and
 * onFrameDrawn share renderPending: a frame is requested only while none is pending, and
 * onFrameDrawn clears the flag again. setRect keeps either a surface or a clip rectangle, and both
 * key handlers return false so keys are not consumed here.
 */
package com.dalbenor.emulib;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

class GLESView extends GLSurfaceView {
	MainActivity activity;
	static native void jniInitGLES();
	static native void jniResizeGLES(int width, int height);
	static native void jniMoveGLES(int x, int y, int width, int height);
	int mode;
	Rect surfaceRect, clipRect;
	boolean renderPending;
	int frameStatus;

	public GLESView(MainActivity context) {
		super(context);
		activity = context;
		clipRect = null;
		surfaceRect = null;
		mode = 0;
        renderPending = false;
        setEGLContextClientVersion(2);
        setEGLConfigChooser(false);
        setRenderer(new GLRenderer(this));
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setFocusable(false);
        setFocusableInTouchMode(false);
	}

    public final void renderAndWait() {
    	// A call made while a frame is still pending returns at once, without requesting a frame
    	// or waiting.
    	if (!renderPending) {
        	renderPending = true;
        	requestRender();
    		((EGL10)EGLContext.getEGL()).eglWaitGL(); // Block until finished rendering
    	}
    }
    
    /**
     * Called by the renderer after each drawn frame; lets the next renderAndWait request a frame.
     */
    static void onFrameDrawn(GLESView view) {
    	view.renderPending = false;
    }

    public final void setRect(Rect rect, boolean isSurface) {
    	if (isSurface) {
    		surfaceRect = rect;
    	} else {
    		clipRect = rect;
    	}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
}
