/*
 * Holds static credit text and paging fields, and draws outlined strings and bottom corner labels
 * on a given graphics context.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public static String[] credits = {
        "\u61a8\u8c46\u5148\u751f",
        "\uff0d\u7535\u5f71\u6b63\u7248",
        "\u7248\u672cV1.0.3",
        "\u793a\u4f8b\u53d1\u884c\u5546",
        "\u4ee3\u7406\u53d1\u884c",
        "\u5ba2\u670d\u7535\u8bdd",
        "000-00000000",
        "\u5ba2\u670d\u90ae\u7bb1",
        "support@publisher.example",
        "\u6e38\u620f\u5f00\u53d1",
        "EXAMPLESTUDIO",
        "\u6e38\u620f\u6388\u6743",
        "Mr. Bean",
        "TM & (c) Sample",
        "Licensor Company",
        "2005-2007 Demo Works"
    };
    public static int creditsState = -1;
    public static int creditsPage = 0;
    public static int linesPerPage = 12;

    /**
     * Draws the text in the border colour four times, one pixel left, right, up and down, then
     * once centred in the text colour, giving a one-pixel outline; the graphics colour is left at
     * textColor.
     */
    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int borderColor, int textColor, int alignment) {
        g.setColor(borderColor);
        g.drawString(text, x - 1, y, alignment);
        g.drawString(text, x + 1, y, alignment);
        g.drawString(text, x, y - 1, alignment);
        g.drawString(text, x, y + 1, alignment);
        g.setColor(textColor);
        g.drawString(text, x, y, alignment);
    }

    /**
     * A null label is skipped; the left one sits 2 pixels in from the left edge, the right one
     * flush with the right edge, both 2 pixels above the bottom.
     */
    public static final void drawLabels(Graphics g, String left, String right) {
        if (left != null) {
            g.drawString(left, 2, GameCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != null) {
            g.drawString(right, GameCanvas.screenWidth, GameCanvas.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
