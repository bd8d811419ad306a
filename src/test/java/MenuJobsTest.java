/*
 * Drives the game's opening screens through the Phone helpers and then checks the canvas's public
 * fields and the painted screen. Phone starts the MIDlet in MicroEmulator, sends key codes and
 * waits on the canvas's frame counter. Each test begins from a fresh start, because Phone.start
 * stops any game that is still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Jobs 1 to 4: start, title menu, help and about, exit. */
public class MenuJobsTest {
    /**
     * Compared with Phone.pixel, which masks off alpha and keeps only the RGB bits.
     */
    static final int WHITE = 0xFFFFFF, GREY = 0x808080;

    @Test
    public void startShowsBothLogosThenTitle() {
        TankGameCanvas c = Phone.start();
        Phone.frames(c, 2);
        assertEquals(TankGameCanvas.STATE_SPLASH, c.screenState);
        assertEquals(0, c.subState);
        assertEquals(WHITE, Phone.pixel(5, 5));
        // Setting splashEndTime to now ends the first logo's wait, so two frames later the second
        // logo (sub-state 1) is showing.
        c.splashEndTime = System.currentTimeMillis();
        Phone.frames(c, 2);
        assertEquals(1, c.subState);
        assertEquals(WHITE, Phone.pixel(5, 5));
        // Moving the end time 3 s earlier ends the second wait as well, and the title then paints
        // grey at (5, 5).
        c.splashEndTime -= 3000L;
        Phone.waitState(c, TankGameCanvas.STATE_TITLE);
        Phone.frames(c, 1);
        assertEquals(GREY, Phone.pixel(5, 5));
    }

    @Test
    public void titleMenuSlidesInAndWraps() {
        TankGameCanvas c = Phone.title();
        // The menu starts off screen at x -70, and two frames after '5' it stands at x 60.
        assertEquals(-70, c.menuX);
        Phone.press(c, '5');
        Phone.frames(c, 2);
        assertEquals(1, c.menuState);
        assertEquals(60, c.menuX);
        assertEquals(0, c.titleSelection);
        // Up from entry 0 wraps to entry 4, so the menu has five entries. '8' and '2' step it like
        // down and up.
        Phone.up(c);
        assertEquals(4, c.titleSelection);
        Phone.down(c);
        assertEquals(0, c.titleSelection);
        Phone.press(c, '8');
        assertEquals(1, c.titleSelection);
        Phone.press(c, '2');
        assertEquals(0, c.titleSelection);
        assertEquals(0, c.subState);
    }

    @Test
    public void helpAndAboutPageAndReturn() {
        TankGameCanvas c = Phone.title();
        // Entry 2 opens the help text, which has three pages. Down, '5' and the left soft key turn
        // forward, and up turns back.
        Phone.press(c, Phone.LEFT_SOFT);
        Phone.down(c);
        Phone.down(c);
        Phone.press(c, Phone.FIRE);
        assertEquals(3, c.subState);
        assertEquals(0, c.textPage);
        Phone.down(c);
        assertEquals(1, c.textPage);
        Phone.up(c);
        assertEquals(0, c.textPage);
        Phone.press(c, '5');
        assertEquals(1, c.textPage);
        Phone.press(c, Phone.LEFT_SOFT);
        assertEquals(2, c.textPage);
        Phone.press(c, Phone.RIGHT_SOFT);
        assertEquals(0, c.subState);
        Phone.down(c);
        Phone.press(c, Phone.FIRE);
        assertEquals(4, c.subState);
        Phone.frames(c, 3);
        assertEquals(0, c.textPage);
        Phone.press(c, Phone.RIGHT_SOFT);
        assertEquals(0, c.subState);
        assertEquals(TankGameCanvas.STATE_TITLE, c.screenState);
    }

    @Test
    public void exitEndsLoopAndDestroysMidlet() {
        TankGameCanvas c = Phone.title();
        Phone.press(c, Phone.FIRE);
        Phone.up(c);
        Phone.press(c, Phone.FIRE);
        // The MIDlet ends on another thread, so this polls up to 50 times, 20 ms apart.
        for (int i = 0; i < 50 && DLG.instance != null; i++) {
            Phone.sleep(20);
        }
        assertFalse(TankGameCanvas.running);
        assertNull(DLG.instance);
    }
}
