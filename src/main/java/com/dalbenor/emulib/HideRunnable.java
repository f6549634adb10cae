/*
 * Calls applyUiVisibility(false) on the input handler when run, unless its immersive flag is set.
 */
package com.dalbenor.emulib;

final class HideRunnable implements Runnable
{
	final InputHandler handler;

	HideRunnable(InputHandler handler)
	{
		this.handler = handler;
	}

	public final void run()
	{
		if(!handler.immersive)
			handler.applyUiVisibility(false);
	}
}
