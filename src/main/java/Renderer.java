// Renderer - the game Canvas: full screen, it queues key events (type 0 pressed, 1 released,
// 2 repeated, 3 soft-key command with the command id as key) for Resources.refresh(), which hands them to the MIDlet
// and paints a frame into an off-screen image that keeps its content between frames.

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Renderer extends Canvas {

   /**
    * A ring buffer of 32. One slot stays free so head == tail means empty, which leaves room for
    * 31 events.
    */
   private int [] keys = new int[32];
   private int [] types = new int[32];
   private int head;
   private int tail;
   private boolean resized;
   private Image frame;
   private int frameTime;
   private String lastError;


   public Renderer() {
      setFullScreenMode(true);
   }


   public void setFrameTime(int ms) {
      frameTime = ms;
   }


   // soft-key slot of a raw key code: 0 left, 1 right, -1 none
   private int softSlot(int keyCode) {
      if(keyCode == -6 || keyCode == -21)
         return 0;
      if(keyCode == -7 || keyCode == -22)
         return 1;
      return -1;
   }


   /**
    * Synchronized because key callbacks run on the UI thread while dispatch reads on the game
    * thread.
    */
   private synchronized void post(int key, int type) {
      int next = (tail + 1) & 31;
      // A full queue drops the new event.
      if(next == head)
         return;
      keys[tail] = key;
      types[tail] = type;
      tail = next;
   }


   synchronized void clearQueue() {
      head = tail;
   }


   protected void keyPressed(int keyCode) {
      int slot = softSlot(keyCode);
      if(slot < 0)
         post(keyCode, 0);
      else if(Resources.getSoftKeyCommand(slot) >= 0)
         post(Resources.getSoftKeyCommand(slot), 3);
   }


   protected void keyReleased(int keyCode) {
      if(softSlot(keyCode) < 0)
         post(keyCode, 1);
   }


   protected void keyRepeated(int keyCode) {
      if(softSlot(keyCode) < 0)
         post(keyCode, 2);
   }


   // a tap on the soft-key bar works as the soft key of that half
   protected void pointerPressed(int x, int y) {
      if(y >= getHeight() - Resources.getSoftKeyHeight()) {
         int cmd = Resources.getSoftKeyCommand(x < getWidth() / 2 ? 0 : 1);
         if(cmd >= 0)
            post(cmd, 3);
      }
   }


   protected void sizeChanged(int w, int h) {
      // Only flagged here; the game thread handles it in dispatch.
      resized = true;
   }


   // on the game thread: a size change, then the queued events
   void dispatch(GameMidlet midlet) {
      if(resized) {
         resized = false;
         // The frame is dropped and the state changed before any queued key is handled.
         frame = null;
         midlet.setState(4);
      }
      for(;;) {
         int key, type;
         // Events are taken out under the lock and handled outside it, so key callbacks are not
         // held up.
         synchronized(this) {
            if(head == tail)
               return;
            key = keys[head];
            type = types[head];
            head = (head + 1) & 31;
         }
         midlet.onKeyEvent(key, type);
      }
   }


   // on the game thread: paints a frame into the off-screen image and shows it
   void render(GameMidlet midlet) {
      int w = getWidth();
      int h = getHeight();
      if(frame == null || frame.getWidth() != w || frame.getHeight() != h)
         frame = Image.createImage(w, h);
      Graphics g = frame.getGraphics();
      // Painting starts from a clip covering the whole image.
      g.setClip(0, 0, w, h);
      try {
         midlet.paint(g);
      }
      catch(RuntimeException e) {
         // A paint failure is printed only when it differs from the last one; the frame is still
         // shown.
         if(!e.toString().equals(lastError))
            e.printStackTrace();
         lastError = e.toString();
      }
      // Drawn after the game paint so the bar lies on top.
      Resources.paintSoftKeys(g, w, h);
      repaint();
      // Waits for paint so the next frame is not drawn while this one is being shown.
      serviceRepaints();
   }


   protected void paint(Graphics g) {
      Image f = frame;   // the game thread may drop it meanwhile
      if(f != null)
         g.drawImage(f, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

}
