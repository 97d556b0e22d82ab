/*
 * Runs a game's main loop on its own thread inside a MIDP MIDlet, leaving drawing, per-tick logic,
 * input and state changes to a subclass. startApp starts the thread once. On its first pass, run
 * initializes Resources; after that, each pass measures the frame time, calls onTick with an
 * eight-frame average and refreshes Resources. pauseApp, startApp and destroyApp mostly set flags
 * that the loop reads. setState receives 2 after initialization, 1 on resume, 0 on pause and 3 on
 * destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
   
   private long lastTime;
   private int sampleIndex;
   /**
    * Ring of the last eight raw frame durations in milliseconds; sampleIndex is the next slot to
    * overwrite.
    */
   private int [] frameTimes;
   private int frameTimeSum;
   private boolean initialized;
   /**
    * Volatile because destroyApp sets it on the system's thread while run polls it on the loop
    * thread.
    */
   public volatile boolean finished;
   private boolean forceDestroy;
   private boolean paused;
   private boolean resumePending;
   private static GameMidlet instance;   
   private static Thread thread;
   private static boolean skipFrameTiming;

   
   public GameMidlet() {
      instance = this;
      Resources.setMidlet(this);
      Resources.setVisible(true);
   }
   
   
   public static GameMidlet getInstance() {
      return instance;
   }
   
   
   public void run() {
      for(;;) {
         try {
            if(!initialized) {
               frameTimes = new int[8];
               resetTiming();
               Resources.initialize();
               setState(2);
               initialized = true;
            }
            else if(resumePending) {
               setState(1);
               paused = false;
               resumePending = false;
               Resources.refresh();
            }
            
            if(!paused && !finished) {
               int avgTime = measureFrame();
               // After markFrameSkip, one tick does not pass its raw sample to the screen; the
               // flag clears either way.
               if(!skipFrameTiming)
                  Resources.getScreen().setFrameTime(getLastSample());
               skipFrameTiming = false;
               onTick(avgTime);
               Resources.refresh();
            }               
               
            Thread.sleep(1);
         }
         catch(Exception ex) {
         }
         
         if(finished) {
            // When forced, destroyApp has already shut Resources down and is joining this thread,
            // so the loop only exits.
            if(!forceDestroy) {
               Resources.halt();
               Resources.shutdown();
               setState(3);
               notifyDestroyed();
            }
            break;                  
         }
      }
   }


   public void destroyApp(boolean forceDestroy) throws MIDletStateChangeException {
      Resources.halt();
      Resources.shutdown();
      this.forceDestroy = forceDestroy;
      finished = true;      
      if(forceDestroy) {
         setState(3);
         try {
            if(thread != null) {
               thread.join();
               thread = null;               
            }
         }
         catch(Exception e) {            
         }
      }            
   }
   
   
   public void pauseApp() {
      if(!paused) {
         Resources.suspend();
         Resources.halt();
         setState(0);
         paused = true;
      }
   }

   
   public void startApp() throws MIDletStateChangeException {  
      if(initialized) {
         // Restarting the clock keeps the time spent paused from being measured as one long frame.
         lastTime = System.currentTimeMillis();
         resumePending = true;
      }
      else {
         if(thread == null) {
            thread = new Thread(this);
            thread.start();
         }
         else
            resumePending = true;
      }      
   }
   
   
   public abstract void paint(Graphics g);
   public abstract void onTick(int timestep);
   public abstract void onKeyEvent(int keyCode, int type);
   public abstract void setState(int state);      
      
      
   public Renderer createRenderer() {
      return new Renderer();
   }
   
   
   public final void resetTiming() {
      lastTime = System.currentTimeMillis();
      sampleIndex = 0;
      for(int s = 0; s < 8; s++)
         frameTimes[s] = 40;
      frameTimeSum = 320;
   }
   
   
   public final int measureFrame() {
      long now = System.currentTimeMillis();      
      int elapsedTime = (int)(now - lastTime);
      lastTime = now;
      // frameTimeSum stays the sum of stored samples each capped at 500. From the reset state (sum
      // 320), a 1000 ms frame gives 320-40+500=780, so the average is 780>>3=97.
      frameTimeSum -= Math.min(frameTimes[sampleIndex], 500);
      frameTimeSum += Math.min(elapsedTime, 500);
      frameTimes[sampleIndex] = elapsedTime;
      sampleIndex = (sampleIndex + 1) & 7;
      return frameTimeSum >> 3;
   }


   public final int getLastSample() {
      int idx = sampleIndex - 1;
      if(idx < 0) idx = 7;
      return frameTimes[idx];
   }
   
   
   public static void clearScreen(Graphics g, int w, int h) {
      g.setColor(0);
      g.fillRect(0, 0, w, h);  
   }
   
   
   public static void setCurrent(Displayable d) {
      Display.getDisplay(instance).setCurrent(d);
   }
   
   
   public static boolean openUrl(String url) {      
      boolean open = true;
      boolean quit = false;
      try {
         // A true result from platformRequest means the MIDlet must exit before the request
         // proceeds. This method returns false only when the call throws.
         quit = instance.platformRequest(url);
         if(quit) instance.destroyApp(false);
      }
      catch(Exception e) {
         open = false;
      }
      return open;
   }
   
   
   public static void markFrameSkip() {
      skipFrameTiming = true;
   } 

}
