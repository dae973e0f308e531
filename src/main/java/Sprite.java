import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames cut from one image.
 */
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
		// A count of 0 makes the frame span the whole image in that direction.
		frameWidth = col == 0 ? image.getWidth() : image.getWidth() / col;
		frameHeight = row == 0 ? image.getHeight() : image.getHeight() / row;
			}

	public void drawFrame(Graphics g, int frame, int x, int y, int anchor)
	{
		// Only single-row or single-column strips are drawn. With both counts set nothing is
		// drawn.
		if (rows == 0) {
			drawFrameAt(g, frame, 0, x, y, anchor);
		} else if (columns == 0) {
			drawFrameAt(g, 0, frame, x, y, anchor);
		}
	}

	public void drawFrameAt(Graphics g, int column, int row, int x, int y, int anchor)
	{
		// The image is shifted so the chosen frame lands under the clip. With width 16, frame 2 at
		// x 100 the image starts at 68.
		int imageX = x - frameWidth * column;
		int imageY = y - frameHeight * row;
		int clipX = 0;
		int clipY = 0;
		// Anchor bits follow Graphics: 4 left, 1 center, 8 right, 16 top, 2 center, 32 bottom.
		if ((anchor & 4) == 4) {
			clipX = x;
		} else if ((anchor & 1) == 1) {
			clipX = x - frameWidth / 2;
			imageX -= frameWidth / 2;
		} else if ((anchor & 8) == 8) {
			clipX = x - frameWidth;
			imageX -= frameWidth;
		}
		if ((anchor & 0x10) == 16) {
			clipY = y;
		} else if ((anchor & 2) == 2) {
			clipY = y - frameHeight / 2;
			imageY -= frameHeight / 2;
		} else if ((anchor & 0x20) == 32) {
			clipY = y - frameHeight;
			imageY -= frameHeight;
		}
		int clipWidth = frameWidth;
		int clipHeight = frameHeight;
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
		clipWidth = clipX + clipWidth < GameRenderer.wid ? clipWidth : (int)(short)(GameRenderer.wid - clipX);//ClipWidth
		clipHeight = clipY + clipHeight < GameRenderer.hei ? clipHeight : (int)(short)(GameRenderer.hei - clipY);
		if (clipWidth <= 0 || clipHeight <= 0) {
			return;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		ensureImage();
		if (image != null) {
			g.drawImage(image, imageX, imageY, 20);
		}
		// The clip is reset to the full screen for later drawing.
		g.setClip(0, 0, GameRenderer.wid, GameRenderer.hei);
	}

	public void ensureImage()
	{
		if (image == null) {
			image = Main.loadImage(resId);
		}
	}

}
