// DirectGraphics - stand-in for the Nokia UI API interface (not served by any registry); only the member the game calls.

package com.nokia.mid.ui;

public interface DirectGraphics {

   void setARGBColor(int argb);

}
