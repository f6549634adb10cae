/*
 * Forwards every system UI visibility change, with its flags, to the input handler's
 * scheduleUiHide.
 */
package com.dalbenor.emulib;

import android.view.View;

final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener
{
	final InputHandler handler;

	UiVisibilityListener(InputHandler handler)
	{
		this.handler = handler;
	}

	public final void onSystemUiVisibilityChange(int visibility)
	{
		handler.scheduleUiHide(visibility);
	}
}
