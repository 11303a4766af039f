/*
 * Lays out a string and animates it once per frame, either as one line that marquee-scrolls or
 * bounces sideways, or as a wrapped block that scrolls vertically in page, bounce or step modes.
 * start or configure stores the box geometry and calls setText, which splits the text through the
 * RacerCanvas renderer and caches each line's width and x position. tick then advances the scroll
 * state, and paint draws from it. layoutPending makes both do nothing while setText rebuilds the
 * arrays, and the scrolls flag, set only by start, picks single-line or multi-line behaviour.
 */
import javax.microedition.lcdui.Graphics;

public class TextScroller {

	public static final int	ALIGN_LEFT		= 0;

	public static final int	ALIGN_CENTER	= 1;

	public static final int	ALIGN_RIGHT		= 2;

	public static final int	MODE_IDLE		= 0;

	public static final int	MODE_PAGE		= 1;

	public static final int	MODE_BOUNCE		= 2;

	public static final int	MODE_SLIDE		= 3;

	public static final int	MODE_STEP		= 4;

	public static final int	SCROLL_STEP		= 4;

	/**
	 * Pause length in ticks: a long single line waits more than this many ticks before moving and
	 * after each reversal, and page mode waits this long at each end.
	 */
	public static final int	PAUSE_FRAMES	= 12;

	public static final int	SCROLL_GAP		= 6;

	public String[]			lines;

	/**
	 * lineSpan is one line's height plus padding, and startY is the top of the vertically centred
	 * block. overflow counts leading lines hidden in bounce mode.
	 */
	public int				lineSpan, visibleLines, startY, padding, targetLine, overflow;

	private RacerCanvas		renderer;

	/**
	 * firstLine indexes the top drawn line, and pixelOffset is the partial scroll within one line,
	 * positive when moving towards later lines.
	 */
	private int				mode, firstLine, lineHeight,
							pixelOffset;

	private boolean			scrolls, wrap, forward, layoutPending;

	private int[]			lineX, lineWidth;

	/**
	 * scrollPos is the horizontal shift of a single line, and spare is the width of "W", kept as a
	 * margin on the right.
	 */
	private int				textX, textY, width, height, scrollPos, spare,
							spareCount, ellipsisWidth;

	/**
	 * step is the horizontal pixels per tick, and its sign gives the direction.
	 */
	private int				step, scrollStep;

	private int				spacing, font, align, pauseCounter;

	/**
	 * scrolls stays false until start is called, so configure alone gives a single-line element.
	 */
	public TextScroller( RacerCanvas renderer ) {
		this.renderer = renderer;
		scrolls = false;
	}

	public void start( String text, int x, int y, int width, int height,
			int font, int spacing, int align, int mode ) {
		this.mode = mode;
		// Must be set before configure, because setText reads it to choose wrapping over
		// single-line layout.
		scrolls = true;
		forward = true;
		overflow = 0;
		// Large fonts (font above 4) halve the gap between lines, so with SCROLL_GAP 6 the
		// padding is 3 instead of 6.
		padding = SCROLL_GAP >> ( font > 4 ? 1 : 0 );
		configure( text, x, y, width, height, font, spacing, align, false );
	}

	public void configure( String text, int x, int y, int width, int height,
			int font, int spacing, int align, boolean wrap ) {
		this.textX = x;
		this.textY = y;
		this.width = width;
		this.height = height;
		this.font = font;
		this.spacing = spacing;
		this.wrap = wrap;
		this.align = align;
		setText( text );
	}

	public void setText( String text ) {
		// Set first so tick and paint skip frames while the line arrays are null or half built.
		layoutPending = true;
		lines = null;
		lineX = null;
		lineWidth = null;
		if ( !scrolls ) {
			lines = new String[1];
			lines[0] = text;
			spare = renderer.measureText( "W", spacing,
					font <= 4 );
			step = 2;
			// A wrapping marquee starts at the box width, so the text enters from the right edge.
			scrollPos = wrap ? width : 0; // offscreen
			pauseCounter = 0;
		}
		else {
			forward = true;
			overflow = 0;
			pixelOffset = 0;
			lines = renderer.wrapText( text, width, font, spacing, 0, ( char ) 0 );
			targetLine = 0;
		}
		lineX = new int[lines.length];
		lineWidth = new int[lines.length];
		int x = 0;
		for ( int i = 0; i < lines.length; i++ ) {
			String trunc = lines[i];
			int ellipsisWidth = renderer.measureText( "...", spacing,
					font <= 4 );
			lineWidth[i] = renderer.measureText( lines[i], spacing,
					font < 8 );
			// Only single-line text is cut with an ellipsis, and alignment then uses the cut
			// string. For example, with width 100 and an ellipsis of 12, the text is clipped to 88
			// pixels before "..." is added.
			if ( !scrolls && lineWidth[i] > width )
				trunc = renderer.clipText( lines[i], 0, spacing, font, width
						- ellipsisWidth ) + "...";
			if ( align == ALIGN_CENTER ) // determine/cache text coordinates
				// according to alignment
				lineX[i] = textX
						+ ( width - renderer.measureText( trunc, spacing,
								font < 8 ) >> 1 );
			else if ( align == ALIGN_RIGHT )
				lineX[i] = textX
						+ width
						- renderer.measureText( trunc, spacing,
								font < 8 );
			else
				lineX[i] = textX;
			if ( !scrolls && wrap )
				lineX[i] = textX; // override alignment for wrapping elements
		}
		if ( scrolls ) {
			lineHeight = font < 8 ? renderer.lineHeight
					: renderer.fontHeight;
			lineSpan = lineHeight + padding;
			firstLine = 0;
			// Two line heights are reserved for the arrows. For example, height 100, lineHeight 10
			// and padding 6 give (100 - 20) / 16 = 5 lines.
			visibleLines = height - ( lineHeight << 1 );
			visibleLines /= lineSpan;
			visibleLines = visibleLines >= lines.length ? lines.length
					: visibleLines;
			scrollStep = SCROLL_STEP;
			// When only one line would be hidden, all lines are shown rather than scrolling for a
			// single line.
			if ( visibleLines + 1 == lines.length )
				visibleLines = lines.length; // override unnecessary scrolling
			// Centres the block. With height 100, 5 lines of span 16 and padding 6, the block
			// starts (100 - 80 + 6) >> 1 = 13 below textY.
			startY = textY + ( height - ( visibleLines * lineSpan ) + padding >> 1 );
		}
		layoutPending = false;
	}

	public void tick() {
		if ( layoutPending )
			return;
		if ( !scrolls ) {
			if ( wrap ) {
				// The marquee moves 2 pixels left per tick and restarts at the right edge once the
				// whole line has passed the left edge.
				scrollPos -= step;
				if ( scrollPos < -lineWidth[0] )
					scrollPos = width;
				return;
			}
			// Only text wider than the box moves. It reverses after its end passes the right
			// margin or its start returns to 0. For example, width 150, box 100 and spare 8
			// reverse once scrollPos drops below -58.
			if ( lineWidth[0] > width && pauseCounter++ > PAUSE_FRAMES ) {
				scrollPos -= step;
				if ( wrap ) {
					if ( scrollPos < -lineWidth[0] )
						scrollPos = width;
				}
				else if ( step > 0
						&& scrollPos < -( lineWidth[0] - width - spare )
						|| step < 0 && scrollPos > 0 ) {
					step = -step;
					pauseCounter = 0;
				}
			}
			return;
		}
		switch ( mode ) {
		case MODE_IDLE:
			break;
		case MODE_PAGE:
			// The counter test lets the text move only every other tick, and the negative reset
			// adds the end pause.
			if ( pauseCounter++ > 0 ) {
				pauseCounter = 0;
				if ( forward ) {
					pixelOffset += scrollStep;
					// The next line is taken once a whole span has scrolled, or at once when the
					// last page is already showing.
					if ( pixelOffset > lineSpan || firstLine + visibleLines == lines.length ) {
						pixelOffset = 0;
						firstLine++;
					}
					if ( firstLine + visibleLines > lines.length ) {
						firstLine = lines.length - visibleLines;
						forward = false;
						pauseCounter = -PAUSE_FRAMES;
					}
					firstLine = firstLine < 0 ? 0 : firstLine;
				}
				else {
					pixelOffset -= scrollStep;
					if ( pixelOffset < -lineSpan || firstLine == 0 ) {
						pixelOffset = 0;
						firstLine--;
					}
					if ( firstLine < 0 ) {
						firstLine = 0;
						forward = true;
						pauseCounter = -PAUSE_FRAMES;
					}
				}
			}
			return;
		case MODE_BOUNCE:
			// pauseCounter counts lines passed. Past the end, overflow rises once per line
			// boundary to hide top lines, and after all visible lines are hidden the direction
			// flips with firstLine set to -overflow.
			if ( forward ) {
				pixelOffset += scrollStep;
				if ( pixelOffset > lineSpan ) {
					pixelOffset = 0;
					firstLine++;
					pauseCounter++;
				}
				if ( firstLine + visibleLines >= lines.length ) {
					firstLine = lines.length - visibleLines;
					if ( pixelOffset == 0
							&& pauseCounter > lines.length - visibleLines )
						overflow++; // start hiding leading lines
					if ( overflow >= visibleLines ) {
						firstLine = -overflow;
						forward = false;
						pauseCounter = visibleLines + 1;
					}
				}
				firstLine = firstLine < 0 && forward ? 0 : firstLine;
			}
			else {
				// Going back, each passed span decreases overflow so lines reappear, and paint
				// shifts them down by overflow spans.
				pixelOffset += scrollStep;
				if ( pixelOffset > lineSpan ) {
					pixelOffset = 0;
					overflow--;
					firstLine++;
				}
				if ( overflow < 0 ) {
					overflow = 0;
					forward = true;
				}
			}
			return;
		case MODE_STEP:
			// Keeps targetLine inside the view by scrolling one line, or scrolls back two lines
			// per tick while the target is above firstLine.
			if ( targetLine > visibleLines ) {
				targetLine = visibleLines;
				firstLine++;
			}
			else if ( targetLine < firstLine )
				firstLine -= 2; // continue scroll-back until first option is
			// visible
			break;
		default:
			return;
		}
		// finger/controller pressed, so scroll up/down
		if ( renderer.keyUp || renderer.keyNum2 ) {
			pixelOffset -= scrollStep;
			if ( pixelOffset < -lineSpan || firstLine == 0 ) {
				pixelOffset = 0;
				firstLine--;
			}
		}
		else if ( renderer.keyDown || renderer.keyNum8 ) {
			pixelOffset += scrollStep;
			if ( pixelOffset > lineSpan || firstLine + visibleLines == lines.length ) {
				pixelOffset = 0;
				firstLine++;
			}
		}
		if ( firstLine + visibleLines >= lines.length )
			firstLine = lines.length - visibleLines;
		if ( firstLine < 0 )
			firstLine = 0;
	}

	public int getPosition( boolean isTop ) {
		if ( isTop )
			return visibleLines < lines.length ? startY - ( lineHeight >> 1 )
					: startY;
		// When lines are hidden, each line is counted as lineSpan + 2 to leave room for the
		// arrows.
		return visibleLines < lines.length ? visibleLines * ( lineSpan + 2 )
				: visibleLines * lineSpan - padding;
	}

	public void paint( Graphics g ) {
		if ( layoutPending )
			return;
		String trunc = "";
		int cutX = 0;
		if ( !scrolls ) {
			trunc = lines[0];
			if ( wrap )
				renderer.drawText( g, lines[0], lineX[0] + scrollPos, textY,
						spacing, font, 0, 0 );
			else if ( lineWidth[0] > width ) { // render 1 ellipsised frame
				// When scrollPos is positive the visible width shrinks by that amount, and spare
				// is always kept free at the right.
				int clipWidth = scrollPos > 0 ? width - scrollPos
						- spare
						: width - spare;
				cutX = renderer.findCut( lines[0], scrollPos, spacing,
						font, clipWidth );
				trunc = renderer.clipText( lines[0], scrollPos, spacing,
						font, clipWidth );
				renderer.drawText( g, trunc, lineX[0] + cutX, textY,
						spacing, font, 0, 0 );
			}
			return;
		}
		switch ( mode ) {
		case MODE_IDLE:
		case MODE_STEP: // animate text scroller arrows
			if ( firstLine > 0 || pixelOffset > 0 ) {
				// The arrow blinks: it is drawn on 4 frames out of every 8.
				if ( ( renderer.frameCounter & 7 ) > 3 )
					renderer
							.drawText(
									g,
									"{",
									textX
											+ ( width - renderer
													.measureText(
															"{",
															spacing,
															font <= 4 ) >> 1 ),
									startY - lineHeight + 1, 0, font, 0, 0 );
			}
			if ( firstLine + visibleLines >= lines.length && pixelOffset >= 0)
				break;
			if ( ( renderer.frameCounter & 7 ) > 3 )
				renderer
						.drawText(
								g,
								"}",
								textX
										+ ( width - renderer
												.measureText(
														"{",
														spacing,
														font <= 4 ) >> 1 ),
								startY + ( visibleLines * lineSpan ) - padding
										- 1, 0, font, 0, 0 );
			break;
		case MODE_PAGE:
			break;
		case MODE_BOUNCE: // n lines scroll down and hide, single line pops in
			// Only visibleLines - overflow lines are drawn, starting after the hidden ones.
			for ( int i = 0; i < visibleLines - overflow; i++ ) {
				int j = firstLine + overflow + i;
				renderer.drawText( g, lines[j], lineX[j], startY + i
						* lineSpan - pixelOffset + ( !forward ? overflow
						* lineSpan : 0 )
						+ lineHeight, spacing, font, 0, 0 );
			}
			return;
		default:
			return;
		}
		// A row partly scrolled out is skipped: the first row when pixelOffset is positive, the
		// last when it is negative. Step mode draws only up to targetLine.
		int minOffset = pixelOffset > 0 ? 1 : 0;
		int maxOffset = ( mode == MODE_STEP ? targetLine : visibleLines );
		maxOffset = pixelOffset < 0 ? maxOffset - 1 : maxOffset;
		for ( int i = minOffset; i < maxOffset; i++ ) {
			int j = firstLine + i;
			renderer.drawText( g, lines[j], lineX[j], startY + i
					* lineSpan - pixelOffset, spacing, font, 0, 0 );
		}
	}

}
