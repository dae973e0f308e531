import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames cut from one image.
 */
public class o
{
	public Image image;
	public int columns;
	public int rows;
	public int frameWidth = 0;
	public int frameHeight = 0;
	private int resId;
	public o(int resId, int col, int row)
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

	public void drawFrame(Graphics g, int i, int j, int k, int l)
	{
		// Only single-row or single-column strips are drawn. With both counts set nothing is
		// drawn.
		if (rows == 0) {
			drawFrameAt(g, i, 0, j, k, l);
		} else if (columns == 0) {
			drawFrameAt(g, 0, i, j, k, l);
		}
	}

	public void drawFrameAt(Graphics g, int ix, int j, int k, int l, int i1)
	{
		// The image is shifted so the chosen frame lands under the clip. With width 16, frame 2 at
		// x 100 the image starts at 68.
		int j1 = k - frameWidth * ix;
		int k1 = l - frameHeight * j;
		int l1 = 0;
		int i2 = 0;
		// Anchor bits follow Graphics: 4 left, 1 center, 8 right, 16 top, 2 center, 32 bottom.
		if ((i1 & 4) == 4) {
			l1 = k;
		} else if ((i1 & 1) == 1) {
			l1 = k - frameWidth / 2;
			j1 -= frameWidth / 2;
		} else if ((i1 & 8) == 8) {
			l1 = k - frameWidth;
			j1 -= frameWidth;
		}
		if ((i1 & 0x10) == 16) {
			i2 = l;
		} else if ((i1 & 2) == 2) {
			i2 = l - frameHeight / 2;
			k1 -= frameHeight / 2;
		} else if ((i1 & 0x20) == 32) {
			i2 = l - frameHeight;
			k1 -= frameHeight;
		}
		int j2 = frameWidth;
		int k2 = frameHeight;
		if (l1 < 0) {
			j2 += l1;
			l1 = 0;
		}
		if (i2 < 0) {
			k2 += i2;
			i2 = 0;
		}
		l1 = l1 < GameRenderer.wid ? l1 : GameRenderer.wid;
		i2 = i2 < GameRenderer.hei ? i2 : GameRenderer.hei;
		j2 = l1 + j2 < GameRenderer.wid ? j2 : (int)(short)(GameRenderer.wid - l1);//ClipWidth
		k2 = i2 + k2 < GameRenderer.hei ? k2 : (int)(short)(GameRenderer.hei - i2);
		if (j2 <= 0 || k2 <= 0) {
			return;
		}
		g.setClip(l1, i2, j2, k2);
		ensureImage();
		if (image != null) {
			g.drawImage(image, j1, k1, 20);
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
