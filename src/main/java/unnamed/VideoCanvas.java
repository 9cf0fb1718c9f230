/*
 * Shows video frames on an AWT canvas at a fixed w by h size, with a background logo, a name label
 * and a red message shown until the first frame arrives. updateFrame draws each image into an
 * offscreen buffer and copies it straight to the screen, while paint redraws from that buffer;
 * both are synchronized on the canvas.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

public class VideoCanvas extends Canvas {

	Image frameBuffer = null;
	Image backLogo;
	boolean bShowLabel = true;
	String message = "";
	String text = null;
	int w = 0;
	int h = 0;
	int originX = 0;
	int originY = 0;

	public VideoCanvas(int w, int h, String sname, Image bgLogo) {
		originX = 0;
		originY = 0;
		this.w = w;
		this.h = h;
		backLogo = bgLogo;
		message = "";
		text = sname;
		resize(w, h);
	}

	public synchronized void paint(Graphics g) {
		if (frameBuffer != null) {
			g.drawImage(frameBuffer, originX, originY, w, h, this);
		} else {
			// The logo goes first, so the label and message stand on it.
			if (backLogo != null) {
				g.drawImage(backLogo, originX, originY, w, h, this);
			}
			if (bShowLabel && text != null) {
				g.drawString(text, originX + 10, originY + 22);
			}
			if (message != null && message != "") {
				g.setColor(new Color(255, 0, 0));
				g.drawString(message, originX + 10, originY + 60);
				g.setColor(new Color(0, 0, 0));
			}
		}
	}

	public synchronized void updateFrame(Image img) {
		// On the first frame a zero width or height is taken from the image itself, and the label
		// is turned off for good.
		if (frameBuffer == null) {
			if (w == 0)
				w = img.getWidth(this);
			if (h == 0)
				h = img.getHeight(this);
			frameBuffer = createImage(w, h);
			bShowLabel = false;
		}
		Graphics g = frameBuffer.getGraphics();
		g.drawImage(img, 0, 0, w, h, this);
		g.dispose();
		g = getGraphics();
		g.drawImage(frameBuffer, originX, originY, w, h, this);
		g.dispose();
	}
}
