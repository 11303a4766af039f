/*
 * Checks that a composed PixelImage drawn partly off the host image's top-left corner puts only
 * its visible pixels on the host, for both the opaque and the alpha-capable buffer kinds.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PixelImageTest {

    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

    /** The first three pixels of the host image's top row after drawing the buffer at (-1, -1). */
    private static int[] drawOffTopLeft(PixelImage buffer, RacerCanvas canvas) {
        Image host = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        // Drawn at (-1, -1), host pixel (0, 0) takes buffer pixel (1, 1), so only the first two
        // pixels read come from the buffer; the third lies past its 3-pixel width and keeps the
        // new mutable image's white.
        buffer.draw(host.getGraphics(), -1, -1, 0);
        int[] row = new int[3];
        host.getRGB(row, 0, 3, 0, 0, 3, 1);
        return row;
    }

    @Test
    public void composedBuffersDrawTheirVisiblePartAtTheLeftAndTopEdges() throws Exception {
        RacerCanvas canvas = GameHarness.start(true);
        GameHarness.until(canvas, 3);
        // Row 1 of the indexed source is {1, 2, 0}, so the two visible pixels come from indices 1
        // and 2.
        PixelImage rgb = new PixelImage(canvas, 3, 2, false);
        rgb.compose(new PixelImage(canvas, new byte[] {0, 1, 2, 1, 2, 0}, new short[] {0x0F00, 0x00F0, 0x000F}, 3, 2,
                false, 3), 0, 0, 3, 2, 0, 0);
        assertArrayEquals(new int[] {BLUE, RED, WHITE}, drawOffTopLeft(rgb, canvas));

        // Blue everywhere, then red where the second image's index is 1; index 0 keeps the blue.
        PixelImage argb = new PixelImage(canvas, 3, 2, true);
        short[] palette = {0, (short) 0xF00F};
        argb.compose(new PixelImage(canvas, new byte[] {1, 1, 1, 1, 1, 1}, palette, 3, 2, true, 2), 0, 0, 3, 2, 0, 0);
        palette = new short[] {(short) 0xF0F0, (short) 0xFF00};
        // Row 1 here is {0, 0, 1}: column 1 keeps the blue, column 2 turns red.
        argb.compose(new PixelImage(canvas, new byte[] {1, 1, 0, 0, 0, 1}, palette, 3, 2, true, 2), 0, 0, 3, 2, 0, 0);
        assertArrayEquals(new int[] {BLUE, RED, WHITE}, drawOffTopLeft(argb, canvas));
    }
}
