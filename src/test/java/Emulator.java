import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Test support: MicroEmulator's default device (176x220) and record stores in memory, without a window,
// so that Canvas, Image, Font and RecordStore work in a test as they do in the emulator.
public class Emulator {

   public static void start() throws Exception {
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      Common common = (Common)f.get(new Headless());
      common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
   }

}
