// Util - the static helper class: integer, fixed-point (13 bits, 8192 = 1.0), array and
// text helpers, and the key-repeat accelerator of the bet slider. Random numbers are on Rng.

import java.util.Random;

public final class Util {
   private static final int FIXED_SHIFT = 13;
   public static final int FIXED_ONE = 8192;

   public static int abs(int a) {
      // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
      return a < 0 ? -a : a;
   }

   public static int min(int a, int b) {
      return a < b ? a : b;
   }

   public static int max(int a, int b) {
      return a > b ? a : b;
   }

   public static void fill(int[] a, int value) {
      for (int i = 0; a != null && i < a.length; ++i) {
         a[i] = value;
      }
   }

   public static void fill(byte[] a, byte value) {
      for (int i = 0; a != null && i < a.length; ++i) {
         a[i] = value;
      }
   }

   // number of entries that are not null
   public static int count(Object[] a) {
      int n = 0;
      for (int i = 0; a != null && i < a.length; ++i) {
         if (a[i] != null) {
            ++n;
         }
      }
      return n;
   }

   public static void shuffle(byte[] a, Random r) {
      // Each element swaps with a random one at or before it; an empty or one-element array is
      // left as it is.
      for (int i = a.length - 1; i > 0; --i) {
         int j = r.nextInt(i + 1);
         byte t = a[i];
         a[i] = a[j];
         a[j] = t;
      }
   }

   public static int toFixed(int i) {
      return i << FIXED_SHIFT;
   }

   public static int fromFixed(int f) {
      return f >> FIXED_SHIFT;
   }

   public static int mulFixed(int a, int b) {
      // The product is taken in long for the 13-bit scale; e.g. 12288 (1.5) times 16384 (2.0)
      // gives 24576 (3.0).
      return (int) ((long) a * b >> FIXED_SHIFT);
   }

   // the fixed-point value as decimal text with dec decimals, rounded half up
   public static String formatFixed(int f, int dec) {
      int scale = 1;
      for (int i = 0; i < dec; ++i) {
         scale *= 10;
      }
      // Rounding works on the absolute value and the sign is added afterwards; e.g. f = 12288, dec
      // = 2: (1228800 + 4096) >> 13 = 150, giving "1.50".
      long v = ((long) abs(f) * scale + (FIXED_ONE >> 1)) >> FIXED_SHIFT;
      String s = Long.toString(v / scale);
      if (dec > 0) {
         // Adding scale before cutting off the first digit keeps leading zeros: 5 becomes "105",
         // then "05".
         String frac = Long.toString(v % scale + scale);
         s = s + "." + frac.substring(1);
      }
      return f < 0 ? "-" + s : s;
   }

   // the digits of v; signed puts '+' or '-' in front
   public static char[] toDigits(int v, boolean signed) {
      String s = Integer.toString(abs(v));
      if (signed) {
         s = (v < 0 ? "-" : "+") + s;
      }
      return s.toCharArray();
   }

   public static String[] split(String s, String sep) {
      int n = 1;
      // Adjacent separators give empty parts; a string without the separator gives one part.
      for (int i = s.indexOf(sep); i != -1; i = s.indexOf(sep, i + sep.length())) {
         ++n;
      }
      String[] parts = new String[n];
      int start = 0;
      for (int k = 0; k < n - 1; ++k) {
         int end = s.indexOf(sep, start);
         parts[k] = s.substring(start, end);
         start = end + sep.length();
      }
      parts[n - 1] = s.substring(start);
      return parts;
   }

   // moves cur towards tgt by a share (rate, fixed point) of the distance, at least by minStep, never past tgt
   public static int approach(int cur, int tgt, int rate, int minStep) {
      long d = (long) tgt - cur;
      // The distance is a long so that opposite extreme values do not overflow; a positive minStep
      // keeps progress when the share rounds to 0.
      long step = max((int) ((d < 0 ? -d : d) * rate >> FIXED_SHIFT), minStep);
      if (step >= (d < 0 ? -d : d)) {
         return tgt;
      }
      return (int) (d < 0 ? cur - step : cur + step);
   }

   // key-repeat accelerator: t = {running, elapsed ms, start, speed shift, delay ms, step, max, value}
   public static void startTween(int[] t, int start, int speed, int delay, int step, int max) {
      t[0] = 1;
      t[1] = 0;
      t[2] = start;
      t[3] = speed;
      t[4] = delay;
      t[5] = step;
      t[6] = max;
      t[7] = start;
   }

   public static boolean isTweening(int[] t) {
      return t[0] != 0;
   }

   // after the delay the value grows by one step every 100 ms, faster the longer the key is held
   public static void stepTween(int[] t, int ms) {
      if (t[0] == 0) {
         return;
      }
      t[1] += ms;
      int ticks = max(0, t[1] - t[4]) / 100;
      // Steps grow with the square of the ticks; with shift 3, 800 ms past the delay gives 8 ticks
      // and 8 + 8 = 16 steps.
      int steps = ticks + (ticks * ticks >> t[3]);
      // The cap is max rounded down to a multiple of step; max 1000 with step 30 caps at 990.
      t[7] = min(t[2] + steps * t[5], t[6] - t[6] % max(t[5], 1));
   }

   public static int tweenValue(int[] t) {
      // 0 while not running; negative values read as 0.
      return t[0] == 0 ? 0 : max(t[7], 0);
   }
}
