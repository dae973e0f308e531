/*
 * Cuts a loaded image into equal frames and draws one frame by placing the whole image so that
 * frame lands at the anchor point, then clipping to the frame. The clip is kept inside the
 * GameRenderer.wid by GameRenderer.hei screen, and afterwards it is reset to the full screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public Image image;
	public int columns;
	public int rows;
	public int frameWidth = 0;
	public int frameHeight = 0;
	private int resId;
	public Sprite(int resId, int col, int row)
			throws IOException
			{
		columns = col;
		rows = row;
		this.resId = resId;
		image = Main.loadImage(this.resId);
		// A count of 0 makes the whole image one frame along that axis.
		frameWidth = col == 0 ? image.getWidth() : image.getWidth() / col;
		frameHeight = row == 0 ? image.getHeight() : image.getHeight() / row;
			}

	public void drawFrame(Graphics g, int frame, int x, int y, int anchor)
	{
		// With rows 0 the frame number picks a column, and with columns 0 it picks a row.
		if (rows == 0) {
			drawFrameAt(g, frame, 0, x, y, anchor);
		} else if (columns == 0) {
			drawFrameAt(g, 0, frame, x, y, anchor);
		}
	}

	public void drawFrameAt(Graphics g, int column, int row, int x, int y, int anchor)
	{
		// Shifts the sheet so the chosen frame starts at x; frameWidth 16, column 2 and x 100 give
		// imageX 68.
		int imageX = x - frameWidth * column;
		int imageY = y - frameHeight * row;
		int clipX = 0;
		int clipY = 0;
		if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
			clipX = x;
		} else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			clipX = x - frameWidth / 2;
			imageX -= frameWidth / 2;
		} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			clipX = x - frameWidth;
			imageX -= frameWidth;
		}
		if ((anchor & Graphics.TOP) == Graphics.TOP) {
			clipY = y;
		} else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			clipY = y - frameHeight / 2;
			imageY -= frameHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			clipY = y - frameHeight;
			imageY -= frameHeight;
		}
		int clipWidth = frameWidth;
		int clipHeight = frameHeight;
		// Trims the part left of the screen; clipX -5 and width 16 become clipX 0 and width 11.
		if (clipX < 0) {
			clipWidth += clipX;
			clipX = 0;
		}
		if (clipY < 0) {
			clipHeight += clipY;
			clipY = 0;
		}
		clipX = clipX < GameRenderer.wid ? clipX : GameRenderer.wid;
		clipY = clipY < GameRenderer.hei ? clipY : GameRenderer.hei;
		clipWidth = clipX + clipWidth < GameRenderer.wid ? clipWidth : GameRenderer.wid - clipX;
		clipHeight = clipY + clipHeight < GameRenderer.hei ? clipHeight : GameRenderer.hei - clipY;
		// A frame wholly off screen returns here, before the clip is changed.
		if (clipWidth <= 0 || clipHeight <= 0) {
			return;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		ensureImage();
		if (image != null) {
			g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, GameRenderer.wid, GameRenderer.hei);
	}

	public void ensureImage()
	{
		if (image == null) {
			image = Main.loadImage(resId);
		}
	}

}
