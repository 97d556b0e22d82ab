// SessionScreen - plain stand-in for the platform interstitial that DCFish shows at placements 2, 3 and 4:
// it never has anything to show.

import javax.microedition.lcdui.Graphics;

public class SessionScreen {

   public boolean show(int placement) {
      return false;
   }


   public int update(int dt) {
      return 1;
   }


   public void handleKey(int key, int type) {
   }


   public void paint(Graphics g) {
   }


   public void layout() {
   }

}
