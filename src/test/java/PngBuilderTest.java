/*
 * Checks GameCanvas.createScaledImage, which turns a palette and a shape of 2-bit pixels into PNG
 * bytes for Image.createImage, by reading those bytes back with javax.imageio. MicroEmulator's
 * DeviceFactory gets proxy Device and DeviceDisplay objects: the display keeps the byte array of
 * any createImage call in png, and every call to either proxy returns null apart from
 * getDeviceDisplay. Each build sets png to null first, so a call that creates no image makes the
 * read throw instead of checking older bytes.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/**
 * createScaledImage builds a PNG and hands its bytes to Image.createImage; a device whose display
 * keeps those bytes lets javax.imageio read them back.
 */
public class PngBuilderTest {
    /**
     * Static so that the proxy's handler can write it and the tests can read it.
     */
    static byte[] png;

    @BeforeClass
    public static void keepPngBytes() {
        // Records only createImage calls whose first argument is a byte array.
        final DeviceDisplay display = (DeviceDisplay) Proxy.newProxyInstance(DeviceDisplay.class.getClassLoader(),
                new Class[] {DeviceDisplay.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("createImage") && args[0] instanceof byte[]) {
                            png = (byte[]) args[0];
                        }
                        return null;
                    }
                });
        // The proxy device answers getDeviceDisplay with the display above and null to everything
        // else.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getDeviceDisplay") ? display : null;
                    }
                }));
    }

    // palette: magenta (transparent), red, green, blue; 3 x 2 pixels of 2 bits: 1 2 0 / 3 1 2
    static final byte[] PALETTE = {(byte) 255, 0, (byte) 255, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
    /**
     * Width 3, height 2, then pixels packed four to a byte with the high bits first and no padding
     * between rows: 0x63 is 01 10 00 11 and 0x60 is 01 10 00 00, giving rows 1 2 0 and 3 1 2 with
     * the last four bits unused.
     */
    static final byte[] SHAPE = {3, 2, (byte) 0x63, (byte) 0x60};
    /**
     * Expected ARGB colours; T marks a transparent pixel, whose alpha alone is compared.
     */
    static final int T = 0, R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF;

    static BufferedImage build(boolean mirrored, int width, int height) throws Exception {
        png = null;
        // Only the mirror flag and the output size vary in these tests; the other flag stays
        // false.
        GameCanvas.createScaledImage(PALETTE, SHAPE, mirrored, false, width, height);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        return image;
    }

    static void assertPixels(BufferedImage image, int[][] expected) {
        for (int y = 0; y < expected.length; y++) {
            for (int x = 0; x < expected[y].length; x++) {
                int argb = image.getRGB(x, y);
                // A transparent pixel is masked to its alpha byte because its colour channels are
                // not pinned down; hex strings make a mismatch readable.
                assertEquals("pixel " + x + "," + y, Integer.toHexString(expected[y][x]),
                        Integer.toHexString(expected[y][x] == T ? argb & 0xFF000000 : argb));
            }
        }
    }

    @Test
    public void nativeSizeKeepsPixelsAndMagentaIsTransparent() throws Exception {
        assertPixels(build(false, 3, 2), new int[][] {{R, G, T}, {B, R, G}});
    }

    @Test
    public void mirroredImageIsFlippedLeftToRight() throws Exception {
        // Each row is reversed: 1 2 0 becomes 0 2 1 and 3 1 2 becomes 2 1 3.
        assertPixels(build(true, 3, 2), new int[][] {{T, G, R}, {G, R, B}});
    }

    /** The largest scale slot is 9/8 of the shape: source column and row 1 appear twice. */
    @Test
    public void nineEighthsSizeRepeatsOneColumnAndOneRow() throws Exception {
        // 64 pixels of 2 bits fill 16 bytes after the two size bytes.
        byte[] shape = new byte[2 + 16];
        shape[0] = 8;
        shape[1] = 8;
        for (int i = 0; i < 64; i++) {
            // Pixel i goes to byte i / 4 at shift 6 - 2 * (i % 4) (shift binds looser than minus),
            // so the first of each four takes the high bits, as in SHAPE.
            shape[2 + i / 4] |= (byte) (index(i % 8, i / 8) << 6 - 2 * (i % 4));
        }
        // Output column or row x reads source[x]: outputs 1 and 2 both read source 1 and the rest
        // step on by one.
        int[] source = {0, 1, 1, 2, 3, 4, 5, 6, 7};
        int[][] expected = new int[9][9];
        int[] colours = {T, R, G, B};
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                expected[y][x] = colours[index(source[x], source[y])];
            }
        }
        png = null;
        GameCanvas.createScaledImage(PALETTE, shape, false, false, 9, 9);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertPixels(image, expected);
    }

    /**
     * Column 1 is red, otherwise row 1 is green, otherwise column 0 is transparent and the rest
     * blue, so a doubled column or row shows up as a stripe two pixels wide.
     */
    static int index(int x, int y) {
        return x == 1 ? 1 : y == 1 ? 2 : x == 0 ? 0 : 3;
    }
}
