import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsSurface
{
	public static BitmapFont fonts[];
	public static Font defaultFonts[];
	public static Image images[];
	public static int imageIds[];
	public Graphics graphics;
	private Image sourceImage;
	public int width;
	public int height;
	public static int smallFontHeight;
	public static int largeFontHeight;
	private int clipDepth;
	private int clipStack[][] = new int[10][4];
	private static int spriteOffsets[];
	public static Item sprites[];

	static
	{
		int palette[] = new int[] { 0xff0000, 0x00FF00, 255, 0xffff00, 0xff00ff, 65535, 0xc00000, 0xc000, 0xc0, 0xc0c000, 0xc000c0, 0xc0c0 };
		tmpRect = new int[4];
	}

	public static int tmpRect[];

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
				defaultFonts[0] = Font.getFont(0, 0, 0);
				defaultFonts[1] = Font.getFont(0, 1, 0);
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
		if (count > 0)
		{
			images = new Image[count];
		}
	}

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

	public static void loadSprite(final int index)
	{
		if (index == 0)
		{
			if (sprites == null)
			{
				sprites = new Item[272];
				spriteOffsets = new int[272];
				final DataInputStream dataInputStream = Resources.openStream(393216);
				try
				{
					for (int i = 1; i < 272; ++i)
					{
						spriteOffsets[i] = dataInputStream.readInt();
					}
					dataInputStream.close();
				}
				catch (IOException ex)
				{
					// offsets that could not be read stay zero
				}
			}
		}
		else if (spriteOffsets != null && sprites != null)
		{
			sprites[index] = new Item(Item.load(spriteOffsets[index]), true);
			if (index == 271)
			{
				spriteOffsets = null;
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

	public final void clipRect(int x, int y, int width, int height)
	{
		int clipX = graphics.getClipWidth();
		int clipY = graphics.getClipHeight();
		int tmp = graphics.getClipX() - x;
		if (tmp > 0)
		{
			x += tmp;
			width -= tmp;
		}
		else
		{
			clipX += tmp;
		}
		tmp = graphics.getClipY() - y;
		if (tmp > 0)
		{
			y += tmp;
			height -= tmp;
		}
		else
		{
			clipY += tmp;
		}
		tmp = width - clipX;
		if (tmp > 0)
		{
			width -= tmp;
		}
		tmp = height - clipY;
		if (tmp > 0)
		{
			height -= tmp;
		}
		if (width > 0 && height > 0)
		{
			graphics.setClip(x, y, width, height);
		}
		else
		{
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
		fonts[font].drawChar(graphics, ch, x, y, 20);
	}

	public final void drawText(final String text, int x, int y, final int font, int style)
	{
		if ((style & 0x2) != 0x0)
		{
			style &= 0xFFFFFFFD;
			y -= getFontHeight(font) / 2;
		}
		style = adjustAnchor(style);
		fonts[font].drawString(graphics, text, x, y, style);
	}

	public final void drawTextDefault(final String text, final int x, final int y, final int font)
	{
		drawText(text, x, y, font, 20);
	}

	public final void drawTextAligned(final String text, final int x, final int y, final int font, final int style)
	{
		final int stringWidth = getStringWidth(text, font);
		final int fontHeight = getFontHeight(font);
		computeAlignedRect(tmpRect, x, y, stringWidth, fontHeight, 0, style);
		drawText(text, tmpRect[0], tmpRect[1], font, 20);
	}

	// anchor bits: 1 centres horizontally, 8 aligns right, 2 centres vertically, 0x20 aligns bottom
	private void computeAlignedRect(final int[] array, final int x, final int y, final int contentWidth, final int contentHeight, final int margin, final int anchor)
	{
		array[2] = contentWidth;
		array[3] = contentHeight;
		final int spaceX = this.width - contentWidth;
		int left;
		if ((anchor & 0x1) != 0x0)
		{
			left = x + spaceX / 2;
		}
		else if ((anchor & 0x8) != 0x0)
		{
			left = x + (spaceX - margin);
		}
		else
		{
			left = x + margin;
		}
		final int spaceY = this.height - contentHeight;
		int top;
		if ((anchor & 0x2) != 0x0)
		{
			top = y + spaceY / 2;
		}
		else if ((anchor & 0x20) != 0x0)
		{
			top = y + (spaceY - margin);
		}
		else
		{
			top = y + margin;
		}
		array[0] = left;
		array[1] = top;
	}

	public final void drawLabel(final int morc_gfx, final int x, final int y, final int width, final int height, final int background, final String text)
	{
		drawFrameBox(morc_gfx, x, y, width, height, background);
		if (text != null)
		{
			graphics.setColor(0); // the system font draws in the current colour, still the fill colour here
			drawText(text, x + (width - getStringWidth(text, 0)) / 2, y + (height - smallFontHeight) / 2, 0, 20);
		}
	}

	public final void drawFrame(final int n, final int n2)
	{
		Form.fillGradient(graphics, 0, 0, width, height, n, n2, 4);
	}

	public final void drawImage(final int imgIndex, final int x, final int y)
	{
		final Image image;
		if ((image = images[imgIndex]) != null)
		{
			graphics.drawImage(image, x, y, 0);
		}
	}

	public final void drawImageTiled(final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
	{
		if (n5 + n2 < 0 || n6 + n3 < 0 || n5 >= width || n6 >= height)
		{
			return;
		}
		final Image image = images[n];
		pushClip();
		final int height = image.getHeight();
		final int n7 = n4 / (height / n3);
		final int n8 = n4 % (height / n3);
		clipRect(n5, n6, n2, n3);
		graphics.drawImage(image, n5 - n7 * n2, n6 - n8 * n3, 0);
		popClip();
	}

	public final void drawImageClipped(final int imgIndex, final int width, final int height, final int tileIndex, final int destX, final int destY)
	{
		final Image image;
		final int n4 = ((image = images[imgIndex]).getHeight() / height);
		final int n5 = tileIndex / n4;
		final int n6 = tileIndex % n4;
		if (clipToBounds(destX, destY, width, height))
		{
			graphics.drawImage(image, destX - n5 * width, destY - n6 * height, 0);
		}
	}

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

	private static int adjustAnchor(final int n)
	{
		int n2 = n;
		if ((n2 & 0xD) == 0x0)
		{
			n2 |= 0x4;
		}
		if ((n2 & 0x72) == 0x0)
		{
			n2 |= 0x10;
		}
		return n2;
	}

	public final void fillRectColor(final int n, final int n2, final int n3, final int n4, final int n5)
	{
		if ((n5 & 0xFF000000) == 0x0)
		{
			graphics.setColor(n5);
			graphics.fillRect(n, n2, n3, n4);
			return;
		}
		final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.setARGBColor(n5);
		graphics.fillRect(n, n2, n3, n4);
	}

	public final void fillRectFromArray(final int[] array, final int n)
	{
		graphics.setColor(n);
		graphics.fillRect(array[0], array[1], array[2], array[3]);
	}

	public final void fillClip(final int n)
	{
		graphics.setColor(n);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
	}

	public final void drawFrameBox(final int morc_gfx, final int x, final int y, final int width, final int height, final int fillColor)
	{
		final Image image = images[morc_gfx];
		final Image image2 = images[morc_gfx + 1];
		final int halfWidth = image.getWidth() / 2;
		graphics.setColor(fillColor);
		graphics.fillRect(x + halfWidth, y + halfWidth, width - 2 * halfWidth, height - 2 * halfWidth);
		drawNineSlice(image, image2, x, y, width, height);
	}

	private void drawNineSlice(final Image image, final Image image2, final int n, final int n2, final int n3, final int n4)
	{
		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();
		int n6;
		final int n5 = n6 = imageWidth / 2;
		final int n7 = image.getHeight() - 2 * n6;
		final int width = image2.getWidth();
		if (n3 >= n5 * 2 && n4 >= n6 * 2)
		{
			pushClip();
			graphics.setClip(n, n2, n5, n6);
			graphics.drawImage(image, n, n2, 0);
			graphics.setClip(n + n3 - n5, n2, n5, n6);
			graphics.drawImage(image, n + n3 - imageWidth, n2, 0);
			graphics.setClip(n, n2 + n4 - n6, n5, n6);
			graphics.drawImage(image, n, n2 + n4 - imageHeight, 0);
			graphics.setClip(n + n3 - n5, n2 + n4 - n6, n5, n6);
			graphics.drawImage(image, n + n3 - imageWidth, n2 + n4 - imageHeight, 0);
			int n8 = n2 + n6;
			final int n9 = n2 + n4 - n6 - n7;
			while (n8 < n9)
			{
				graphics.setClip(n, n8, n5, n7);
				graphics.drawImage(image, n, n8 - n6, 0);
				graphics.setClip(n + n3 - n5, n8, n5, n7);
				graphics.drawImage(image, n + n3 - imageWidth, n8 - n6, 0);
				n8 += n7;
			}
			graphics.setClip(n, n8, n5, n9 - n8 + n7);
			graphics.drawImage(image, n, n8 - n6, 0);
			graphics.setClip(n + n3 - n5, n8, n5, n9 - n8 + n7);
			graphics.drawImage(image, n + n3 - imageWidth, n8 - n6, 0);
			int n10 = n + n5;
			final int n11 = n + n3 - n5 - width;
			while (n10 < n11)
			{
				graphics.setClip(n10, n2, width, n6);
				graphics.drawImage(image2, n10, n2, 0);
				graphics.setClip(n10, n2 + n4 - n6, width, n6);
				graphics.drawImage(image2, n10, n2 + n4 - n6 * 2, 0);
				n10 += width;
			}
			graphics.setClip(n10, n2, n11 - n10 + width, n6);
			graphics.drawImage(image2, n10, n2, 0);
			graphics.setClip(n10, n2 + n4 - n6, n11 - n10 + width, n6);
			graphics.drawImage(image2, n10, n2 + n4 - n6 * 2, 0);
			popClip();
		}
	}

	public final void drawHorizontalStretch(final int morc_gfx, final int x, final int y, final int width, final int height, final int stretchRowBytes)
	{
		final Image image;
		final int width2;
		final int n5 = (width2 = (image = images[morc_gfx]).getWidth()) - 2 * stretchRowBytes;
		pushClip();
		graphics.setClip(x, y, stretchRowBytes, height);
		graphics.drawImage(image, x, y, 0);
		int n6 = x + stretchRowBytes;
		final int n7 = x + width - stretchRowBytes;
		while (n6 < n7)
		{
			final int n8 = Util.min(n7 - n6, n5);
			graphics.setClip(n6, y, n8, height);
			graphics.drawImage(image, n6 - stretchRowBytes, y, 0);
			n6 += n8;
		}
		graphics.setClip(n6, y, stretchRowBytes, height);
		graphics.drawImage(image, n6 - width2 + stretchRowBytes, y, 0);
		popClip();
	}

	public final void drawTo(final GraphicsSurface graphicsSurface, final int n, final int n2)
	{
		graphicsSurface.graphics.drawImage(sourceImage, n, n2, 0);
	}

	private void drawPanel(final int x, final int y, final int width, final int height)
	{
		Form.fillGradient(graphics, x, y, width, height, 10397814, 12632627, 4);
		Rng.drawFrame(graphics, x, y, width, height, 0);
	}

	public final void drawComponent(final Form component, final int x, final int y, final int style, final int n4)
	{
		computeAlignedRect(tmpRect, x, y, component.width, component.height, 0, style);
		drawScaled(component, tmpRect, n4);
	}

	public final void drawComponentAt(final Form component, final int width, final int style, final int n4)
	{
		computeAlignedRect(tmpRect, 0, 0, component.width, component.height, width, style);
		drawScaled(component, tmpRect, n4);
	}

	// below 500 only a panel shrunk around its centre is drawn; the content is painted at full size
	private void drawScaled(final Form component, final int[] array, final int n)
	{
		boolean b;
		if ((b = (n < 500)))
		{
			final int n2 = n * 16;
			int width = array[2] * n2 / 8192;
			int height = array[3] * n2 / 8192;
			if (width < 2)
			{
				width = 2;
			}
			if (height < 2)
			{
				height = 2;
			}
			array[0] += (array[2] - width) / 2;
			array[1] += (array[3] - height) / 2;
			array[2] = width;
			array[3] = height;
		}
		drawPanel(array[0], array[1], array[2], array[3]);
		if (!b)
		{
			component.paint(graphics, array[0], tmpRect[1]);
		}
	}

	public static String[] wrapTextWithFont(final String text, final int width, final int font)
	{
		return Form.wrapText(text, fonts[font], width);
	}
}
