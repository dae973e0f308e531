/*
 * Stand-in for a phone vendor's full-screen Canvas, which no registry serves. It holds only what
 * MyCanvas uses: the phone's key events are handed to KEYPRESSED and KEYRELEASED.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
	public abstract void KEYPRESSED(int key);

	public abstract void KEYRELEASED(int key);

	protected void keyPressed(int key)
	{
		KEYPRESSED(key);
	}

	protected void keyReleased(int key)
	{
		KEYRELEASED(key);
	}
}
