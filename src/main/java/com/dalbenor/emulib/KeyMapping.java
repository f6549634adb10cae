/*
 * Immutable pair: both fields are final and set once by the constructor.
 */
package com.dalbenor.emulib;

/**
 * One entry of InputHandler's table: an on-screen button id and the bit it sets.
 */
final class KeyMapping
{
	final int viewId;
	final int bitMask;

	KeyMapping(int viewId, int bitMask)
	{
		this.viewId = viewId;
		this.bitMask = bitMask;
	}
}
