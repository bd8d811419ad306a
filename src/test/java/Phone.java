import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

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
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator run in the test's JVM the way its Headless class does (one kept EmulatorContext,
 * in-memory record store), with DLG as the MIDlet, and the keys and frames that tests need.
 */
public class Phone {
    /**
     * Key codes the canvas takes for the left soft key, the right soft key and fire. RulesTest
     * shows the other raw codes that it maps onto these.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    /**
     * One emulator for the whole JVM, built on the first start and reused after that.
     */
    static Common emulator;
    static NoUiDisplayComponent screen = new NoUiDisplayComponent();

    /** Starts DLG as MicroEmulator does, stopping a game that still runs, and returns its canvas. */
    static TankGameCanvas start() {
        if (emulator == null) {
            EmulatorContext context = new EmulatorContext() {
                InputMethod inputMethod = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fontManager = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return screen; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            List<String> params = new ArrayList<String>();
            // The system class loader loads DLG, so the tests' TankGameCanvas is the game's own
            // class. Its static fields, such as running and the key masks, are then shared with
            // the game.
            params.add("--usesystemclassloader");
            // Records live in memory. They survive restarts inside this JVM, as the save test
            // needs, and are gone once the JVM ends.
            params.add("--rms");
            params.add("memory");
            params.add("DLG");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } else {
            // running is static, so a game left over from an earlier test has to end before the
            // next one starts.
            stop();
        }
        // Polls for up to 3 s for the canvas to become current. If it never does, the method
        // returns null.
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 3000;
        while (!(current() instanceof TankGameCanvas) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        return (TankGameCanvas) current();
    }

    /** Ends the game loop, as the title's exit entry does, and waits for the MIDlet to go. */
    static void stop() {
        // Ending the loop makes the MIDlet go, which clears DLG.instance. This waits up to 3 s for
        // that.
        TankGameCanvas.running = false;
        long end = System.currentTimeMillis() + 3000;
        while (DLG.instance != null && System.currentTimeMillis() < end) {
            sleep(20);
        }
    }

    /** The title screen, with the logos' wait shortened. */
    static TankGameCanvas title() {
        TankGameCanvas c = start();
        // A time 3000 ms in the past ends the waits of both logos at once.
        c.splashEndTime = System.currentTimeMillis() - 3000L;
        waitState(c, TankGameCanvas.STATE_TITLE);
        return c;
    }

    /** Stage 0 of a new game, reached through the title menu and the briefing. */
    static TankGameCanvas newGame() {
        TankGameCanvas c = title();
        // FIRE opens the title menu, FIRE again picks entry 0, and the last FIRE leaves the
        // briefing.
        press(c, FIRE);
        press(c, FIRE);
        waitState(c, TankGameCanvas.STATE_START);
        press(c, FIRE);
        waitState(c, TankGameCanvas.STATE_PLAY);
        return c;
    }

    static Object current() {
        return DLG.instance == null ? null : Display.getDisplay(DLG.instance).getCurrent();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the game thread has painted n more frames. */
    static void frames(TankGameCanvas c, int n) {
        // The wait allows 300 ms per frame plus 2 s, so n = 12 waits up to 5.6 s. A timeout
        // returns quietly, and the caller's assertions then fail. The 15 ms sleep runs in every
        // case.
        int target = c.frameCounter + n;
        long end = System.currentTimeMillis() + 300L * n + 2000;
        while (c.frameCounter < target && System.currentTimeMillis() < end) {
            sleep(2);
        }
        sleep(15);
    }

    static void waitState(TankGameCanvas c, int state) {
        // Waits up to 50 frames, then one more, so the new state has been through at least one
        // frame.
        for (int i = 0; i < 50 && c.screenState != state; i++) {
            frames(c, 1);
        }
        frames(c, 1);
    }

    static int key(TankGameCanvas c, int gameAction) {
        return c.getKeyCode(gameAction);
    }

    /** Holds a key across n frames, then lets it go. */
    static void hold(TankGameCanvas c, int keyCode, int n) {
        // The key events go straight to the canvas from the test thread. The game loop sees the
        // key for n frames, then for one frame after it is let go.
        c.keyPressed(keyCode);
        frames(c, n);
        c.keyReleased(keyCode);
        frames(c, 1);
    }

    static void press(TankGameCanvas c, int keyCode) {
        hold(c, keyCode, 2);
    }

    static void up(TankGameCanvas c) {
        // Uses the device's key code for the game action, which is not a digit key.
        press(c, key(c, Canvas.UP));
    }

    static void down(TankGameCanvas c) {
        press(c, key(c, Canvas.DOWN));
    }

    /** The colour at (x, y) of the screen that the game thread painted last. */
    static int pixel(int x, int y) {
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        // Dropping alpha lets colours compare as 0xRRGGBB.
        return img.getRGB(x, y) & 0xFFFFFF;
    }

    /** One frame painted by the test itself, for a canvas whose game loop has been stopped. */
    static Image paint(TankGameCanvas c) {
        // 176 × 208, the screen size that all the tests use.
        Image img = Image.createImage(176, 208);
        c.paint(img.getGraphics());
        return img;
    }

    static int rgb(Image img, int x, int y) {
        int[] argb = new int[1];
        img.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    static void clearEnemies(TankGameCanvas c) {
        for (int i = 0; i < c.enemyCount; i++) {
            // Index 0 is the alive flag. Zero frees the slot.
            c.enemies[i][0] = 0;
        }
    }

    static int[] placeEnemy(TankGameCanvas c, int slot, int type, int x, int y, int health) {
        // Layout: [0] alive, [1] x, [2] y, [3] type, [4] heading (0 to 3), [5] health, [8] health
        // again. Tests set [7] to 2 with health 0 to make an enemy die.
        int[] e = {1, x, y, type, 1, health, 0, 1, health};
        c.enemies[slot] = e;
        return e;
    }

    static int[] object(TankGameCanvas c, int type) {
        // Index 0 is the active flag and index 1 the type. Returns the first match, or null.
        for (int i = 0; i < c.objectCapacity; i++) {
            if (c.objects[i][0] == 1 && c.objects[i][1] == type) {
                return c.objects[i];
            }
        }
        return null;
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, private ones
        // included.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object call(Object o, String name, Object arg) throws Exception {
        // Takes the first declared method with that name, whatever its parameters. An int argument
        // is boxed to Integer, and invoke unboxes it.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(o, arg);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
