import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class PixelImage {

	// flags
	public static final int	FLAG_NONE	= 0;

	public static final int	FLAG_FLIP_HORIZONTAL	= 1 << 13;

	public static final int	FLAG_FLIP_VERTICAL	= 1 << 14;

	// image properties
	public int				width, height;

	public byte[]			indices;

	public short[]			pixels, palette;

	public boolean			mutable, alpha4444;

	public int				pixelCount, paletteSize;

	// graphics surface
	private GameCanvasBase	screen;

	public PixelImage( GameCanvasBase screen, byte[] indices, short[] palette, int width,
			int height, boolean alpha4444, int paletteSize ) {
		this.screen = screen;
		this.indices = indices;
		this.palette = palette;
		this.width = width;
		this.height = height;
		this.paletteSize = paletteSize;
		this.mutable = false;
		this.alpha4444 = alpha4444;
	}

	public PixelImage( GameCanvasBase screen, int width, int height, boolean alpha4444 ) {
		this.screen = screen;
		this.pixelCount = width * height;
		this.pixels = new short[pixelCount];
		for ( int i = 0; i < pixelCount; i++ )
			pixels[i] = 0; // black transparent
		this.width = width;
		this.height = height;
		this.mutable = true;
		this.alpha4444 = alpha4444;
	}

	public void resize( int width, int height ) {
		if ( !mutable )
			return;
		// The backing array never grows. A size larger than the original pixel count keeps the
		// width and cuts the height to fit.
		if ( width * height > pixelCount )
			height = pixelCount / width;
		this.width = width;
		this.height = height;
	}

	public void clear() {
		if ( !mutable )
			return;
		int n = width * height;
		for ( int i = 0; i < n; i++ )
			pixels[i] = 0;
	}

	public void compose( PixelImage other, int dx, int dy, int w, int h,
			int sx, int sy ) {
		if ( !mutable )
			return;
		int otherWidth = other.width;
		// adjust base coords
		if ( dx < 0 ) {
			w += dx;
			sx -= dx;
			dx = 0;
		}
		if ( dy < 0 ) {
			h += dy;
			sy -= dy;
			dy = 0;
		}
		// adjust dimensions
		if ( dx + w >= width )
			w -= dx + w - width;
		if ( dy + h >= height )
			h -= dy + h - height;
		// adjust src coords
		if ( sx < 0 ) {
			dx -= sx;
			w += sx;
			sx = 0;
		}
		if ( sy < 0 ) {
			dy -= sy;
			h += sy;
			sy = 0;
		}
		// adjust src dimensions
		if ( sx + w >= otherWidth )
			w -= sx + w - otherWidth;
		if ( sy + h >= other.height )
			h -= sy + h - other.height;
		// Only the width is checked here. If h is zero or less, blockEnd is at or below i and the row
		// loop does not run.
		if ( w <= 0 )
			return;
		int i = dy * width; // start dest at top left
		int blockEnd = ( dy + h ) * width;
		int j = sy * otherWidth; // start src at either 0 or natural offset
		short[] palette = other.palette;
		byte[] otherIndices = other.indices;
		if ( !alpha4444 ) // overwrite
			for ( ; i < blockEnd; i += width ) {
				int dest = i + dx, rowEnd = dest + w;
				int src = sx + j;
				while ( dest < rowEnd )
					this.pixels[dest++] = palette[otherIndices[src++] & 0xFF];
				j += otherWidth;
			}
		else
			// ignore transparent pixels
			for ( ; i < blockEnd; i += width ) {
				int dest = i + dx, rowEnd = dest + w;
				int src = sx + j;
				while ( dest < rowEnd ) {
					byte index = otherIndices[src++];
					// In 4444 mode, index 0 is treated as transparent and leaves the destination
					// pixel unchanged.
					if ( index != 0 )
						this.pixels[dest]
								= palette[index & 0xFF];
					dest++;
				}
				j += otherWidth;
			}
	}

	public void draw( Graphics g, int x, int y, int flags ) {
		if ( !mutable )
			return;
		// Images wholly left of or above the screen are skipped before any clipping.
		if ( x + width <= 0 || y + height <= 0 )
			return;
		int w = width;
		int h = height;
		int offset = 0;
		if ( x < 0 ) {
			w += x;
			offset -= x;
			x = 0;
		}
		if ( y < 0 ) {
			h += y;
			offset -= y * width;
			y = 0;
		}
		if ( x + w >= screen.screenWidth )
			w = screen.screenWidth - x;
		if ( y + h >= screen.screenHeight )
			h = screen.screenHeight - y;
		if ( w <= 0 || h <= 0 )
			return;
		// The clip limits drawing to the on-screen part. The offset skips the columns and rows cut
		// off at the left and top, and the scan length stays the full width so rows keep their
		// stride.
		g.setClip( x, y, w, h );
		DirectGraphics dg = DirectUtils.getDirectGraphics( g );
		if ( !alpha4444 )
			dg.drawPixels( pixels, false, offset, width, x, y, w, h, flags, DirectGraphics.TYPE_USHORT_444_RGB );
		else
			dg.drawPixels( pixels, true, offset, width, x, y, w, h, flags, DirectGraphics.TYPE_USHORT_4444_ARGB );
	}

	public void draw( Graphics g ) {
		draw( g, 0, 0, 0 );
	}

	public void draw( Graphics g, int x, int y ) {
		draw( g, x, y, 0 );
	}

}
