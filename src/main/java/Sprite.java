/*
 * Draws one cell of a sprite sheet by clipping the shared screen graphics to the cell and shifting
 * the whole sheet so the wanted cell lands inside the clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public int width, height;
	public Image image;

	public Sprite(String filename, int cellWidth, int cellHeight) {
		width = cellWidth;
		height = cellHeight;

		image = GameCanvas.loadImage(filename, -1, 0, 0);
		image.getWidth();
	}

	public final void draw(int x, int y, int frame, int subframe, boolean isMiddleAligned) {
		if (isMiddleAligned) {
			// Centring subtracts half the cell size, so x=50 with width 16 starts at 42.
			x -= width >> 1;
			y -= height >> 1;
		}
		if (x < GameCanvas.screenWidth && x > -width && y < GameCanvas.screenHeight && y > -height) {
			Graphics g;
			// clip to a single cell of the sheet, then restore the full screen clip
			GameCanvas.setClipRect(g = GameCanvas.graphics, x, y, width, height);
			// With width 16, frame 2 and subframe 1, the sheet is drawn at x-32, y-height.
			g.drawImage(image, x - frame * width, y - subframe * height, Graphics.TOP | Graphics.LEFT);
			GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}
}
