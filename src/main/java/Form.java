// Form - the menu/dialog widget (not a Canvas): a title and rows of text, pictures, sprites,
// text inputs, choices and sliders, painted into the caller's Graphics at an offset; the caller draws the panel
// behind it. update(dt) answers null or {kind, id}: kind 0 = soft-key command id, kind 1 = the row with that id was
// activated (a choice or slider fires its id when its value changes). handleKey(keyCode, type): type 0 press,
// 1 release, 2 repeat, 3 soft-key command (keyCode is then the command). Command 0 activates the focused row,
// command 3 deletes the last typed character, command 4 changes the focused choice; other commands are reported.
// Input rows take the phone keypad: multi-tap letters for types 0 and 1, digits for 2 (phone number) and 3 (PIN).
// A literal backslash-n in a text breaks the line.

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out and paints a scrollable list of rows under a wrapped title, and turns key events into
 * focus moves, text edits and value changes. The builder calls (init first, then the row setters,
 * setSize or pack) fill the rows array and set dirty. layoutRows then wraps the text and works out
 * each row's height; it runs from setSize, pack, select, or paint whenever dirty is set. handleKey
 * leaves a {kind, id} pair in result, and the next update hands it back once and clears it while
 * also advancing the tap and caret timers and the row sprites. paint draws rows from topIndex
 * downward and puts the caller's clip back when it ends.
 */
public class Form {

   /**
    * Padding in pixels: above and below the title, on each side of the content (contentWidth is
    * width minus two margins), and added to the bottom of every row's height.
    */
   private static final int MARGIN = 4;
   /**
    * Window in ms for multi-tap, measured by tapTime, which update accumulates and each typed key
    * resets.
    */
   private static final int TAP_TIME = 1000;

   /**
    * Shared by every form; when titleFont is null the title uses the body font.
    */
   private static BitmapFont titleFont;
   private static BitmapFont bodyFont;

   /**
    * headerHeight and contentWidth come from layoutRows, topIndex is the first row painted,
    * selectedIndex is the focused row, and rowCount equals the rows array length set by init.
    */
   public int width, height, headerHeight, contentWidth, rowCount, topIndex, selectedIndex;

   // pixels scrolled, a line at a time, in a form without a selectable row
   private int scrollY;

   /**
    * layout 0 paints a highlight behind the focused selectable row. Bit 1 of align centres each
    * row horizontally, and bit 2 centres the row block vertically in the space below the header.
    */
   private int layout;
   private int align;
   private String title;
   /**
    * Bit 1 centres each title line; titleLines holds the title as wrapped by layoutRows.
    */
   private int titleAlign;
   private String [] titleLines;
   /**
    * Per-form body font; when null the shared bodyFont is used (see body()).
    */
   private BitmapFont font;
   /**
    * Commands for the left (0) and right (1) soft key, handed to Resources only by activate; -1
    * means none.
    */
   private int [] softKeys = { -1, -1 };
   private Row [] rows = new Row[0];
   /**
    * Set by the setters that change text, icons, rows or font, and cleared only by layoutRows.
    */
   private boolean dirty;
   /**
    * Pending event, returned once by update.
    */
   private int [] result;
   /**
    * Multi-tap state: lastKey -1 means the next digit always starts a new character, and tapIndex
    * is the position within that key's character string.
    */
   private int lastKey = -1;
   private int tapIndex;
   private int tapTime;
   /**
    * Drives the caret blink in 500 ms phases.
    */
   private int caretTime;

   // one row: kind 0 text/picture, 1 sprite, 2 input, 3 choice, 4 slider
   static class Row {
      /**
       * For text and sprite rows, style 0 makes the row focusable; for input rows style is the
       * input type passed to getKeyChars. value is the choice index or slider position. max is the
       * input length limit or slider maximum. h is the row height including MARGIN, set by
       * layoutRows.
       */
      int kind, style, id, value, max, state, h;
      String text;
      Image [] icons;
      Item sprite;
      String [] options;
      StringBuffer input;
      /**
       * text wrapped by layoutRows; input is only present in kind-2 rows.
       */
      String [] lines;
   }


   // --- statics

   public static void setFonts(BitmapFont title, BitmapFont body) {
      titleFont = title;
      bodyFont = body;
   }


   // the screen was hidden: the next frame paints everything again
   public static void invalidateAll() {
      Resources.getScreen().repaint();
   }


   /**
    * Splits the text at each literal backslash-n, then packs space-separated words greedily. For
    * example, with 6-pixel characters and width 30, "ab cd ef" gives "ab cd" (30 px, not over the
    * width) and "ef". A line closes only when it already has content, so a word wider than width
    * sits alone on an unbroken line.
    */
   public static String[] wrapText(String text, BitmapFont font, int width) {
      Vector lines = new Vector();
      int start = 0;
      while(true) {
         // The separator is two characters long, a backslash and an n, which is why the next
         // paragraph starts at nl + 2.
         int nl = text.indexOf("\\n", start);
         String para = text.substring(start, nl < 0 ? text.length() : nl);
         String line = "";
         int p = 0;
         while(p < para.length()) {
            int sp = para.indexOf(' ', p);
            if(sp < 0)
               sp = para.length();
            String word = para.substring(p, sp);
            String next = line.length() == 0 ? word : line + " " + word;
            if(line.length() > 0 && font.stringWidth(next) > width) {
               lines.addElement(line);
               line = word;
            }
            else
               line = next;
            p = sp + 1;
         }
         // The last line of each paragraph is added even when empty, so "a", separator, separator,
         // "b" yields three lines with a blank middle one.
         lines.addElement(line);
         if(nl < 0)
            break;
         start = nl + 2;
      }
      String [] out = new String[lines.size()];
      lines.copyInto(out);
      return out;
   }


   // a vertical gradient from topRGB to bottomRGB in bands of band pixels
   public static void fillGradient(Graphics g, int x, int y, int w, int h, int topRGB, int bottomRGB, int band) {
      for(int i = 0; i < h; i += band) {
         int r = ((topRGB >> 16) & 0xFF) + (((bottomRGB >> 16) & 0xFF) - ((topRGB >> 16) & 0xFF)) * i / h;
         int gr = ((topRGB >> 8) & 0xFF) + (((bottomRGB >> 8) & 0xFF) - ((topRGB >> 8) & 0xFF)) * i / h;
         int b = (topRGB & 0xFF) + ((bottomRGB & 0xFF) - (topRGB & 0xFF)) * i / h;
         g.setColor(r, gr, b);
         g.fillRect(x, y + i, w, Math.min(band, h - i));
      }
   }


   // --- building

   public void init(int layout, int rows, int align) {
      this.layout = layout;
      this.align = align;
      rowCount = rows;
      this.rows = new Row[rows];
      selectedIndex = 0;
      topIndex = scrollY = 0;
      dirty = true;
   }


   public void setTitle(String text, Image icon, int align) {
      title = text;
      titleAlign = align;
      dirty = true;
   }


   /**
    * Replaces whatever row stood at that index.
    */
   private Row newRow(int row, int kind, String text, int id) {
      Row r = new Row();
      r.kind = kind;
      r.text = text;
      r.id = id;
      rows[row] = r;
      dirty = true;
      return r;
   }


   /**
    * Only icons[0] is drawn; style 0 makes the row focusable, any other style makes it display
    * only.
    */
   public void setText(int row, int style, String text, Image [] icons, int id) {
      Row r = newRow(row, 0, text, id);
      r.style = style;
      r.icons = icons;
   }


   public void setItem(int row, int style, String text, Item sprite, int id) {
      Row r = newRow(row, 1, text, id);
      r.style = style;
      r.sprite = sprite;
   }


   /**
    * The label becomes the row text shown above the box. type 0 or 1 types multi-tap letters and
    * type 2 or 3 types digits. A null text starts the box empty, and maxLen caps the length in
    * type().
    */
   public void setInput(int row, int type, String text, String label, Image [] icons, int maxLen, int flags) {
      Row r = newRow(row, 2, label, 0);
      r.style = type;
      r.max = maxLen;
      r.input = new StringBuffer(text == null ? "" : text);
   }


   /**
    * options needs at least one entry, because change takes the value modulo its length and paint
    * indexes it.
    */
   public void setChoice(int row, String label, Image [] icons, String [] options, Image [] optionIcons, int id) {
      newRow(row, 3, label, id).options = options;
   }


   /**
    * Sets the choice quietly; no result is reported, and no relayout is needed because heights do
    * not depend on the value.
    */
   public void setChoice(int row, int value) {
      rows[row].value = value;
   }


   /**
    * The icon sits left of the bar, and the bar is narrowed by its width.
    */
   public void setSlider(int row, String label, Item icon, int value, int max, int id) {
      Row r = newRow(row, 4, label, id);
      r.sprite = icon;
      r.value = value;
      r.max = max;
   }


   /**
    * Reaches the soft-key bar only on the next activate.
    */
   public void setSoftKey(int cmd, int side) {
      softKeys[side] = cmd;
   }


   public void setFont(BitmapFont f) {
      font = f;
      dirty = true;
   }


   /**
    * null removes the sprite and its width from the row at the next layout.
    */
   public void setIcon(int row, Item icon) {
      rows[row].sprite = icon;
      dirty = true;
   }


   /**
    * Kept for the caller; nothing in the form reads it.
    */
   public void setItemState(int row, int state) {
      rows[row].state = state;
   }


   public int getItemState(int row) {
      return rows[row].state;
   }


   // takes the mark off the row with this id
   public void unmarkItem(int id) {
      // Every row whose id matches loses its sprite. Input rows all carry id 0, so unmarkItem(0)
      // clears them as well.
      for(int i = 0; i < rowCount; i++)
         if(rows[i] != null && rows[i].id == id)
            setIcon(i, null);
   }


   /**
    * A null row takes no height and is skipped by layout, painting and focus.
    */
   public void clearRow(int row) {
      rows[row] = null;
      dirty = true;
   }


   /**
    * Drops every row but keeps rowCount, the title and the soft keys.
    */
   public void dispose() {
      rows = new Row[rowCount];
   }


   // --- size and layout

   public void setSize(int w, int h) {
      width = w;
      height = h;
      layoutRows();
      if(selectedIndex < rowCount)
         select(selectedIndex);
   }


   // fits the height to the content, no taller than the size set
   public void pack() {
      layoutRows();
      int h = headerHeight + MARGIN;
      for(int i = 0; i < rowCount; i++)
         if(rows[i] != null)
            h += rows[i].h;
      height = Math.min(height, h);
   }


   private BitmapFont body() {
      return font != null ? font : bodyFont;
   }


   /**
    * Text wraps in the width left after the icon. Input, choice and slider rows get one extra line
    * plus 4 px for their box, choice label or bar. For example, with a font 10 px high (lh 12), an
    * input row with one label line and no icon is 12 + 16 + 4 = 32 px.
    */
   private void layoutRows() {
      BitmapFont f = body();
      BitmapFont tf = titleFont != null ? titleFont : f;
      contentWidth = width - 2 * MARGIN;
      headerHeight = MARGIN;
      if(title != null) {
         titleLines = wrapText(title, tf, contentWidth);
         // Each title line takes the font height plus 2 px, with a margin above and below the
         // block.
         headerHeight = titleLines.length * (tf.getHeight() + 2) + 2 * MARGIN;
      }
      int lh = f.getHeight() + 2;
      for(int i = 0; i < rowCount; i++) {
         Row r = rows[i];
         if(r == null)
            continue;
         int iw = iconWidth(r);
         r.lines = r.text == null ? new String[0] : wrapText(r.text, f, contentWidth - iw);
         r.h = r.lines.length * lh;
         if(r.kind >= 2)
            r.h += lh + 4;
         r.h = Math.max(r.h, iconHeight(r)) + MARGIN;
      }
      dirty = false;
   }


   /**
    * A text row with icons[0] measures that image; any other row, including a text row given a
    * sprite by setIcon, measures its sprite. The width includes a MARGIN gap before the text.
    */
   private static int iconWidth(Row r) {
      if(r.kind == 0 && r.icons != null && r.icons[0] != null)
         return r.icons[0].getWidth() + MARGIN;
      if(r.sprite != null)
         return r.sprite.getWidth() + MARGIN;
      return 0;
   }


   private static int iconHeight(Row r) {
      if(r.kind == 0 && r.icons != null && r.icons[0] != null)
         return r.icons[0].getHeight();
      if(r.sprite != null)
         return r.sprite.getHeight();
      return 0;
   }


   // --- focus

   private boolean selectable(int i) {
      Row r = i < rowCount ? rows[i] : null;
      return r != null && (r.kind >= 2 || r.style == 0);
   }


   /**
    * Does not check that the row is selectable. Scrolls up to the row if it is above topIndex,
    * otherwise advances topIndex one row at a time until rows topIndex..row fit in the area below
    * the header. For example, with a 100 px area and 40 px rows, selecting row 3 from top 0 goes
    * 160 to 120 to 80, ending at topIndex 2.
    */
   public void select(int row) {
      selectedIndex = row;
      if(dirty)
         layoutRows();
      if(selectedIndex < topIndex)
         topIndex = selectedIndex;
      while(topIndex < selectedIndex && rowsHeight(topIndex, selectedIndex + 1) > height - headerHeight - MARGIN)
         topIndex++;
   }


   /**
    * With no selectable row, focus is left on row 0 and the arrows scroll by lines instead (see
    * move).
    */
   public void resetSelection() {
      topIndex = scrollY = 0;
      for(int i = 0; i < rowCount; i++)
         if(selectable(i)) {
            select(i);
            return;
         }
      selectedIndex = 0;
   }


   /**
    * from is inclusive and to is exclusive; null rows count as zero.
    */
   private int rowsHeight(int from, int to) {
      int h = 0;
      for(int i = from; i < to; i++)
         if(rows[i] != null)
            h += rows[i].h;
      return h;
   }


   // moves the focus to the next selectable row in direction d, or scrolls a form without one by a line
   private void move(int d) {
      for(int i = selectedIndex + d; i >= 0 && i < rowCount; i += d)
         if(selectable(i)) {
            select(i);
            return;
         }
      // Line scrolling only applies when the focused row is not selectable. Up stops at scrollY 0,
      // and down continues only while the content below the scroll is taller than the area under
      // the header.
      if(!selectable(selectedIndex) && scrollY + d >= 0
            && (d < 0 || rowsHeight(topIndex, rowCount) - scrollY > height - headerHeight - MARGIN))
         scrollY += d * (body().getHeight() + 2);
   }


   /**
    * Publishes this form's soft keys to the shared bar, and clears lastKey so the first tap starts
    * a new character.
    */
   public void activate() {
      Resources.setSoftKey(softKeys[0], 0);
      Resources.setSoftKey(softKeys[1], 1);
      lastKey = -1;
   }


   public boolean hasInput() {
      for(int i = 0; i < rowCount; i++)
         if(rows[i] != null && rows[i].kind == 2)
            return true;
      return false;
   }


   // focuses the first input row
   public void setInputActive(boolean active) {
      for(int i = 0; active && i < rowCount; i++)
         if(rows[i] != null && rows[i].kind == 2) {
            select(i);
            return;
         }
   }


   /**
    * Only input rows have a buffer.
    */
   public String getInputText(int row) {
      return rows[row].input.toString();
   }


   public int getValue(int row) {
      return rows[row].value;
   }


   // --- input

   public int[] update(int dt) {
      tapTime += dt;
      caretTime += dt;
      for(int i = 0; i < rowCount; i++)
         if(rows[i] != null && rows[i].sprite != null)
            rows[i].sprite.animate(dt);
      int [] r = result;
      result = null;
      return r;
   }


   public void handleKey(int keyCode, int type) {
      Row r = selectedIndex < rowCount ? rows[selectedIndex] : null;
      // Command 0 on a row that is not selectable is reported as {0, 0} instead of activating
      // anything.
      if(type == 3) {
         if(keyCode == 3 && r != null && r.kind == 2)
            erase(r);
         else if(keyCode == 4 && r != null && r.kind == 3)
            change(r, 1);
         else if(keyCode != 0 || !selectable(selectedIndex))
            result = new int[] { 0, keyCode };
         else
            fire(r);
         return;
      }
      // Releases are ignored; repeats fail the type == 0 test below, so a held digit goes to the
      // navigation mapping instead of typing.
      if(type == 1)
         return;
      String chars;
      // Only keys 0-9 yield characters, so in an input row those digits type, while the star and
      // pound keys and the joystick (mapped through game actions) navigate.
      if(r != null && r.kind == 2 && type == 0 && (chars = Resources.getKeyChars(keyCode, r.style)) != null) {
         type(r, keyCode, chars);
         return;
      }
      int keyNumber = Resources.getKeyNumber(keyCode);
      if(keyNumber == Canvas.KEY_NUM2)
         move(-1);
      else if(keyNumber == Canvas.KEY_NUM8)
         move(1);
      else if(r != null && (keyNumber == Canvas.KEY_NUM4 || keyNumber == Canvas.KEY_NUM6)) {
         if(r.kind == 2 && keyNumber == Canvas.KEY_NUM4)
            erase(r);
         else if(r.kind >= 3)
            change(r, keyNumber == Canvas.KEY_NUM4 ? -1 : 1);
      }
      else if(keyNumber == Canvas.KEY_NUM5 && type == 0 && selectable(selectedIndex))
         fire(r);
   }


   // select on a row: a choice steps on, an input row reports nothing, any other row reports its id
   private void fire(Row r) {
      if(r.kind == 3)
         change(r, 1);
      else if(r.kind != 2)
         result = new int[] { 1, r.id };
   }


   // multi-tap: the same key again within TAP_TIME gives the next character of the key
   private void type(Row r, int keyCode, String chars) {
      if(keyCode == lastKey && tapTime < TAP_TIME && chars.length() > 1 && r.input.length() > 0) {
         tapIndex = (tapIndex + 1) % chars.length();
         r.input.setCharAt(r.input.length() - 1, chars.charAt(tapIndex));
      }
      else if(r.input.length() < r.max) {
         tapIndex = 0;
         r.input.append(chars.charAt(0));
      }
      else
         keyCode = -1;   // refused: a tap on it again starts nothing
      lastKey = keyCode;
      // Reset even on a refused key, so the window restarts from every press.
      tapTime = 0;
   }


   private void erase(Row r) {
      if(r.input.length() > 0)
         r.input.setLength(r.input.length() - 1);
      // Without this, the next tap of the same key would replace the character before the one
      // erased.
      lastKey = -1;
   }


   // steps a choice round its options or a slider within 0..max, and reports the row's id
   private void change(Row r, int d) {
      // For example, a 3-option choice at 0 stepped by -1 gives (0 - 1 + 3) % 3 = 2. A slider
      // clamps to its range and still reports when it sits at an end.
      if(r.kind == 3)
         r.value = (r.value + d + r.options.length) % r.options.length;
      else
         r.value = Math.max(0, Math.min(r.max, r.value + d));
      result = new int[] { 1, r.id };
   }


   // --- painting

   public void paint(Graphics g, int x, int y) {
      if(dirty)
         layoutRows();
      BitmapFont f = body();
      BitmapFont tf = titleFont != null ? titleFont : f;
      // Saved so the clip can be restored after the row clip narrows it.
      int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
      g.clipRect(x, y, width, height);
      g.setColor(0);
      int left = x + MARGIN;
      if(title != null)
         for(int i = 0; i < titleLines.length; i++)
            tf.drawString(g, titleLines[i], (titleAlign & 1) != 0 ? x + (width - tf.stringWidth(titleLines[i]) >> 1) : left,
                  y + MARGIN + i * (tf.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
      int bottom = y + height - MARGIN;
      int ry = y + headerHeight;
      // Centres the rows in the free space. For example, with 100 px below the header and 60 px of
      // rows, the rows move down 20 px.
      if((align & 2) != 0)
         ry += Math.max(0, bottom - ry - rowsHeight(topIndex, rowCount)) >> 1;
      // Intersects with the existing clip, so scrolled rows never draw over the title.
      g.clipRect(x, ry, width, height);
      ry -= scrollY;
      int lh = f.getHeight() + 2;
      for(int i = topIndex; i < rowCount; i++) {
         Row r = rows[i];
         if(r == null)
            continue;
         // The i > topIndex test keeps the first row from being skipped.
         if(ry + r.h > bottom && i > topIndex)
            break;
         if(i == selectedIndex && layout == 0 && selectable(i)) {
            g.setColor(0xF4ECD9);
            g.fillRect(x + 2, ry, width - 4, r.h - 2);
         }
         int iw = iconWidth(r);
         int tw = 0;
         for(int k = 0; k < r.lines.length; k++)
            tw = Math.max(tw, f.stringWidth(r.lines[k]));
         // Centring uses the widest wrapped line plus the icon; the input box and slider bar still
         // start at the left margin.
         int px = (align & 1) != 0 ? x + (width - iw - tw >> 1) : left;
         if(r.kind == 0 && r.icons != null && r.icons[0] != null)
            g.drawImage(r.icons[0], px, ry, Graphics.TOP | Graphics.LEFT);
         else if(iw > 0)
            r.sprite.draw(g, px + r.sprite.getAnchorX(), ry + r.sprite.getAnchorY());
         g.setColor(0);
         for(int k = 0; k < r.lines.length; k++)
            f.drawString(g, r.lines[k], px + iw, ry + k * lh, Graphics.TOP | Graphics.LEFT);
         int vy = ry + r.lines.length * lh;
         if(r.kind == 2) {
            g.drawRect(left, vy, contentWidth - 1, lh + 1);
            String s = r.input.toString();
            f.drawString(g, s, left + 2, vy + 2, Graphics.TOP | Graphics.LEFT);
            // The caret shows for 500 ms, hides for 500 ms, and only on the focused row.
            if(i == selectedIndex && (caretTime / 500 & 1) == 0)
               g.fillRect(left + 3 + f.stringWidth(s), vy + 2, 1, lh - 2);
         }
         else if(r.kind == 3) {
            String s = "< " + r.options[r.value] + " >";
            f.drawString(g, s, x + (width - f.stringWidth(s) >> 1), vy, Graphics.TOP | Graphics.LEFT);
         }
         else if(r.kind == 4) {
            g.drawRect(left + iw, vy + 2, contentWidth - iw - 1, lh - 4);
            // Fill width is value/max of the bar; for example, 100 px, value 3, max 10 gives 30
            // px. Math.max keeps a max of 0 from dividing by zero.
            g.fillRect(left + iw, vy + 2, (contentWidth - iw) * r.value / Math.max(1, r.max), lh - 4);
         }
         ry += r.h;
      }
      // Puts back the clip saved on entry.
      g.setClip(cx, cy, cw, ch);
   }
}
