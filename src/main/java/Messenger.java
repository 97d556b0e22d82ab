// Messenger - the "send to a friend" screen (DCFish state 11). GameMenu gives it a title
// and a message (an invitation carrying the cafe's passcode); OK hands the message to the phone's messaging
// application ("sms:" platform request) and counts as sent, back returns to the cafe.

import javax.microedition.lcdui.Graphics;

public final class Messenger {
   private static String title;
   private static String text;
   private static Form form;

   public static void setTitle(String pTitle) {
      title = pTitle;
      // Cleared so update builds the form again with the new title.
      form = null;
   }

   public static void setText(String pText) {
      text = pText;
      // Cleared so update builds the form again with the new text.
      form = null;
   }

   // the form is built again at the new screen size
   public static void layout() {
      form = null;
   }

   // 0 while shown, 1 when the message was sent, 2 when the player went back
   public static int update(int dt) {
      // The form is built here, so paint shows nothing before the first update.
      if (form == null) {
         form = new Form();
         form.init(1, 1, 0);
         form.setTitle(title, null, 1);
         form.setText(0, 1, text, null, 0);
         form.setFont(GameMenu.smallFont);
         form.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
         form.setSoftKey(1, 0);
         form.setSoftKey(5, 1);
         form.activate();
      }
      int[] result = form.update(dt);
      // Only soft-key commands end the screen; row activations are ignored.
      if (result == null || result[0] != 0) {
         return 0;
      }
      form = null;
      // Command 1 sends; every other command counts as back.
      if (result[1] == 1) {
         GameMidlet.openUrl("sms:?body=" + text);
         return 1;
      }
      return 2;
   }

   public static void paint(Graphics g) {
      if (form != null) {
         // Minus binds tighter than >>, so the panel is centred on the screen.
         int x = Resources.getScreenWidth() - GameMenu.panelWidth >> 1;
         int y = Resources.getScreenHeight() - GameMenu.panelHeight >> 1;
         Form.fillGradient(g, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 10397814, 12632627, 4);
         Rng.drawFrame(g, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 0);
         form.paint(g, x, y);
      }
   }

   public static void onKey(int key, int type) {
      if (form != null) {
         form.handleKey(key, type);
      }
   }
}
