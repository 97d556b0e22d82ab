/*
 * Draws and measures text with a bitmap glyph atlas, or passes every call to a system Font when no
 * atlas image is given. The constructor reads font metrics and per-glyph records from a stream and
 * indexes them in an open-addressed hash table keyed by character. Measuring and drawing look
 * glyphs up in that table, and a character that is not found uses the glyph for ' '. Drawing clips
 * the atlas to each glyph's cell and then restores the caller's clip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    /**
     * Glyph atlas; when null, every method takes the system font path.
     */
    private Image img;
    private Font systemFont;
    /**
     * Added after each glyph's advance. It is stored as the stream value minus one, so a stored
     * byte of 1 adds no extra gap.
     */
    private int letterSpacing;
    private byte ascent;
    private byte descent;
    /**
     * These arrays share one glyph index. glyphX is read unsigned and masked with 0xFF when drawn,
     * and glyphY is a signed short atlas row.
     */
    private byte glyphX[];
    private short glyphY[];
    private byte advances[];
    private byte glyphWidths[];
    private byte glyphHeights[];
    /**
     * Each slot packs a character and a glyph index, and 0 marks an empty slot.
     */
    private int hashTable[];

    public BitmapFont (Image img, DataInputStream dis, Font systemFont)
        throws IOException
    {
        int i, j;
        int charCount, charRangeCount;
        char c;
        // With no image the stream is not read at all.
        if (img == null)
        {
            this.systemFont = systemFont;
            return;
        }
        this.img = img;
        charCount = dis.readShort ();
        letterSpacing = dis.readByte ();
        letterSpacing--;
        ascent = dis.readByte ();
        descent = dis.readByte ();
        // Hash table size: smallest power of two not below 4/3 of the glyph count
        for (i = 1; i < charCount * 4 / 3; i <<= 1);
        // For 90 glyphs, 90*4/3 is 120, so the table gets 128 slots and stays under about three
        // quarters full.
        allocateHashTable (i);
        glyphX = new byte[charCount];
        glyphY = new short[charCount];
        advances = new byte[charCount];
        glyphWidths = new byte[charCount];
        glyphHeights = new byte[charCount];
        // Ranges are read until all charCount glyphs are filled. Glyphs fill the arrays from the
        // last index down while a range's characters count up, so a range of 3 from 'a' with
        // charCount 10 maps 'a' to 9, 'b' to 8 and 'c' to 7.
        while (charCount > 0)
        {
            // The range length is one unsigned byte, 0 to 255.
            charRangeCount = dis.read ();
            c = dis.readChar ();
            for (j = charRangeCount; j-- > 0;)
            {
                charCount--;
                glyphX[charCount] = (byte)dis.read ();
                glyphY[charCount] = dis.readShort ();
                advances[charCount] = dis.readByte ();
                glyphWidths[charCount] = dis.readByte ();
                glyphHeights[charCount] = dis.readByte ();
                insertGlyph (c, (short)charCount);
                c++;
            }
        }
    }

    /**
     * Returns the glyph index for c, or the index of ' ' when c is not in the table.
     */
    private int findGlyph (char c)
    {
        int gi;
        if ((gi = lookupGlyph (c)) == -1)
        {
            gi = lookupGlyph (' ');
        }
        return (gi);
    }

    /**
     * Adds advance plus spacing for every character, the last one included: with advances of 5 and
     * letterSpacing 0, "ab" measures 10.
     */
    public final int stringWidth (String s)
    {
        int i, gi, w;
        if (img == null)
        {
            return (systemFont.stringWidth (s));
        }
        w = 0;
        for (i = 0; i < s.length (); i++)
        {
            gi = findGlyph (s.charAt (i));
            w += (advances[gi] + letterSpacing);
        }
        return (w);
    }

    public final int charWidth (char c)
    {
        int gi;
        if (img == null)
        {
            return (systemFont.charWidth (c));
        }
        gi = findGlyph (c);
        return (advances[gi] + letterSpacing);
    }

    public final int getHeight ()
    {
        if (img == null)
        {
            return (systemFont.getHeight ());
        }
        // Ascent and descent are both measured from the baseline, so together they give the full
        // line height.
        return (ascent + descent);
    }

    public final void drawString
        (Graphics g, String s, int x, int y, int anchor)
    {
        char c;
        int i, gi, adv, fh, clipX, clipY, clipW, clipH, tx0, ty0, tx1, ty1;
        if (img == null)
        {
            g.setFont (systemFont);
            g.drawString (s, x, y, anchor);
            return;
        }
        // Anchors become a left x and a baseline y. HCENTER shifts x by half the string width, TOP
        // moves y down by the ascent and BOTTOM moves it up by the descent.
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= (stringWidth (s) >> 1);
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= stringWidth (s);
        }
        if ((anchor & Graphics.TOP) != 0)
        {
            y += ascent;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= descent;
        }
        // A VCENTER anchor returns here without drawing anything.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            return;
        }
        // The caller's clip is saved so each glyph's clip can be intersected with it and restored
        // at the end.
        clipX = g.getClipX ();
        clipY = g.getClipY ();
        clipW = g.getClipWidth ();
        clipH = g.getClipHeight ();
        for (i = 0; i < s.length (); i++)
        {
            c = s.charAt (i);
            gi = findGlyph (c);
            adv = advances[gi];
            // A space only advances the pen and is never drawn.
            if (c != ' ')
            {
                fh = glyphHeights[gi];
                tx1 = clipX + clipW;
                ty1 = clipY + clipH;
                // The cell runs from x to x+adv and from y-fh to the baseline y. The Math.max
                // calls below keep the clip width and height at zero, not negative, when the cell
                // lies outside the caller's clip.
                tx0 = Math.max (clipX, x);
                ty0 = Math.max (clipY, y - fh);
                // Clip to the glyph cell intersected with the caller's clip
                g.setClip (tx0, ty0,
                           Math.max (tx0, Math.min (tx1, x + adv)) - tx0,
                           Math.max (ty0, Math.min (ty1, y)) - ty0);
                // The atlas is offset so its point (glyphX, glyphY) lands on the cell's top-left
                // corner (x, y-fh), and the clip shows only that glyph.
                g.drawImage
                    (img,
                     x - (glyphX[gi] & 0xFF),
                     y - glyphY[gi] - fh,
                     Graphics.LEFT | Graphics.TOP);
            }
            x += adv + letterSpacing;
        }
        g.setClip (clipX, clipY, clipW, clipH);
    }

    /**
     * Works like drawString for one character, using charWidth for the horizontal anchor.
     */
    public final void drawChar (Graphics g, char c, int x, int y, int anchor)
    {
        int gi, adv, fh, clipX, clipY, clipW, clipH, tx0, ty0, tx1, ty1;
        if (img == null)
        {
            g.setFont (systemFont);
            g.drawChar (c, x, y, anchor);
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= (charWidth (c) >> 1);
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= charWidth (c);
        }
        if ((anchor & Graphics.TOP) != 0)
        {
            y += ascent;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= descent;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            return;
        }
        clipX = g.getClipX ();
        clipY = g.getClipY ();
        clipW = g.getClipWidth ();
        clipH = g.getClipHeight ();
        gi = findGlyph (c);
        adv = advances[gi];
        if (c != ' ')
        {
            fh = glyphHeights[gi];
            tx1 = clipX + clipW;
            ty1 = clipY + clipH;
            tx0 = Math.max (clipX, x);
            ty0 = Math.max (clipY, y - fh);
            g.setClip (tx0, ty0,
                       Math.max (tx0, Math.min (tx1, x + adv)) - tx0,
                       Math.max (ty0, Math.min (ty1, y)) - ty0);
            g.drawImage
                (img,
                 x - (glyphX[gi] & 0xFF),
                 y - glyphY[gi] - fh,
                 Graphics.LEFT | Graphics.TOP);
        }
        g.setClip (clipX, clipY, clipW, clipH);
    }

    private void allocateHashTable (int size)
    {
        hashTable = new int[size];
    }

    // Open addressing: character in the high 16 bits, glyph index in the low 16 bits
    private void insertGlyph (char c, short gi)
    {
        int i, j;
        // Uses linear probing from the hash, wrapping with the mask. This works because the size
        // is a power of two, even for a negative hash. If every slot is full, nothing is inserted.
        i = hashChar (c);
        for (j = 0; j < hashTable.length; j++, i++)
        {
            if (hashTable[i & (hashTable.length - 1)] == 0)
            {
                hashTable[i & (hashTable.length - 1)] = (c << 16) | (gi & 0xFFFF);
                break;
            }
        }
    }

    private int lookupGlyph (char c)
    {
        int i, j;
        i = hashChar (c);
        // Probing stops at a match, at an empty slot, or once every slot has been tested; -1 means
        // the character was not found.
        for (j = 0; j < hashTable.length && hashTable[i & (hashTable.length - 1)] != 0; j++, i++)
        {
            if ((hashTable[i & (hashTable.length - 1)] >>> 16) == c)
            {
                return (hashTable[i & (hashTable.length - 1)] & 0xFFFF);
            }
        }
        return (-1);
    }

    private static int hashChar (char c)
    {
        // The product can overflow to a negative value, and callers mask it with length-1.
        return ((c + 0x1234) * (c + 0x4321));
    }
}
