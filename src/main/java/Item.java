// Item - the sprite class: an animated picture cut from a sheet image, drawn at its hot spot.
//
// Sprite definition, the resource (2 << 16) | index = /res/2/<index>: big-endian shorts to the end of the file,
// read whole by Item.load(id) and kept as the short[] the callers hold (DCFish reads the frame count at [4]).
//   [0] sheet: the image (1 << 16) | [0] (/res/1/<[0]>); -1 = no image (the sprite draws nothing)
//   [1] width, [2] height of a frame in pixels
//   [3] frame time in ms (how long each frame shows when the sprite loops)
//   [4] frame count N
//   [5] anchor x, [6] anchor y: the hot spot inside the frame; draw(g, x, y) puts the hot spot at (x, y)
//   [7] attach points per frame P
//   [8 ...] N frame blocks of 2 + 5 * P shorts each: sx, sy (top-left of the frame in the sheet), then P points of
//       5 shorts: x, y (relative to the hot spot), and three spare shorts (0)
// getPoints() gives the definition, getPointOffset() the index of the current frame's block in it.
// An Item made of several definitions (new Item(new short[][] {a, b, c}, ...)) has their frames one after another.
// A missing file gives a definition with no frames, which draws nothing.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Item {

   private short [][] defs;
   private boolean loop;
   private int frameCount;
   private int frame;
   private int time;
   private short [] def;
   private int defFrame;


   public Item(short [] def, boolean loop) {
      this(new short[][] { def }, loop);
   }


   /**
    * frameCount is the sum of the frame counts at [4]; defs must not be empty.
    */
   public Item(short [][] defs, boolean loop) {
      this.defs = defs;
      this.loop = loop;
      for(int i = 0; i < defs.length; i++)
         frameCount += defs[i][4];
      setFrame(0);
   }


   // definitions and sheets are read when a sprite asks for them; nothing is shared to prepare
   public static void initialize() throws IOException {
   }


   public static short[] load(int id) {
      DataInputStream in = Resources.openStream(id);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         int b;
         // Reads a byte at a time to the end. An IOException keeps what was read so far.
         while((b = in.read()) != -1)
            out.write(b);
         in.close();
      }
      catch(IOException e) {
      }
      byte [] data = out.toByteArray();
      // At least 8 shorts, so header reads stay in bounds. An odd last byte is dropped.
      short [] def = new short[Math.max(8, data.length >> 1)];
      for(int i = 0; i < data.length >> 1; i++)
         def[i] = (short)((data[i << 1] << 8) | (data[(i << 1) + 1] & 0xFF));
      // Fewer than 16 bytes is less than a full header, so the sprite is marked to draw nothing.
      if(data.length < 16)
         def[0] = -1;
      return def;
   }


   // a kind-4 picture (the café tiles); the two numbers are not used
   public static Image loadImage(int id, int a, int b) {
      return Resources.getImage(id);
   }


   public void setFrame(int index) {
      frame = index;
      time = 0;
      def = defs[0];
      defFrame = index;
      // Example: with definitions of 3 and 4 frames, index 5 gives the second definition, frame 2.
      // An index past the total stays in the last definition and draws nothing.
      for(int i = 0; i < defs.length - 1 && defFrame >= defs[i][4]; i++) {
         defFrame -= defs[i][4];
         def = defs[i + 1];
      }
   }


   // moves a looping sprite on by dt ms
   public void animate(int dt) {
      if(!loop || frameCount < 2 || def[3] <= 0)
         return;
      int t = time + dt;
      int next = frame;
      // Uses the frame time of the current definition. A large dt skips frames: frame time 100, 30
      // already held and dt 250 moves two frames and keeps 80.
      while(t >= def[3]) {
         t -= def[3];
         next = (next + 1) % frameCount;
      }
      setFrame(next);
      // Set after setFrame, which clears time.
      time = t;
   }


   public void draw(Graphics g, int x, int y) {
      if(def[0] < 0 || defFrame < 0 || defFrame >= def[4])
         return;
      Image img = Resources.getImage((1 << 16) | def[0]);
      if(img == null)
         return;
      int off = getPointOffset();
      int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
      x -= def[5];
      y -= def[6];
      // Clips to the one frame, then offsets the sheet so that frame lands inside the clip.
      g.clipRect(x, y, def[1], def[2]);
      g.drawImage(img, x - def[off], y - def[off + 1], Graphics.TOP | Graphics.LEFT);
      g.setClip(cx, cy, cw, ch);
   }


   public int getWidth() {
      return def[1];
   }


   public int getHeight() {
      return def[2];
   }


   public int getAnchorX() {
      return def[5];
   }


   public int getAnchorY() {
      return def[6];
   }


   public short[] getPoints() {
      return def;
   }


   public int getPointOffset() {
      // Example: 2 points per frame gives 12-short blocks, so frame 3 starts at 8 + 36 = 44.
      return 8 + defFrame * (2 + 5 * def[7]);
   }
}
