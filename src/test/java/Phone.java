import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator run in the test's JVM the way its Headless class does, with the game as the MIDlet. */
public class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    static Common emulator;

    /** Starts DLG as MicroEmulator does and returns the canvas it shows. */
    static TankGameCanvas start() {
        if (emulator == null) {
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent displayComponent = new NoUiDisplayComponent();
                InputMethod inputMethod = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fontManager = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            List params = new ArrayList();
            params.add("--usesystemclassloader");
            params.add("--rms");
            params.add("memory");
            params.add("DLG");
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } else {
            stop();
        }
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 3000;
        while (!(canvas() instanceof TankGameCanvas) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        return (TankGameCanvas) canvas();
    }

    /** Ends the running game loop, as the title's exit entry does, and waits for the MIDlet to go. */
    static void stop() {
        TankGameCanvas.running = false;
        long end = System.currentTimeMillis() + 3000;
        while (DLG.instance != null && System.currentTimeMillis() < end) {
            sleep(20);
        }
    }

    static Object canvas() {
        return DLG.instance == null ? null : Display.getDisplay(DLG.instance).getCurrent();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the game thread to paint n more frames. */
    static void frames(TankGameCanvas c, int n) {
        int target = c.frameCounter + n;
        long end = System.currentTimeMillis() + 200L * n + 2000;
        while (c.frameCounter < target && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    /** Presses a key, holds it across a frame, and lets it go. */
    static void press(TankGameCanvas c, int keyCode) {
        c.keyPressed(keyCode);
        frames(c, 2);
        c.keyReleased(keyCode);
        frames(c, 1);
    }
}
