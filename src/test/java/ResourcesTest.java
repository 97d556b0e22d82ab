import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The platform rules the jobs rest on: texts and their arguments, key mapping, soft-key commands and the
// event queue of the Renderer, records, data by id.
public class ResourcesTest extends Emulator {

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      midlet();
   }

   @Test
   public void textsAndFormat() {
      String [][] languages = Resources.getLanguages();
      assertTrue(languages.length >= 1 && languages[0][0].length() > 0 && languages[0][1].length() > 0);
      // An id with no text gives an empty string, not null.
      assertEquals("", Resources.getString(65535));
      // Placeholders are 1-based, so %2 takes the second argument and may repeat; %3 has no
      // argument and stays as written. The two characters "\n" pass through unchanged.
      assertEquals("b, a and b\\n%3", Resources.format("%2, %1 and %2\\n%3", new String[] { "a", "b" }));
      // the buy-in summary as MissionScreen builds it: text 154 with its three arguments in order, "\\n" kept
      String summary = Resources.format(Resources.getString(154), new String[] { "100", "250", "+150" });
      assertTrue(summary, summary.indexOf("100") < summary.indexOf("250") && summary.indexOf("250") < summary.indexOf("+150"));
      assertTrue(summary, summary.indexOf('%') < 0 && summary.indexOf("\\n") > 0);
   }

   @Test
   public void keyMapping() {
      // The arrow and fire codes map to the digits 2, 4, 5, 6, 8 (50..56); digits, * and # map to
      // themselves. Soft keys, unknown codes and Integer.MIN_VALUE all give 0.
      int [] keys = { -1, -3, -5, -4, -2, 48, 57, 42, 35, -6, -7, 102, 1000, Integer.MIN_VALUE };
      int [] numbers = { 50, 52, 53, 54, 56, 48, 57, 42, 35, 0, 0, 0, 0, 0 };
      for(int i = 0; i < keys.length; i++)
         assertEquals("key " + keys[i], numbers[i], Resources.getKeyNumber(keys[i]));
      // FIRE types nothing, 5 types letters in text mode 1 and its digit in phone mode 2
      assertNull(Resources.getKeyChars(-5, 1));
      assertEquals("jkl5", Resources.getKeyChars(53, 1));
      assertEquals("5", Resources.getKeyChars(53, 2));
   }

   @Test
   public void softKeyCommandsAndEvents() {
      Resources.registerMenuItem(5, 370, null, 2);
      Resources.registerMenuItem(1, 366, null, 0);
      assertEquals(2, Resources.getCommandType(5));
      assertEquals(0, Resources.getCommandType(1));
      assertEquals(-1, Resources.getCommandType(99));
      // Lookups are by command id, not key code, so the soft key code -6 is unknown here.
      assertEquals(-1, Resources.getCommandType(-6));
      // The first argument is the command, the second the slot: slot 0 (key -6) sends 1, slot 1
      // (key -7) sends 5.
      Resources.setSoftKey(1, 0);
      Resources.setSoftKey(5, 1);
      // The log is cleared so it holds only what the inputs below cause.
      events.setLength(0);
      Renderer screen = Resources.getScreen();
      screen.keyPressed(-6);
      screen.keyPressed(-7);
      screen.keyPressed(-1);
      screen.keyReleased(-1);
      screen.keyReleased(-7);
      screen.sizeChanged(240, 320);
      Resources.refresh();
      // The resize reaches the MIDlet at once as state 4, while keys wait for refresh, so state4
      // comes first. Soft keys send their command with type 3 on press only. Other keys send press
      // 0 and release 1.
      assertEquals("state4 1/3 5/3 -1/0 -1/1 ", events.toString());
      // an empty slot sends nothing, and resetInput drops what is queued
      Resources.clearSoftKeys();
      screen.keyPressed(-6);
      screen.keyPressed(50);
      Resources.resetInput();
      // Only keys after the reset get through.
      screen.keyPressed(52);
      events.setLength(0);
      Resources.refresh();
      assertEquals("52/0 ", events.toString());
   }

   /**
    * Volatile because onTick runs on the game loop thread while the test thread polls the count.
    */
   static volatile int ticks;

   // the system pauses and resumes the MIDlet while its start-up still runs: the game loop runs once it is done
   @Test
   public void resumeDuringStartUpRunsTheLoop() throws Exception {
      GameMidlet m = new GameMidlet() {
         public void paint(Graphics g) { }
         public void onTick(int t) { ticks++; }
         public void onKeyEvent(int key, int type) { }
         public void setState(int state) {
            if(state == 2) {
               pauseApp();
               try {
                  startApp();
               }
               catch(Exception e) {
               }
            }
         }
      };
      m.startApp();
      // Polling stops after 20 seconds, so a loop that never starts fails the assertion instead of
      // hanging.
      for(long end = System.currentTimeMillis() + 20000; ticks == 0 && System.currentTimeMillis() < end;)
         Thread.sleep(10);
      m.destroyApp(true);
      // The shared MIDlet is set up again after this one is destroyed.
      midlet();
      assertTrue(ticks > 0);
   }

   // a bitmap font whose glyph is taller than wide, drawn by string and by character, and the menus' fonts unset
   @Test
   public void fontsDrawWholeGlyphs() throws Exception {
      Image atlas = Image.createImage(4, 8);
      atlas.getGraphics().fillRect(0, 0, 4, 8);
      // one glyph 'A' at 0,0: advance 4, width 4, height 8; no extra spacing, ascent 8
      byte [] data = { 0, 1, 1, 8, 0, 1, 0, 'A', 0, 0, 0, 4, 4, 8 };
      BitmapFont f = new BitmapFont(atlas, new DataInputStream(new ByteArrayInputStream(data)), null);
      Image img = Image.createImage(10, 10);
      f.drawString(img.getGraphics(), "A", 0, 0, Graphics.TOP | Graphics.LEFT);
      f.drawChar(img.getGraphics(), 'A', 5, 0, Graphics.TOP | Graphics.LEFT);
      int [] px = new int[2];
      // These are the bottom glyph rows (y 7) of both copies. They are black only if the whole
      // 8-pixel height is drawn, not cut at the 4-pixel width.
      img.getRGB(px, 0, 1, 1, 7, 1, 1);
      img.getRGB(px, 1, 1, 6, 7, 1, 1);
      assertEquals(0, px[0] & 0xFFFFFF);
      assertEquals(0, px[1] & 0xFFFFFF);
      // the menu screen sets up its fonts before the bitmap fonts exist: the system fonts stand in
      GameMenu.font = GameMenu.smallFont = null;
      GraphicsSurface.initResources(0);
      assertTrue(GraphicsSurface.smallFontHeight > 0 && GraphicsSurface.getStringWidth("A", 1) > 0);
   }

   @Test
   public void records() {
      // A record never saved reads as null.
      assertNull(Resources.loadRecord("test"));
      Resources.saveRecord("test", new byte[] { 1, 2, 3 });
      assertArrayEquals(new byte[] { 1, 2, 3 }, Resources.loadRecord("test"));
      // A shorter save replaces the whole record, leaving no old bytes.
      Resources.saveRecord("test", new byte[] { 4 });
      assertArrayEquals(new byte[] { 4 }, Resources.loadRecord("test"));
      // Saving null removes the record.
      Resources.saveRecord("test", null);
      assertNull(Resources.loadRecord("test"));
   }

   @Test
   public void dataById() throws Exception {
      assertNull(Resources.getImage(65535));
      try {
         // An unknown id gives an empty stream rather than null, so the read hits end of data.
         Resources.openStream(65535).readInt();
         fail();
      }
      catch(EOFException e) {
      }
   }

}
