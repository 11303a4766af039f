import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. The frame table is the data resource of the sprite's name: a frame
 * count byte, then x, y, width and height of each frame as ints; without one the whole image is a
 * single frame. Each frame has a scale, 256 being natural size, that frameWidth and frameHeight
 * report and the scaled draws use.
 */
public class Sprite {

    /** Per frame: x, y, width, height in the image. */
    public int[][] frames = new int[0][];

    private RacerCanvas canvas;

    private Image image;

    private int[] scales;

    private int[][] pixels;

    public Sprite(RacerCanvas canvas) {
        this.canvas = canvas;
    }

    /** Reads the frame table name for img, or for the image of that name when img is null. */
    public void load(String name, Image img) {
        image = img != null ? img : canvas.loadImage(name);
        DataReader reader = canvas.loadResource(name);
        if (reader != null) {
            // The count is a signed byte, so a table holds at most 127 frames.
            frames = new int[reader.readByte()][4];
            for (int f = 0; f < frames.length; f++) {
                for (int n = 0; n < 4; n++) {
                    frames[f][n] = reader.readInt();
                }
            }
        } else if (image != null) {
            // Without a frame table the whole image is frame 0.
            frames = new int[][] {{0, 0, image.getWidth(), image.getHeight()}};
        } else {
            frames = new int[0][];
        }
        scales = new int[frames.length];
        for (int f = 0; f < frames.length; f++) {
            // Every frame starts at natural size.
            scales[f] = 256;
        }
        // The pixel copies are filled per frame, only when drawFrameTransformed first needs them.
        pixels = new int[frames.length][];
    }

    /**
     * After release, has() is false for every frame, so sizes are 0 and draws do nothing until
     * load() is called again.
     */
    public void release() {
        image = null;
        frames = new int[0][];
        pixels = null;
    }

    private boolean has(int f) {
        return image != null && f >= 0 && f < frames.length;
    }

    public int frameWidth(int f) {
        // A 40-pixel-wide frame at scale 128 reports 20.
        return has(f) ? frames[f][2] * scales[f] >> 8 : 0;
    }

    public int frameHeight(int f) {
        return has(f) ? frames[f][3] * scales[f] >> 8 : 0;
    }

    /** Sets the scale of frame f in percent. */
    public void setScale(int f, int percent) {
        if (has(f)) {
            // Percent to 1/256 units: 50 gives 128 and 33 gives 84, rounded down.
            scales[f] = (percent << 8) / 100;
        }
    }

    /** Sets the scale of frame f, 256 being natural size. */
    public void setScaleFixed(int f, int scale) {
        if (has(f)) {
            scales[f] = scale;
        }
    }

    /** Draws frame f at natural size with its top-left at (x, y), within the caller's clip. */
    public void drawFrame(Graphics g, int x, int y, int f) {
        if (has(f)) {
            g.drawRegion(image, frames[f][0], frames[f][1], frames[f][2], frames[f][3], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws frame f at its scale with its top-left at (x, y), mirrored left to right when mirror is 1. */
    public void drawFrameTransformed(Graphics g, int x, int y, int f, int mirror) {
        int w = frameWidth(f);
        int h = frameHeight(f);
        if (w <= 0 || h <= 0) {
            return;
        }
        int fw = frames[f][2];
        int fh = frames[f][3];
        // The frame's pixels are read from the image once and kept, because getRGB on every draw
        // would repeat the copy.
        if (pixels[f] == null) {
            pixels[f] = new int[fw * fh];
            image.getRGB(pixels[f], 0, fw, frames[f][0], frames[f][1], fw, fh);
        }
        int[] out = new int[w * h];
        for (int row = 0; row < h; row++) {
            // Nearest-neighbour sampling. The source row is row * fh / h, so a 20-row frame drawn
            // 10 rows high uses rows 0, 2, 4 and so on.
            int from = row * fh / h * fw;
            for (int col = 0; col < w; col++) {
                // With mirror 1 each column is written from the right end, which flips the frame
                // left to right.
                out[row * w + (mirror == 1 ? w - 1 - col : col)] = pixels[f][from + col * fw / w];
            }
        }
        // An image rather than drawRGB, so the clip applies at the screen edges.
        g.drawImage(Image.createRGBImage(out, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
