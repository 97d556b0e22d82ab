import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The widgets as the menus use them: focus and activation, soft keys, text wrapping, keypad input, choices and
// sliders, and sprite animation.
public class WidgetsTest {

   static BitmapFont font;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.midlet();
      // The font has no atlas or glyph data, only a system font, and is used for both sizes.
      font = new BitmapFont(null, null, Font.getFont(32, 0, 8));
      GameMenu.font = font;
      GameMenu.smallFont = font;
      Form.setFonts(font, font);
      new GameMenu();
   }

   @Test
   public void listMovesFocusAndReportsRowsAndCommands() {
      Form fm = GameMenu.createWidget(0, 4, 409);
      // Row 1 is static (type 1, command 0) and row 2 is never set. Focus skips both.
      fm.setText(0, 0, "first", null, 10);
      fm.setText(1, 1, "a static line", null, 0);
      fm.setText(3, 0, "last", null, 11);
      fm.setSoftKey(0, 0);
      fm.setSoftKey(5, 1);
      fm.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
      fm.resetSelection();
      assertEquals(0, fm.selectedIndex);
      // down skips the static row and the empty slot, and stops at the end; release does nothing
      fm.handleKey(56, 0);
      assertEquals(3, fm.selectedIndex);
      fm.handleKey(-2, 0);
      // A release (type 1) moves nothing.
      fm.handleKey(53, 1);
      assertEquals(3, fm.selectedIndex);
      // Focus moves report nothing; only activation gives a result, and only once.
      assertNull(fm.update(20));
      fm.handleKey(-5, 0);
      assertArrayEquals(new int[] { 1, 11 }, fm.update(20));
      assertNull(fm.update(20));
      fm.handleKey(-1, 0);
      // Command 0 acts as select on the focused row, giving {1, row's command}. Other commands
      // come back as {0, command}.
      fm.handleKey(0, 3);
      assertArrayEquals(new int[] { 1, 10 }, fm.update(20));
      fm.handleKey(5, 3);
      assertArrayEquals(new int[] { 0, 5 }, fm.update(20));
      fm.activate();
      // activate() registers the form's soft keys, so slot 1 now holds command 5.
      assertEquals(5, Resources.getSoftKeyCommand(1));
      fm.paint(Image.createImage(240, 320).getGraphics(), 10, 10);
      // a message dialog has no row to activate: select is reported as command 0
      Form dialog = GameMenu.createMenu(530, 703, null, 2, 7);
      dialog.handleKey(0, 3);
      assertArrayEquals(new int[] { 0, 0 }, dialog.update(20));
      dialog.handleKey(7, 3);
      assertArrayEquals(new int[] { 0, 7 }, dialog.update(20));
   }

   @Test
   public void longTextScrollsLineByLineToItsLastLineAndBack() {
      // an Info page: one text row far taller than the panel; the first line is wider than the middle ones, the last widest
      StringBuffer text = new StringBuffer("mm");
      for(int i = 0; i < 40; i++)
         text.append("\\ni");
      Form fm = new Form();
      fm.init(2, 1, 0);
      fm.setTitle("Poker rules", null, 1);
      fm.setText(0, 1, text + "\\nWWWWWW", null, 0);
      fm.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
      // This is the ink width with the first lines in view, to compare against after scrolling.
      int first = inkRight(fm);
      // more presses than lines: never a blank panel, and it stops with the last line in view
      for(int i = 0; i < 45; i++) {
         fm.handleKey(-2, 0);
         assertTrue(inkRight(fm) >= 0);
      }
      // The last line is the widest, so wider ink shows it is in view.
      assertTrue(inkRight(fm) > first);
      for(int i = 0; i < 45; i++)
         fm.handleKey(-1, 0);
      assertEquals(first, inkRight(fm));
   }

   // the rightmost column drawn below the form's title, -1 on a blank panel
   static int inkRight(Form fm) {
      Image img = Image.createImage(fm.width, fm.height);
      fm.paint(img.getGraphics(), 0, 0);
      int [] px = new int[fm.width * fm.height];
      img.getRGB(px, 0, fm.width, 0, 0, fm.width, fm.height);
      int right = -1;
      // Scanning starts below the header so the title never counts; white is the background.
      for(int i = fm.headerHeight * fm.width; i < px.length; i++)
         if((px[i] & 0xFFFFFF) != 0xFFFFFF)
            right = Math.max(right, i % fm.width);
      return right;
   }

   @Test
   public void wrapTextBreaksOnWidthAndBackslashN() {
      // The width fits "aa bb" exactly, so "cc" wraps.
      String [] lines = Form.wrapText("aa bb cc\\ndd", font, font.stringWidth("aa bb"));
      assertArrayEquals(new String[] { "aa bb", "cc", "dd" }, lines);
      // A leading "\n" gives an empty first line.
      assertArrayEquals(new String[] { "", "x" }, Form.wrapText("\\nx", font, 100));
      // a word wider than the line stands alone
      assertArrayEquals(new String[] { "a", "wide", "b" }, Form.wrapText("a wide b", font, 1));
   }

   @Test
   public void keypadFillsInputRows() {
      // the account dialog: a name (text) and a PIN (digits, at most 4)
      Form fm = new Form();
      fm.init(0, 3, 0);
      fm.setInput(0, 0, "", "name", null, 12, 0);
      fm.setInput(1, 3, "", "pin", null, 4, 0);
      fm.setText(2, 0, "ok", null, 509);
      fm.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
      fm.resetSelection();
      assertTrue(fm.hasInput());
      fm.setInputActive(true);
      // multi-tap: 4 4 4 = i; after a pause 4 = g; 6 6 = n; command 3 deletes; left deletes too
      fm.handleKey(52, 0);
      fm.handleKey(52, 0);
      fm.handleKey(52, 0);
      // A pause of 1500 ms ends the letter, so the next 4 starts a new one.
      fm.update(1500);
      fm.handleKey(52, 0);
      fm.handleKey(54, 0);
      fm.handleKey(54, 0);
      assertEquals("ign", fm.getInputText(0));
      // Command 3 deletes the last character.
      fm.handleKey(3, 3);
      assertEquals("ig", fm.getInputText(0));
      fm.handleKey(-3, 0);
      assertEquals("i", fm.getInputText(0));
      assertNull(fm.update(20));
      // the PIN row takes digits only, up to its length; fire on an input row reports nothing
      fm.handleKey(-2, 0);
      // Five digits go into a row of length 4: the fifth is dropped.
      int [] keys = { 49, 49, 50, 51, 52 };
      for(int i = 0; i < keys.length; i++)
         fm.handleKey(keys[i], 0);
      assertEquals("1123", fm.getInputText(1));
      // Fire on an input row reports nothing, as the null result shows.
      fm.handleKey(-5, 0);
      assertNull(fm.update(20));
      fm.handleKey(-2, 0);
      fm.handleKey(-5, 0);
      assertArrayEquals(new int[] { 1, 509 }, fm.update(20));
   }

   @Test
   public void choiceAndSliderChangeTheirValue() {
      // the settings dialog (choice fires 501) and the volume slider (fires 102, 0..5)
      Form fm = GameMenu.createWidget(0, 2, 496);
      fm.setChoice(0, "mode", null, new String[] { "a", "b", "c" }, null, 501);
      fm.setSlider(1, "volume", null, 3, 5, 102);
      fm.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
      fm.resetSelection();
      // Left on the first choice wraps to the last and reports the row's command at once.
      fm.handleKey(-3, 0);
      assertEquals(2, fm.getValue(0));
      assertArrayEquals(new int[] { 1, 501 }, fm.update(20));
      fm.handleKey(4, 3);
      fm.handleKey(-5, 0);
      assertEquals(1, fm.getValue(0));
      fm.setChoice(0, 2);
      assertEquals(2, fm.getValue(0));
      fm.handleKey(-2, 0);
      // Three presses of right from 3 stop at the maximum 5.
      fm.handleKey(-4, 0);
      fm.handleKey(-4, 0);
      fm.handleKey(-4, 0);
      assertEquals(5, fm.getValue(1));
      assertArrayEquals(new int[] { 1, 102 }, fm.update(20));
      fm.handleKey(-3, 0);
      assertEquals(4, fm.getValue(1));
   }

   @Test
   public void animatedItemChangesFrameAsTimePasses() {
      // three 8x8 frames of 100 ms, one attach point each
      short [] def = { -1, 8, 8, 100, 3, 4, 8, 1, 0, 0, 2, 3, 0, 0, 0, 8, 0, 5, 6, 0, 0, 0, 16, 0, 7, 8, 0, 0, 0 };
      Item spinner = new Item(def, true);
      // Point offsets step by 7 per frame: 8, 15, 22.
      assertEquals(8, spinner.getPointOffset());
      // 99 ms is short of the 100 ms frame time; one more ms moves to frame 1.
      spinner.animate(99);
      assertEquals(8, spinner.getPointOffset());
      spinner.animate(1);
      assertEquals(15, spinner.getPointOffset());
      assertEquals(5, spinner.getPoints()[spinner.getPointOffset() + 2]);
      // 200 ms is two frames, 1 + 2 = 3, which wraps to frame 0 (offset 8).
      spinner.animate(200);
      assertEquals(8, spinner.getPointOffset());
      // a list row of text marked with it by setIcon paints the mark before its text
      Form fm = new Form();
      fm.init(0, 1, 0);
      fm.setText(0, 0, "worn", null, 5);
      fm.setIcon(0, spinner);
      fm.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
      fm.paint(Image.createImage(240, 320).getGraphics(), 0, 0);
      // a sprite made without looping keeps the frame it is set to
      Item bar = new Item(def, false);
      bar.setFrame(2);
      bar.animate(1000);
      // Without looping, time does not move the set frame: frame 2 stays, offset 22.
      assertEquals(22, bar.getPointOffset());
      // three definitions: the frames follow one another
      Item icon = new Item(new short[][] { def, def, def }, true);
      icon.setFrame(4);
      // Frame 4 of three 3-frame definitions is frame 1 of the second one, offset 15.
      assertEquals(15, icon.getPointOffset());
      // a definition that is not there: no frames, draws nothing
      short [] none = Item.load((2 << 16) | 65535);
      // Index 4 holds the frame count (3 in def), so 0 means no frames.
      assertEquals(0, none[4]);
      new Item(none, true).draw(Image.createImage(8, 8).getGraphics(), 0, 0);
   }
}
