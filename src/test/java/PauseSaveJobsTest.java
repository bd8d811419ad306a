/*
 * Checks the pause menu, the save that the pause menu writes and continue reads, and the host
 * pausing and resuming the MIDlet. Phone creates the emulator with an in-memory record store only
 * once and afterwards just restarts the MIDlet. Saved data therefore carries over from one start
 * to the next within a test. loseLife reuses PlayJobsTest.shoot, and continueAfterRestart drives a
 * fresh title to the continue entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 14 to 16: the pause menu, save and continue, the host pausing the MIDlet. */
public class PauseSaveJobsTest {

    @Test
    public void pauseMenuResumesShowsHelpAndLeaves() {
        TankGameCanvas c = Phone.newGame();
        // The pause menu has four entries: up from entry 0 wraps to 3, and down wraps back to 0.
        Phone.press(c, Phone.LEFT_SOFT);
        assertEquals(1, c.subState);
        Phone.up(c);
        assertEquals(3, c.pauseSelection);
        Phone.down(c);
        assertEquals(0, c.pauseSelection);
        Phone.press(c, Phone.FIRE);
        assertEquals(0, c.subState);

        // Showing another screen hides the canvas, as an incoming call would. When the canvas is
        // shown again, the test expects the pause menu (sub-state 1) to be open.
        Display display = Display.getDisplay(DLG.instance);
        display.setCurrent(new Form("call"));
        Phone.frames(c, 1);
        display.setCurrent(c);
        Phone.frames(c, 1);
        assertEquals(1, c.subState);

        // Entry 2 opens help (sub-state 3), and the right soft key goes back to the pause menu.
        // One more down followed by the left soft key leaves for the title, and the test expects
        // the tank images and the map image to be released.
        Phone.down(c);
        Phone.down(c);
        Phone.press(c, '5');
        assertEquals(3, c.subState);
        Phone.press(c, Phone.RIGHT_SOFT);
        assertEquals(1, c.subState);
        Phone.down(c);
        Phone.press(c, Phone.LEFT_SOFT);
        assertEquals(TankGameCanvas.STATE_TITLE, c.screenState);
        assertNull(c.playerTankImages[0]);
        assertNull(c.mapImage);
    }

    @Test
    public void savedStageContinuesAfterRestart() throws Exception {
        TankGameCanvas c = Phone.newGame();
        // With no enemies left the exit opens, and driving onto it moves play to stage 1.
        c.enemiesLeft = 0;
        PlayJobsTest.driveOntoExit(c);
        assertEquals(1, c.stageIndex);
        // Pause entry 1 returns to the title. The restart below shows that this entry also saved
        // stage 1.
        Phone.press(c, Phone.LEFT_SOFT);
        Phone.down(c);
        Phone.press(c, Phone.FIRE);
        assertEquals(TankGameCanvas.STATE_TITLE, c.screenState);

        c = continueAfterRestart();
        assertEquals(TankGameCanvas.STATE_PLAY, c.screenState);
        assertEquals(1, c.stageIndex);
        // The saved stage reloads with its start camera, x 315.
        assertEquals(315, c.cameraX);

        // With the store deleted, continuing stays on the title in sub-state 2, and the right soft
        // key clears it.
        RecordStore.deleteRecordStore("Tank");
        c = continueAfterRestart();
        Phone.frames(c, 2);
        assertEquals(TankGameCanvas.STATE_TITLE, c.screenState);
        assertEquals(2, c.subState);
        Phone.press(c, Phone.RIGHT_SOFT);
        assertEquals(0, c.subState);
    }

    @Test
    public void continuePlaysOnAfterMainMenuAndAfterFailure() {
        TankGameCanvas c = Phone.newGame();
        // Losing one life leaves 2 of the 3.
        loseLife(c);
        assertEquals(2, c.lives);
        Phone.press(c, Phone.LEFT_SOFT);
        Phone.down(c);
        Phone.press(c, Phone.FIRE);
        Phone.down(c);
        Phone.press(c, Phone.FIRE);
        Phone.frames(c, 1);
        // 回主菜单, then 继续游戏 again: a round in flight is drawn, and the tank still fires.
        Phone.press(c, Phone.LEFT_SOFT);
        Phone.up(c);
        Phone.press(c, Phone.FIRE);
        assertEquals(TankGameCanvas.STATE_TITLE, c.screenState);
        Phone.press(c, Phone.FIRE);
        Phone.frames(c, 1);
        assertEquals(TankGameCanvas.STATE_PLAY, c.screenState);
        Phone.clearEnemies(c);
        // An enemy round is put in slot 0. Firing '5' must still spend one of the 50 rounds that a
        // lost life restores, leaving 49.
        c.bullets[0] = new int[] {1, 1, 10, 180, 1, 2};
        Phone.press(c, '5');
        Phone.frames(c, 6);
        assertEquals(49, c.ammo);

        // The two remaining lives end the mission. Continuing from the failure screen then
        // restores play with 2 lives.
        loseLife(c);
        loseLife(c);
        assertEquals(TankGameCanvas.STATE_FAILED, c.screenState);
        Phone.press(c, Phone.RIGHT_SOFT);
        Phone.press(c, Phone.FIRE);
        Phone.frames(c, 2);
        assertEquals(TankGameCanvas.STATE_PLAY, c.screenState);
        assertEquals(2, c.lives);
    }

    /**
     * Heavy rounds are put in slots 0 to 4, 20 armour each. That makes 100, the full armour, so
     * after 12 frames one life is gone.
     */
    static void loseLife(TankGameCanvas c) {
        for (int i = 0; i < 5; i++) {
            PlayJobsTest.shoot(c, i);
        }
        Phone.frames(c, 12);
    }

    /** Starts the MIDlet again and chooses 继续游戏 on its title. */
    static TankGameCanvas continueAfterRestart() {
        // Fire shows the title menu, down selects entry 1 and fire chooses it. One frame lets the
        // chosen screen paint.
        TankGameCanvas c = Phone.title();
        Phone.press(c, Phone.FIRE);
        Phone.down(c);
        Phone.press(c, Phone.FIRE);
        Phone.frames(c, 1);
        return c;
    }

    @Test
    public void hostPauseAndResumeShowTheSameCanvas() throws Exception {
        TankGameCanvas c = Phone.newGame();
        // Calls pauseApp and startApp as the host would. The same canvas must be current
        // afterwards and still in play.
        MIDletAccess host = MIDletBridge.getMIDletAccess(DLG.instance);
        host.pauseApp();
        host.startApp();
        Phone.frames(c, 1);
        assertSame(c, Phone.current());
        assertEquals(TankGameCanvas.STATE_PLAY, c.screenState);
    }
}
