// DirectUtils - stand-in for the Nokia UI API class (not served by any registry): its DirectGraphics draws through
// MIDP Graphics, which has no alpha, so setARGBColor sets the colour without it.

package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's DirectUtils also has createImage methods, which this stub does not.
 */
public class DirectUtils {

   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void setARGBColor(int argb) {
            g.setColor(argb & 0xFFFFFF);
         }
      };
   }

}
