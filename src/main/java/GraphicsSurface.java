/*
 * Draws onto one MIDP Graphics target, such as the screen or an offscreen image, using shared
 * static fonts, an image table and a sprite table. initResources must run before any text is
 * measured or drawn, and it sizes the image table that loadImage fills by id. Each instance keeps
 * a 10-deep stack of saved clip rectangles; tile, frame and stretch drawing narrow the clip per
 * piece and restore it with pushClip and popClip. Text and panel placement go through
 * computeAlignedRect, which writes into the shared tmpRect scratch array. The drawScaled path
 * draws a panel that grows with elapsed time before painting a Form's content.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsSurface
{
	/**
	 * Index 0 is the small font and index 1 the large font; every text method takes one of these
	 * indices.
	 */
	public static BitmapFont fonts[];
	/**
	 * Built only when the bitmap fonts are not available, as plain and bold medium system fonts.
	 */
	public static Font defaultFonts[];
	public static Image images[];
	/**
	 * Resource ids parallel to images; a negative id marks a slot that loadImage skips.
	 */
	public static int imageIds[];
	public Graphics graphics;
	/**
	 * Backing image when the surface draws offscreen; it is null for a surface wrapping external
	 * Graphics.
	 */
	private Image sourceImage;
	public int width;
	public int height;
	public static int smallFontHeight;
	public static int largeFontHeight;
	private int clipDepth;
	/**
	 * Saved x, y, width and height for up to 10 nested pushClip calls; each push must be matched
	 * by a popClip.
	 */
	private int clipStack[][] = new int[10][4];
	private static int spriteIds[];
	public static Item sprites[];

	static
	{
		tmpRect = new int[4];
	}

	/**
	 * Scratch rectangle {x, y, width, height} filled by computeAlignedRect; it is static, so every
	 * surface shares it.
	 */
	public static int tmpRect[];

	/**
	 * Fonts are created only once, but any count above zero allocates a new image table and drops
	 * images already loaded.
	 */
	public static final void initResources(final int count)
	{
		if (GameMenu.smallFont != null && GameMenu.font != null)
		{
			if (fonts == null)
			{
				fonts = new BitmapFont[2];
				fonts[0] = GameMenu.smallFont;
				fonts[1] = GameMenu.font;
			}
		}
		else
		{
			if (defaultFonts == null)
			{
				defaultFonts = new Font[2];
				defaultFonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				defaultFonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			}
			if (fonts == null)
			{
				fonts = new BitmapFont[2];
				try
				{
					fonts[0] = new BitmapFont(null, null, defaultFonts[0]);
					fonts[1] = new BitmapFont(null, null, defaultFonts[1]);
				}
				catch (IOException ex)
				{
					// a font without an image reads no data
				}
			}
		}
		largeFontHeight = getFontHeight(1);
		smallFontHeight = getFontHeight(0);
		// A count of zero or less keeps the existing image table.
		if (count > 0)
		{
			images = new Image[count];
		}
	}

	/**
	 * imageIds must be filled before this is called. A failed load is printed and leaves the slot
	 * null, so a later call tries again.
	 */
	public static void loadImage(final int imgIndex)
	{
		if (images[imgIndex] != null || imageIds[imgIndex] < 0)
		{
			return;
		}
		try
		{
			images[imgIndex] = Resources.getImage(imageIds[imgIndex]);
		}
		catch (Exception ex)
		{
			System.out.println(new StringBuffer().append("Exception").append(ex).toString());
		}
	}

	/**
	 * Index 0 must come first: it allocates both tables and reads 271 ids into slots 1 to 271,
	 * leaving slot 0 unused. Later calls with 1 to 271 build one sprite each.
	 */
	public static void loadSprite(final int index)
	{
		if (index == 0)
		{
			if (sprites == null)
			{
				sprites = new Item[272];
				spriteIds = new int[272];
				final DataInputStream dataInputStream = Resources.openStream(393216);
				try
				{
					for (int i = 1; i < 272; ++i)
					{
						spriteIds[i] = dataInputStream.readInt();
					}
					dataInputStream.close();
				}
				catch (IOException ex)
				{
					// ids that could not be read stay zero
				}
			}
		}
		else if (spriteIds != null && sprites != null)
		{
			sprites[index] = new Item(Item.load(spriteIds[index]), true);
			// Loading index 271 releases the id table, so any sprite not loaded by then can no
			// longer be loaded.
			if (index == 271)
			{
				spriteIds = null;
			}
		}
	}

	public GraphicsSurface(final Graphics graphics, final int width, final int height)
	{
		sourceImage = null;
		this.graphics = graphics;
		this.width = width;
		this.height = height;
	}

	public GraphicsSurface(final int width, final int height)
	{
		this(Image.createImage(width, height));
	}

	public GraphicsSurface(final Image sourceImage)
	{
		this.sourceImage = sourceImage;
		this.graphics = sourceImage.getGraphics();
		this.width = sourceImage.getWidth();
		this.height = sourceImage.getHeight();
	}

	/**
	 * Resets the clip depth, so any pushes still pending on the previous target are discarded.
	 */
	public final void setTarget(final Graphics graphics, final int width, final int height)
	{
		sourceImage = null;
		this.graphics = graphics;
		this.width = width;
		this.height = height;
		clipDepth = 0;
	}

	public final void resetClip()
	{
		graphics.setClip(0, 0, width, height);
	}

	public final void pushClip()
	{
		final int clipDepth = this.clipDepth;
		this.clipDepth = clipDepth + 1;
		clipStack[clipDepth][0] = graphics.getClipX();
		clipStack[clipDepth][1] = graphics.getClipY();
		clipStack[clipDepth][2] = graphics.getClipWidth();
		clipStack[clipDepth][3] = graphics.getClipHeight();
	}

	public final void popClip()
	{
		final int clipDepth = this.clipDepth - 1;
		this.clipDepth = clipDepth;
		graphics.setClip(clipStack[clipDepth][0], clipStack[clipDepth][1], clipStack[clipDepth][2], clipStack[clipDepth][3]);
	}

	/**
	 * Trims the rectangle to the surface and sets it as the clip without saving the old one. For
	 * example, x = -5 and width 20 become x = 0 and width 15. It returns false when nothing is
	 * left to draw.
	 */
	private boolean clipToBounds(int x, int y, int width, int height)
	{
		if (x < 0)
		{
			width += x;
			x = 0;
		}
		if (y < 0)
		{
			height += y;
			y = 0;
		}
		if (x + width > this.width)
		{
			width = this.width - x;
		}
		if (y + height > this.height)
		{
			height = this.height - y;
		}
		graphics.setClip(x, y, width, height);
		return width > 0 && height > 0;
	}

	/**
	 * Intersects the requested rectangle with the current clip. With a clip at x = 10 and width
	 * 100, a request at x = 80 and width 50 gives excess = -70, so maxWidth becomes 30 and the
	 * width is cut to 30, covering 80 to 110.
	 */
	public final void clipRect(int x, int y, int width, int height)
	{
		int maxWidth = graphics.getClipWidth();
		int maxHeight = graphics.getClipHeight();
		int excess = graphics.getClipX() - x;
		if (excess > 0)
		{
			x += excess;
			width -= excess;
		}
		else
		{
			maxWidth += excess;
		}
		excess = graphics.getClipY() - y;
		if (excess > 0)
		{
			y += excess;
			height -= excess;
		}
		else
		{
			maxHeight += excess;
		}
		excess = width - maxWidth;
		if (excess > 0)
		{
			width -= excess;
		}
		excess = height - maxHeight;
		if (excess > 0)
		{
			height -= excess;
		}
		if (width > 0 && height > 0)
		{
			graphics.setClip(x, y, width, height);
		}
		else
		{
			// An empty intersection sets a zero-size clip, so nothing draws until the clip is
			// reset or popped.
			graphics.setClip(0, 0, 0, 0);
		}
	}

	public static final int getFontHeight(final int font)
	{
		return fonts[font].getHeight();
	}

	public static final int getCharWidth(final char ch, final int font)
	{
		return fonts[font].charWidth(ch);
	}

	public static final int getStringWidth(final String string, final int font)
	{
		return fonts[font].stringWidth(string);
	}

	public static final String[] wrapText(final String text, final int width, final int font)
	{
		return Form.wrapText(text, fonts[font], width);
	}

	public final void drawChar(final char ch, final int x, final int y, final int font)
	{
		fonts[font].drawChar(graphics, ch, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A VCENTER anchor is turned into a top anchor by moving y up half the font height;
	 * adjustAnchor then adds default horizontal and vertical bits.
	 */
	public final void drawText(final String text, int x, int y, final int font, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0x0)
		{
			anchor &= ~Graphics.VCENTER;
			y -= getFontHeight(font) / 2;
		}
		anchor = adjustAnchor(anchor);
		fonts[font].drawString(graphics, text, x, y, anchor);
	}

	public final void drawTextDefault(final String text, final int x, final int y, final int font)
	{
		drawText(text, x, y, font, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Measures the text, aligns that box inside the surface, and then draws it top-left at the
	 * computed corner.
	 */
	public final void drawTextAligned(final String text, final int x, final int y, final int font, final int anchor)
	{
		final int stringWidth = getStringWidth(text, font);
		final int fontHeight = getFontHeight(font);
		computeAlignedRect(tmpRect, x, y, stringWidth, fontHeight, 0, anchor);
		drawText(text, tmpRect[0], tmpRect[1], font, Graphics.TOP | Graphics.LEFT);
	}

	// anchor bits: 1 centres horizontally, 8 aligns right, 2 centres vertically, 0x20 aligns bottom
	private void computeAlignedRect(final int[] rect, final int x, final int y, final int contentWidth, final int contentHeight, final int margin, final int anchor)
	{
		// Positions are relative to the whole surface, offset by x and y. For example, with a
		// surface width of 176, content width 100, HCENTER and x = 0, left = 0 + 76 / 2 = 38.
		rect[2] = contentWidth;
		rect[3] = contentHeight;
		final int spaceX = this.width - contentWidth;
		int left;
		if ((anchor & Graphics.HCENTER) != 0x0)
		{
			left = x + spaceX / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0x0)
		{
			left = x + (spaceX - margin);
		}
		else
		{
			left = x + margin;
		}
		final int spaceY = this.height - contentHeight;
		int top;
		if ((anchor & Graphics.VCENTER) != 0x0)
		{
			top = y + spaceY / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0x0)
		{
			top = y + (spaceY - margin);
		}
		else
		{
			top = y + margin;
		}
		rect[0] = left;
		rect[1] = top;
	}

	/**
	 * Frame and fill come from drawFrameBox; the text uses the small font and is centred in the
	 * box by its measured width and the small font height.
	 */
	public final void drawLabel(final int imgIndex, final int x, final int y, final int width, final int height, final int background, final String text)
	{
		drawFrameBox(imgIndex, x, y, width, height, background);
		if (text != null)
		{
			graphics.setColor(0); // the system font draws in the current colour, still the fill colour here
			drawText(text, x + (width - getStringWidth(text, 0)) / 2, y + (height - smallFontHeight) / 2, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void fillGradient(final int topRGB, final int bottomRGB)
	{
		Form.fillGradient(graphics, 0, 0, width, height, topRGB, bottomRGB, 4);
	}

	public final void drawImage(final int imgIndex, final int x, final int y)
	{
		final Image image;
		if ((image = images[imgIndex]) != null)
		{
			graphics.drawImage(image, x, y, 0);
		}
	}

	/**
	 * Tiles are stacked in columns down the image. With an image 64 high and tileHeight 16, each
	 * column holds 4 tiles, so tileIndex 6 is column 1, row 2, and the image is drawn at destX -
	 * 16, destY - 32. Tiles lying wholly off the surface are skipped before the image is read.
	 */
	public final void drawImageTiled(final int imgIndex, final int tileWidth, final int tileHeight, final int tileIndex, final int destX, final int destY)
	{
		if (destX + tileWidth < 0 || destY + tileHeight < 0 || destX >= width || destY >= height)
		{
			return;
		}
		final Image image = images[imgIndex];
		pushClip();
		final int imageHeight = image.getHeight();
		final int column = tileIndex / (imageHeight / tileHeight);
		final int row = tileIndex % (imageHeight / tileHeight);
		clipRect(destX, destY, tileWidth, tileHeight);
		graphics.drawImage(image, destX - column * tileWidth, destY - row * tileHeight, 0);
		popClip();
	}

	/**
	 * Uses the same column-major tile indexing as drawImageTiled, but clips to the surface bounds
	 * rather than intersecting, and does not restore the previous clip.
	 */
	public final void drawImageClipped(final int imgIndex, final int width, final int height, final int tileIndex, final int destX, final int destY)
	{
		final Image image;
		final int rows = ((image = images[imgIndex]).getHeight() / height);
		final int column = tileIndex / rows;
		final int row = tileIndex % rows;
		if (clipToBounds(destX, destY, width, height))
		{
			graphics.drawImage(image, destX - column * width, destY - row * height, 0);
		}
	}

	/**
	 * Covers the region cell by cell; edge cells are clipped to the space left. offsetY picks
	 * which band of rows, each height pixels tall, shows through, and the last cell's clip stays
	 * set afterwards.
	 */
	public final void fillImageTiles(final int imgIndex, final int width, final int height, final int offsetY, final int startX, final int startY, final int regionWidth, final int regionHeight)
	{
		final Image image = images[imgIndex];
		int remainingY = regionHeight;
		int currentY = startY;
		while (remainingY > 0)
		{
			final int clampedHeight = Util.min(remainingY, height);
			int remainingX = regionWidth;
			int currentX = startX;
			while (remainingX > 0)
			{
				final int clampedWidth = Util.min(remainingX, width);
				graphics.setClip(currentX, currentY, clampedWidth, clampedHeight);
				graphics.drawImage(image, currentX, currentY - offsetY * height, 0);
				remainingX -= clampedWidth;
				currentX += clampedWidth;
			}
			remainingY -= clampedHeight;
			currentY += clampedHeight;
		}
	}

	/**
	 * Adds LEFT when no horizontal bit is set and TOP when no vertical bit is set, so the font
	 * always receives a complete anchor.
	 */
	private static int adjustAnchor(final int anchor)
	{
		int adjusted = anchor;
		if ((adjusted & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) == 0x0)
		{
			adjusted |= Graphics.LEFT;
		}
		if ((adjusted & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0x0)
		{
			adjusted |= Graphics.TOP;
		}
		return adjusted;
	}

	public final void fillRectColor(final int x, final int y, final int width, final int height, final int color)
	{
		// A colour with a zero alpha byte is treated as opaque RGB; any other alpha goes through
		// the Nokia DirectGraphics ARGB colour.
		if ((color & 0xFF000000) == 0x0)
		{
			graphics.setColor(color);
			graphics.fillRect(x, y, width, height);
			return;
		}
		final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.setARGBColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public final void fillRectFromArray(final int[] rect, final int color)
	{
		graphics.setColor(color);
		graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
	}

	public final void fillClip(final int color)
	{
		graphics.setColor(color);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
	}

	/**
	 * images[imgIndex] holds the corners and sides and images[imgIndex + 1] the top and bottom
	 * edge strip. The fill is inset by half the corner image width so the border covers its edges.
	 */
	public final void drawFrameBox(final int imgIndex, final int x, final int y, final int width, final int height, final int fillColor)
	{
		final Image cornerImage = images[imgIndex];
		final Image edgeImage = images[imgIndex + 1];
		final int halfWidth = cornerImage.getWidth() / 2;
		graphics.setColor(fillColor);
		graphics.fillRect(x + halfWidth, y + halfWidth, width - 2 * halfWidth, height - 2 * halfWidth);
		drawNineSlice(cornerImage, edgeImage, x, y, width, height);
	}

	/**
	 * The corner image's left half supplies the left corners and left side, and its right half the
	 * right ones. Its top and bottom cornerHeight rows are corners, and the rows between them are
	 * repeated down the sides. The edge image's top rows draw the top edge and its next rows the
	 * bottom edge. Boxes smaller than two corners in either direction are not drawn.
	 */
	private void drawNineSlice(final Image cornerImage, final Image edgeImage, final int x, final int y, final int width, final int height)
	{
		final int imageWidth = cornerImage.getWidth();
		final int imageHeight = cornerImage.getHeight();
		int cornerHeight;
		final int cornerWidth = cornerHeight = imageWidth / 2;
		final int sideHeight = cornerImage.getHeight() - 2 * cornerHeight;
		final int edgeWidth = edgeImage.getWidth();
		if (width >= cornerWidth * 2 && height >= cornerHeight * 2)
		{
			pushClip();
			graphics.setClip(x, y, cornerWidth, cornerHeight);
			graphics.drawImage(cornerImage, x, y, 0);
			graphics.setClip(x + width - cornerWidth, y, cornerWidth, cornerHeight);
			graphics.drawImage(cornerImage, x + width - imageWidth, y, 0);
			graphics.setClip(x, y + height - cornerHeight, cornerWidth, cornerHeight);
			graphics.drawImage(cornerImage, x, y + height - imageHeight, 0);
			graphics.setClip(x + width - cornerWidth, y + height - cornerHeight, cornerWidth, cornerHeight);
			graphics.drawImage(cornerImage, x + width - imageWidth, y + height - imageHeight, 0);
			int sideY = y + cornerHeight;
			final int sideEndY = y + height - cornerHeight - sideHeight;
			// With cornerHeight 8, sideHeight 4, y = 0 and height 30, the loop draws at 8, 12 and
			// 16 and then stops at 20; the step after the loop clips to 18 - 20 + 4 = 2 rows,
			// ending exactly at 22, where the bottom corners start.
			while (sideY < sideEndY)
			{
				graphics.setClip(x, sideY, cornerWidth, sideHeight);
				graphics.drawImage(cornerImage, x, sideY - cornerHeight, 0);
				graphics.setClip(x + width - cornerWidth, sideY, cornerWidth, sideHeight);
				graphics.drawImage(cornerImage, x + width - imageWidth, sideY - cornerHeight, 0);
				sideY += sideHeight;
			}
			// The last side piece is clipped to the remainder so it never overlaps the bottom
			// corners.
			graphics.setClip(x, sideY, cornerWidth, sideEndY - sideY + sideHeight);
			graphics.drawImage(cornerImage, x, sideY - cornerHeight, 0);
			graphics.setClip(x + width - cornerWidth, sideY, cornerWidth, sideEndY - sideY + sideHeight);
			graphics.drawImage(cornerImage, x + width - imageWidth, sideY - cornerHeight, 0);
			int edgeX = x + cornerWidth;
			final int edgeEndX = x + width - cornerWidth - edgeWidth;
			while (edgeX < edgeEndX)
			{
				graphics.setClip(edgeX, y, edgeWidth, cornerHeight);
				graphics.drawImage(edgeImage, edgeX, y, 0);
				graphics.setClip(edgeX, y + height - cornerHeight, edgeWidth, cornerHeight);
				graphics.drawImage(edgeImage, edgeX, y + height - cornerHeight * 2, 0);
				edgeX += edgeWidth;
			}
			// The same remainder clipping ends the top and bottom edges flush with the right
			// corners.
			graphics.setClip(edgeX, y, edgeEndX - edgeX + edgeWidth, cornerHeight);
			graphics.drawImage(edgeImage, edgeX, y, 0);
			graphics.setClip(edgeX, y + height - cornerHeight, edgeEndX - edgeX + edgeWidth, cornerHeight);
			graphics.drawImage(edgeImage, edgeX, y + height - cornerHeight * 2, 0);
			popClip();
		}
	}

	/**
	 * The first capWidth columns form the left cap. The image's middle columns are repeated across
	 * the span, with the last segment cut short. The image's rightmost capWidth columns are drawn
	 * as the right cap at the final position.
	 */
	public final void drawHorizontalStretch(final int imgIndex, final int x, final int y, final int width, final int height, final int capWidth)
	{
		final Image image;
		final int imageWidth;
		final int middleWidth = (imageWidth = (image = images[imgIndex]).getWidth()) - 2 * capWidth;
		pushClip();
		graphics.setClip(x, y, capWidth, height);
		graphics.drawImage(image, x, y, 0);
		int currentX = x + capWidth;
		final int endX = x + width - capWidth;
		while (currentX < endX)
		{
			final int segmentWidth = Util.min(endX - currentX, middleWidth);
			graphics.setClip(currentX, y, segmentWidth, height);
			graphics.drawImage(image, currentX - capWidth, y, 0);
			currentX += segmentWidth;
		}
		graphics.setClip(currentX, y, capWidth, height);
		graphics.drawImage(image, currentX - imageWidth + capWidth, y, 0);
		popClip();
	}

	/**
	 * Copies the backing image onto another surface, so it needs a surface built from an image.
	 */
	public final void drawTo(final GraphicsSurface graphicsSurface, final int x, final int y)
	{
		graphicsSurface.graphics.drawImage(sourceImage, x, y, 0);
	}

	/**
	 * Draws a gradient between fixed colours with a frame on top, forming the backing that
	 * drawScaled puts behind a component.
	 */
	private void drawPanel(final int x, final int y, final int width, final int height)
	{
		Form.fillGradient(graphics, x, y, width, height, 10397814, 12632627, 4);
		Rng.drawFrame(graphics, x, y, width, height, 0);
	}

	/**
	 * Aligns the component relative to x and y with no margin.
	 */
	public final void drawComponent(final Form component, final int x, final int y, final int anchor, final int elapsed)
	{
		computeAlignedRect(tmpRect, x, y, component.width, component.height, 0, anchor);
		drawScaled(component, tmpRect, elapsed);
	}

	/**
	 * Aligns the component inside the whole surface, kept margin pixels from the chosen edges.
	 */
	public final void drawComponentAt(final Form component, final int margin, final int anchor, final int elapsed)
	{
		computeAlignedRect(tmpRect, 0, 0, component.width, component.height, margin, anchor);
		drawScaled(component, tmpRect, elapsed);
	}

	// below 500 only a panel shrunk around its centre is drawn; the content is painted at full size
	private void drawScaled(final Form component, final int[] rect, final int elapsed)
	{
		boolean opening;
		if ((opening = (elapsed < 500)))
		{
			// Size grows in proportion to elapsed and never falls below 2 pixels. The shrunk
			// rectangle stays centred on the full one: a width of 100 drawn at 40 moves x right by
			// 30.
			final int scale = elapsed * 16;
			int width = rect[2] * scale / Util.FIXED_ONE;
			int height = rect[3] * scale / Util.FIXED_ONE;
			if (width < 2)
			{
				width = 2;
			}
			if (height < 2)
			{
				height = 2;
			}
			rect[0] += (rect[2] - width) / 2;
			rect[1] += (rect[3] - height) / 2;
			rect[2] = width;
			rect[3] = height;
		}
		drawPanel(rect[0], rect[1], rect[2], rect[3]);
		if (!opening)
		{
			// Content is painted only once the opening phase is over, so a component never appears
			// at its scaled size.
			component.paint(graphics, rect[0], tmpRect[1]);
		}
	}

	public static String[] wrapTextWithFont(final String text, final int width, final int font)
	{
		return Form.wrapText(text, fonts[font], width);
	}
}
