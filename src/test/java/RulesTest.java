/*
 * Checks single rules of TankGameCanvas. Most run on a canvas whose game loop is stopped, so each
 * frame runs only when the test paints it into an off-screen 176 by 208 image. Map loading is
 * reached through the private loadMap by reflection, the collision tests are static calls, and
 * keys and text pages are tried while the logos show. stoppedGame clears every enemy and object,
 * so only what a test places takes part.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on. Play rules run on frames that the test paints itself. */
public class RulesTest {

    /** Stage 0 of a new game whose loop is stopped, so that each frame is the test's own. */
    static TankGameCanvas stoppedGame() {
        // Phone.stop clears running and waits for the MIDlet to go. The canvas object stays usable
        // for direct paint calls.
        TankGameCanvas c = Phone.newGame();
        Phone.stop();
        // Hidden when the MIDlet went, the canvas opened its pause menu: back to play.
        c.subState = 0;
        Phone.clearEnemies(c);
        for (int i = 0; i < c.objectCapacity; i++) {
            c.objects[i][0] = 0;
        }
        return c;
    }

    /**
     * Each paint into a fresh image also moves the game on by one step.
     */
    static void frames(TankGameCanvas c, int n) {
        for (int i = 0; i < n; i++) {
            Phone.paint(c);
        }
    }

    @Test
    public void loadMapDecodesCellsAndRuns() throws Exception {
        // Every stage is 64 by 48 with no tile id 0. Flags form a band five tiles wide along each
        // edge (columns 0 to 4 and 59 to 63, rows 0 to 4 and 43 to 47), and no tile inside is
        // flagged.
        TankGameCanvas c = Phone.title();
        for (int stage = 0; stage < 4; stage++) {
            Phone.call(c, "loadMap", stage);
            assertEquals(64, c.mapWidth);
            assertEquals(48, c.mapHeight);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 48; y++) {
                    assertTrue(c.tileIds[x][y] != 0);
                    boolean border = x < 5 || x > 58 || y < 5 || y > 42;
                    assertEquals(border ? 1 : 0, c.tileFlags[x][y]);
                }
            }
        }
        // Stage 0 has object 0 at cell (35, 23), the exit (7) at (36, 21), marker 20 at (31, 21)
        // and type 24 at (46, 12). -1 marks cells that hold none, such as those above and below
        // the house.
        Phone.call(c, "loadMap", 0);
        assertEquals(0, c.objectIds[35][23]);
        assertEquals(-1, c.objectIds[35][22]);
        assertEquals(-1, c.objectIds[35][24]);
        assertEquals(7, c.objectIds[36][21]);
        assertEquals(20, c.objectIds[31][21]);
        assertEquals(24, c.objectIds[46][12]);
    }

    @Test
    public void boxesConeAndRangeIncludeTheirEdges() {
        // Boxes are x, y, width, height, and touching edges count: a 5 by 5 box at (10, 10) meets
        // the 10 by 10 box at the origin, while one starting at 11 does not. A zero-size box
        // inside another also overlaps.
        assertTrue(TankGameCanvas.rectOverlap(0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse(TankGameCanvas.rectOverlap(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(TankGameCanvas.rectOverlap(0, 0, 10, 10, 0, 11, 5, 5));
        assertTrue(TankGameCanvas.rectOverlap(5, 5, 0, 0, 0, 0, 10, 10));

        // For the point (100, 50) with 40 and 20, x is accepted from 56 to 100, and at x 56 y is
        // accepted from -2 to 28. Both ends of each range are included.
        assertTrue(TankGameCanvas.isInRange(100, 50, 100, 50, 40, 20));
        assertFalse(TankGameCanvas.isInRange(101, 50, 100, 50, 40, 20));
        assertTrue(TankGameCanvas.isInRange(56, 28, 100, 50, 40, 20));
        assertTrue(TankGameCanvas.isInRange(56, -2, 100, 50, 40, 20));
        assertFalse(TankGameCanvas.isInRange(56, 29, 100, 50, 40, 20));
        assertFalse(TankGameCanvas.isInRange(56, -3, 100, 50, 40, 20));
        assertFalse(TankGameCanvas.isInRange(55, 28, 100, 50, 40, 20));

        // The cone from the same point accepts x 155 with y from -7 to 23. It rejects x 156 and
        // any point left of the apex, such as x 99.
        assertTrue(TankGameCanvas.isInCone(155, 23, 100, 50, 40, 20));
        assertTrue(TankGameCanvas.isInCone(155, -7, 100, 50, 40, 20));
        assertFalse(TankGameCanvas.isInCone(155, 24, 100, 50, 40, 20));
        assertFalse(TankGameCanvas.isInCone(155, -8, 100, 50, 40, 20));
        assertFalse(TankGameCanvas.isInCone(156, 23, 100, 50, 40, 20));
        assertFalse(TankGameCanvas.isInCone(99, 50, 100, 50, 40, 20));
    }

    @Test
    public void keysMapToMasksAndReleaseClearsLastKey() {
        // The logos read no keys, so lastKey stays as the key left it.
        TankGameCanvas c = Phone.start();
        // Up sets KEY_UP in keyStateMain and in lastKey. '4' adds KEY_LEFT to the same mask.
        c.keyPressed(c.getKeyCode(Canvas.UP));
        assertEquals(TankGameCanvas.KEY_UP, TankGameCanvas.keyStateMain);
        assertEquals(TankGameCanvas.KEY_UP, c.lastKey);
        c.keyPressed('4');
        assertEquals(TankGameCanvas.KEY_UP | TankGameCanvas.KEY_LEFT, TankGameCanvas.keyStateMain);
        // With both keys released the mask is 0, and lastKey holds 8888.
        c.keyReleased(c.getKeyCode(Canvas.UP));
        c.keyReleased('4');
        assertEquals(0, TankGameCanvas.keyStateMain);
        assertEquals(8888, c.lastKey);

        // '5' sets keyStateExtra, '0' and '#' set keyStateFire, and '1' and '3' set keyStateFlags.
        c.keyPressed('5');
        assertEquals(TankGameCanvas.KEY_5, TankGameCanvas.keyStateExtra);
        assertEquals('5', c.lastKey);
        c.keyPressed('0');
        c.keyPressed('#');
        assertEquals(TankGameCanvas.KEY_0 | TankGameCanvas.KEY_POUND, TankGameCanvas.keyStateFire);
        c.keyPressed('1');
        c.keyPressed('3');
        assertEquals(TankGameCanvas.KEY_1 | TankGameCanvas.KEY_3, TankGameCanvas.keyStateFlags);
        int[] keys = {'5', '0', '#', '1', '3'};
        for (int i = 0; i < keys.length; i++) {
            c.keyReleased(keys[i]);
        }
        assertEquals(0, TankGameCanvas.keyStateExtra | TankGameCanvas.keyStateFire | TankGameCanvas.keyStateFlags);

        // Raw codes of either sign become one key: ±21 the left soft key, ±22 the right and ±20
        // fire.
        int[] raw = {-21, 21, -22, 22, -20, 20};
        int[] meant = {Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE};
        for (int i = 0; i < raw.length; i++) {
            c.keyPressed(raw[i]);
            assertEquals(meant[i], c.lastKey);
        }
    }

    @Test
    public void textPagesStopAtBothEnds() {
        TankGameCanvas c = Phone.start();
        Graphics g = Image.createImage(176, 208).getGraphics();
        // drawTextScreen turns pages by lastKey and returns 0 while the text stays open. Up at
        // page 0 and down at page 2 leave the page unchanged, so introText has pages 0 to 2. The
        // right soft key returns 1 and resets lastKey to 8888.
        c.textPage = 0;
        c.lastKey = TankGameCanvas.KEY_UP;
        assertEquals(0, c.drawTextScreen(g, c.introText));
        assertEquals(0, c.textPage);
        c.textPage = 2;
        c.lastKey = TankGameCanvas.KEY_DOWN;
        c.drawTextScreen(g, c.introText);
        c.drawTextScreen(g, c.introText);
        assertEquals(2, c.textPage);
        c.lastKey = Phone.RIGHT_SOFT;
        assertEquals(1, c.drawTextScreen(g, c.introText));
        assertEquals(8888, c.lastKey);
    }

    @Test
    public void enemiesFireByType() {
        // With enemyFireDelay at 0 each type fires in the first frame. Types 20 and 21 fire one
        // round each and type 24 fires four. Only type 20's rounds are light.
        TankGameCanvas c = stoppedGame();
        int[] types = {20, 21, 24};
        int[] rounds = {1, 1, 4};
        int[] heavy = {0, 1, 1};
        for (int t = 0; t < types.length; t++) {
            for (int i = 0; i < c.bulletCount; i++) {
                c.bullets[i][0] = 0;
            }
            Phone.placeEnemy(c, 0, types[t], 60, 170, 15);
            c.enemyFireDelay = 0;
            frames(c, 1);
            int count = 0;
            for (int i = 0; i < c.bulletCount; i++) {
                if (c.bullets[i][0] == 1) {
                    count++;
                    assertEquals(heavy[t], c.bullets[i][4]);
                }
            }
            assertEquals(rounds[t], count);
        }
    }

    @Test
    public void deadEnemiesCountDownAndHeavyTanksDropAPickup() {
        TankGameCanvas c = stoppedGame();
        // A type 20 enemy already at 0 health in state 2 is removed within 10 frames, and
        // enemiesLeft goes from 5 to 4 with no pickup dropped.
        int[] light = Phone.placeEnemy(c, 0, 20, 60, 170, 0);
        light[7] = 2;
        frames(c, 10);
        assertEquals(0, light[0]);
        assertEquals(4, c.enemiesLeft);
        assertEquals(0, c.pickupState[0]);

        // A type 21 enemy drops a pickup 42 left of its x. enemiesLeft, set to 0 first, stays at 0
        // rather than going below.
        int[] heavy = Phone.placeEnemy(c, 0, 21, 60, 170, 0);
        heavy[7] = 2;
        c.enemiesLeft = 0;
        frames(c, 10);
        assertEquals(0, c.enemiesLeft);
        assertEquals(1, c.pickupState[0]);
        assertTrue(c.itemActive);
        assertEquals(heavy[1] - 42, c.pickupState[1]);
    }

    @Test
    public void lightRoundCostsHalfAHeavyOne() {
        TankGameCanvas c = stoppedGame();
        // A light round placed where shoot places a heavy one costs 10 armour, half of 20. That
        // leaves 90, and a width of 90 / 2 + 2 = 47.
        c.bullets[0] = new int[] {1, 1, c.playerX - 6, c.playerY + 18, 0, 1};
        frames(c, 1);
        assertEquals(0, c.bullets[0][0]);
        assertEquals(90, c.armorValue);
        assertEquals(47, c.armorWidth);
    }

    @Test
    public void enemyBlockedGoingDownLeftTurnsToAHandledHeading() {
        TankGameCanvas c = stoppedGame();
        // With the camera at its lowest, the border band lies under the screen's bottom rows.
        c.cameraY = 528;
        // Twelve times over, every slot gets a type 20 enemy at y 190 with heading 3, spaced 30
        // apart. After one frame each heading must still lie from 0 to 3.
        for (int n = 0; n < 12; n++) {
            for (int i = 0; i < c.enemyCount; i++) {
                Phone.placeEnemy(c, i, 20, 20 + 30 * i, 190, 10)[4] = 3;
            }
            frames(c, 1);
            for (int i = 0; i < c.enemyCount; i++) {
                assertTrue(c.enemies[i][4] >= 0 && c.enemies[i][4] <= 3);
            }
        }
    }

    @Test
    public void enemyAboveRightTurnsTowardThePlayer() {
        TankGameCanvas c = stoppedGame();
        // The enemy is 35 right of and 80 above the tank. With aiTimer 0 and aiTurnCounter 30 it
        // takes heading 3 in one frame.
        int[] e = Phone.placeEnemy(c, 0, 20, c.playerX + 35, c.playerY - 80, 10);
        c.aiTimer = 0;
        c.aiTurnCounter = 30;
        frames(c, 1);
        assertEquals(3, e[4]);
    }

    @Test
    public void enemyRoundLeavingByTheTopIsRemoved() {
        TankGameCanvas c = stoppedGame();
        // A round at y 4 leaves by the top within one frame, and its slot's alive flag drops to 0.
        c.bullets[0] = new int[] {1, 1, 150, 4, 0, 2};
        frames(c, 1);
        assertEquals(0, c.bullets[0][0]);
    }

    @Test
    public void standingPartUnderTheTankIsDrawnFromItsOwnRow() {
        TankGameCanvas c = stoppedGame();
        // Frame column 1 of rows 1 to 6 gets one-pixel images in red 40, 80, up to 240, so the
        // colour that is drawn tells which row was used.
        for (int row = 1; row < 7; row++) {
            Image part = Image.createImage(1, 1);
            Graphics g = part.getGraphics();
            g.setColor(row * 40, 0, 0);
            g.fillRect(0, 0, 1, 1);
            c.buildingFrameImages[row][1] = part;
        }
        int[] types = {10, 11, 12, 14};
        for (int t = 0; t < types.length; t++) {
            c.objects[t] = new int[] {1, types[t], 60 + 20 * t, 150, 0, 0, 10, 0, 0};
        }
        // Object type t is drawn from row t - 9, so type 14 gives red 200. Each object at x 60 +
        // 20i, y 150 is sampled 42 to the left and 10 up, at (18 + 20i, 140).
        Image screen = Phone.paint(c);
        for (int t = 0; t < types.length; t++) {
            assertEquals((types[t] - 9) * 40 << 16, Phone.rgb(screen, 18 + 20 * t, 140));
        }
    }
}
