// Resources - the game's static platform layer: screen size and soft-key bar, key mapping,
// soft-key commands, the text table, images and data streams by id, records, sound, app properties and
// the lifecycle that drives the Renderer. A file with id (kind << 16) | index is the resource /res/<kind>/<index>.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Holds the game's process-wide state in static fields and serves it through static calls.
 * setMidlet must come before initialize, which asks the MIDlet for the Renderer and makes it
 * current. The game thread then calls refresh each frame: queued input is dispatched first, then
 * the frame is rendered with paintSoftKeys drawn over it. Soft-key commands live in 103-entry
 * tables indexed by command id; setSoftKey chooses which two appear, and both paintSoftKeys and
 * the Renderer's key handling read those slots. The text table is loaded lazily for the current
 * language and kept until setLanguage drops it, and images are cached by id until releaseImages or
 * shutdown.
 */
public class Resources {

   /**
    * Indexed by keyCode - KEY_NUM0; the first character is what a single tap types, so key 0 gives
    * a space and then '0'.
    */
   private static final String [] KEY_CHARS = { " 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

   private static GameMidlet midlet;
   private static Renderer screen;
   /**
    * The soft-key bar is drawn only while this is true.
    */
   private static boolean visible;

   /**
    * Valid command ids are 0..102; a cmdTypes entry of -1 marks an unregistered command.
    */
   private static String [] cmdLabels = new String[103];
   private static Image [] cmdIcons = new Image[103];
   private static int [] cmdTextIds = new int[103];
   private static int [] cmdTypes = new int[103];
   private static int [] softKeys = { -1, -1 };

   /**
    * languageCodes[i] names the text file; languages[i] holds the two fields that follow the code
    * on the same line.
    */
   private static String [][] languages;
   private static String [] languageCodes;
   private static int language;
   /**
    * Sparse table indexed by text id; null until the first getString after a language change.
    */
   private static String [] texts;

   private static Hashtable images = new Hashtable();

   /**
    * A volume of 0 plays nothing; otherwise the player level is volume * 20, so the default 3
    * gives 60.
    */
   private static int musicVolume = 3;
   private static int soundVolume = 3;
   /**
    * At most one music and one sound player; starting another closes the previous one.
    */
   private static Player music;
   private static Player sound;

   static {
      for(int c = 0; c < 103; c++)
         cmdTypes[c] = -1;
   }


   // --- lifecycle

   public static void setMidlet(GameMidlet m) {
      midlet = m;
   }


   public static void setVisible(boolean v) {
      visible = v;
   }


   public static void initialize() {
      screen = midlet.createRenderer();
      GameMidlet.setCurrent(screen);
   }


   public static Renderer getScreen() {
      return screen;
   }


   /**
    * Input is handled before painting, so each frame already shows that frame's keys and any size
    * change.
    */
   public static void refresh() {
      screen.dispatch(midlet);
      screen.render(midlet);
   }


   public static void halt() {
      stopSounds();
   }


   public static void suspend() {
      // Drops queued keys so presses made before suspension are not replayed.
      resetInput();
   }


   public static void shutdown() {
      stopSounds();
      images.clear();
   }


   public static SessionScreen createSessionScreen() {
      return new SessionScreen();
   }


   // --- screen

   public static int getScreenWidth() {
      return screen.getWidth();
   }


   public static int getScreenHeight() {
      return screen.getHeight();
   }


   /**
    * The small system font plus 4 px; the Renderer uses the same height to map taps on the bar.
    */
   public static int getSoftKeyHeight() {
      return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
   }


   // draws the soft-key bar: the labels (or icons) of the commands in the two slots
   static void paintSoftKeys(Graphics g, int w, int h) {
      // Nothing is drawn when hidden or when both slots are empty; an icon takes precedence over a
      // label.
      if(!visible || (softKeys[0] < 0 && softKeys[1] < 0))
         return;
      int bh = getSoftKeyHeight();
      // Reset to the whole screen, since the game's paint may leave a narrower clip.
      g.setClip(0, 0, w, h);
      g.setColor(0);
      g.fillRect(0, h - bh, w, bh);
      g.setColor(0xFFFFFF);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      for(int s = 0; s < 2; s++) {
         int cmd = softKeys[s];
         if(cmd < 0 || cmd >= 103)
            continue;
         int x = s == 0 ? 2 : w - 2;
         if(cmdIcons[cmd] != null)
            g.drawImage(cmdIcons[cmd], x, h - bh / 2, (s == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.VCENTER);
         else if(cmdLabels[cmd] != null)
            g.drawString(cmdLabels[cmd], x, h - 2, (s == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM);
      }
   }


   // --- input

   public static int getKeyNumber(int keyCode) {
      // Digits, star and pound pass through unchanged; other keys map through their game action to
      // the matching direction digit, and an unmapped key gives 0.
      if((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
         return keyCode;
      int action = 0;
      // getGameAction throws for an invalid key code; the catch keeps action 0.
      try {
         action = screen.getGameAction(keyCode);
      }
      catch(Exception e) {
      }
      switch(action) {
         case Canvas.UP:    return Canvas.KEY_NUM2;
         case Canvas.LEFT:  return Canvas.KEY_NUM4;
         case Canvas.FIRE:  return Canvas.KEY_NUM5;
         case Canvas.RIGHT: return Canvas.KEY_NUM6;
         case Canvas.DOWN:  return Canvas.KEY_NUM8;
      }
      return 0;
   }


   // the characters a key types in a text input of the given mode (2 and 3 take digits only), null if none
   public static String getKeyChars(int keyCode, int mode) {
      if(keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9)
         return null;
      // KEY_NUM codes equal the character codes of '0'..'9', so modes 2 and 3 get the single digit
      // itself.
      return mode >= 2 ? String.valueOf((char)keyCode) : KEY_CHARS[keyCode - Canvas.KEY_NUM0];
   }


   public static int getCommandType(int cmd) {
      return cmd >= 0 && cmd < 103 ? cmdTypes[cmd] : -1;
   }


   public static void resetInput() {
      if(screen != null)
         screen.clearQueue();
   }


   // --- soft-key commands

   public static void registerMenuItem(int cmd, int textId, Image icon, int type) {
      // The label is looked up now, in the current language.
      cmdTextIds[cmd] = textId;
      cmdLabels[cmd] = getString(textId);
      cmdIcons[cmd] = icon;
      cmdTypes[cmd] = type;
   }


   public static void setCommandLabel(int cmd, String label) {
      cmdLabels[cmd] = label;
   }


   public static void setSoftKey(int cmd, int slot) {
      softKeys[slot] = cmd;
   }


   public static void clearSoftKeys() {
      softKeys[0] = -1;
      softKeys[1] = -1;
   }


   // the command in soft-key slot 0 (left) or 1 (right), -1 if none
   static int getSoftKeyCommand(int slot) {
      return softKeys[slot];
   }


   // --- text

   public static String[][] getLanguages() {
      if(languages == null) {
         // Each line is code;field;field, split at its first two semicolons; for example "xx;A;B"
         // gives code "xx" and entry {"A", "B"}. The list is parsed only once.
         String [] lines = readLines("/res/text/languages.txt");
         languages = new String[lines.length][];
         languageCodes = new String[lines.length];
         for(int i = 0; i < lines.length; i++) {
            int codeEnd = lines[i].indexOf(';');
            int nameEnd = lines[i].indexOf(';', codeEnd + 1);
            languageCodes[i] = lines[i].substring(0, codeEnd);
            languages[i] = new String[] { lines[i].substring(codeEnd + 1, nameEnd), lines[i].substring(nameEnd + 1) };
         }
      }
      return languages;
   }


   public static int getDefaultLanguage() {
      return 0;
   }


   public static String getLanguage() {
      getLanguages();
      return languageCodes[language];
   }


   public static void setLanguage(int index) {
      language = index;
      // The next getString reloads the table for the new language.
      texts = null;
   }


   /**
    * Reads id=text lines and skips lines with no '=' or an empty id. The table grows to id + 64
    * when an id falls beyond it; for example, a first line "5=Hi" gives 69 slots with "Hi" at 5. A
    * later duplicate id overwrites the earlier one, and an unknown id returns "".
    */
   public static String getString(int id) {
      if(texts == null) {
         String [] lines = readLines("/res/text/" + getLanguage() + ".txt");
         String [] table = new String[0];
         for(int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if(eq <= 0)
               continue;
            int textId = Integer.parseInt(lines[i].substring(0, eq).trim());
            if(textId >= table.length) {
               String [] grown = new String[textId + 64];
               System.arraycopy(table, 0, grown, 0, table.length);
               table = grown;
            }
            table[textId] = lines[i].substring(eq + 1);
         }
         texts = table;
      }
      return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
   }


   // replaces %1..%9 in the template by args[0]..args[8]
   public static String format(String template, String [] args) {
      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < template.length(); i++) {
         char c = template.charAt(i);
         if(c == '%' && i + 1 < template.length()) {
            int arg = template.charAt(i + 1) - '1';
            if(arg >= 0 && arg < 9 && args != null && arg < args.length) {
               sb.append(args[arg]);
               i++;
               continue;
            }
         }
         sb.append(c);
      }
      return sb.toString();
   }


   // the lines of a UTF-8 text resource, without line ends; none if it is missing
   private static String[] readLines(String name) {
      try {
         // A missing resource makes readAll fail on the null stream, and the catch turns that into
         // no lines.
         String s = new String(readAll(Resources.class.getResourceAsStream(name)), "UTF-8");
         int count = 0;
         // Enough room, because every kept line needs at least one character and all but the last
         // also need a newline.
         String [] lines = new String[s.length() / 2 + 1];
         int start = 0;
         while(start < s.length()) {
            int end = s.indexOf('\n', start);
            if(end < 0)
               end = s.length();
            String line = s.substring(start, end);
            // CR is stripped so CRLF files read the same as LF files, and empty lines are dropped.
            if(line.endsWith("\r"))
               line = line.substring(0, line.length() - 1);
            if(line.length() > 0)
               lines[count++] = line;
            start = end + 1;
         }
         String [] result = new String[count];
         System.arraycopy(lines, 0, result, 0, count);
         return result;
      }
      catch(Exception e) {
         return new String[0];
      }
   }


   private static byte[] readAll(InputStream in) throws java.io.IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte [] buf = new byte[4096];
      int n;
      // Reads until the stream reports no more bytes, then closes it.
      while((n = in.read(buf)) > 0)
         out.write(buf, 0, n);
      in.close();
      return out.toByteArray();
   }


   // --- images and data

   public static Image getImage(int id) {
      // A failed decode returns null and is not cached, so the next call tries again; a missing
      // file gives an empty stream, which fails to decode.
      Integer key = new Integer(id);
      Image img = (Image)images.get(key);
      if(img == null) {
         InputStream in = openStream(id);
         try {
            img = Image.createImage(in);
            images.put(key, img);
         }
         catch(Exception e) {
            return null;
         }
         finally {
            try {
               in.close();
            }
            catch(Exception e) {
            }
         }
      }
      return img;
   }


   public static void releaseImages() {
      images.clear();
   }


   public static DataInputStream openStream(int id) {
      // The high 16 bits pick the folder and the low 16 bits the file; for example, (1 << 16) | 7
      // opens /res/1/7. A missing resource becomes an empty stream, so the result is never null.
      InputStream in = Resources.class.getResourceAsStream("/res/" + (id >> 16) + "/" + (id & 0xFFFF));
      if(in == null)
         in = new ByteArrayInputStream(new byte[0]);
      return new DataInputStream(in);
   }


   // --- records

   public static byte[] loadRecord(String name) {
      try {
         // Opens without creating, so a store that does not exist ends in the catch and null.
         RecordStore rs = RecordStore.openRecordStore(name, false);
         byte [] data = rs.getRecord(1);
         rs.closeRecordStore();
         return data;
      }
      catch(Exception e) {
         return null;
      }
   }


   // writes record 1 of the store; null deletes the store
   public static void saveRecord(String name, byte [] data) {
      try {
         if(data == null) {
            RecordStore.deleteRecordStore(name);
            return;
         }
         RecordStore rs = RecordStore.openRecordStore(name, true);
         // The first save adds the record to the empty store; later saves overwrite record 1.
         // Errors are ignored.
         if(rs.getNumRecords() == 0)
            rs.addRecord(data, 0, data.length);
         else
            rs.setRecord(1, data, 0, data.length);
         rs.closeRecordStore();
      }
      catch(Exception e) {
      }
   }


   // --- sound: files played through MMAPI, the second argument is the loop count (0 = once)

   public static void playMusic(int id, int loops) {
      stopMusic();
      music = play(id, loops, musicVolume);
   }


   public static void playSound(int id, int loops) {
      if(sound != null)
         sound.close();
      sound = play(id, loops, soundVolume);
   }


   public static void playTrack(int id, int loops) {
      // Shares the sound channel, so it stops any sound playing.
      playSound(id, loops);
   }


   /**
    * Returns null at volume 0, for fewer than 4 bytes, or on any failure. The first two bytes
    * choose the type: "MT" MIDI, "RI" WAV, otherwise MPEG. A loop count of 0 keeps the player's
    * default.
    */
   private static Player play(int id, int loops, int volume) {
      if(volume == 0)
         return null;
      Player p = null;
      try {
         byte [] data = readAll(openStream(id));
         if(data.length < 4)
            return null;
         String type = data[0] == 'M' && data[1] == 'T' ? "audio/midi" : data[0] == 'R' && data[1] == 'I' ? "audio/x-wav" : "audio/mpeg";
         p = Manager.createPlayer(new ByteArrayInputStream(data), type);
         p.realize();
         if(loops != 0)
            p.setLoopCount(loops);
         VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
         if(vc != null)
            vc.setLevel(volume * 20);
         p.start();
         return p;
      }
      catch(Throwable t) {
         if(p != null)
            p.close();
         return null;
      }
   }


   public static void stopSounds() {
      stopMusic();
      if(sound != null)
         sound.close();
      sound = null;
   }


   public static void stopMusic() {
      if(music != null)
         music.close();
      music = null;
   }


   public static int getVolume() {
      // Returns the music volume only.
      return musicVolume;
   }


   public static void setMusicVolume(int v) {
      musicVolume = v;
   }


   public static void setSoundVolume(int v) {
      soundVolume = v;
   }


   // --- app properties: attribute "DCFish-<index>" of the JAD or manifest, else system property dcfish.prop.<index>

   public static String getProperty(int index) {
      // Without a MIDlet, only the system property is consulted; null when neither is set.
      String value = midlet != null ? midlet.getAppProperty("DCFish-" + index) : null;
      return value != null ? value : System.getProperty("dcfish.prop." + index);
   }

}
