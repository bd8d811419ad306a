/*
 * Plays the game through the Phone helpers while its own thread runs. The tests write fields
 * directly (positions, enemy, bullet and object arrays, counters) and then wait frames for the
 * thread to act on them. Each enemy is an int array whose slots the tests treat as alive flag, x,
 * y, type, heading and health, with a state at index 7. Each object holds an alive flag, its type
 * and its position at 2 and 3, with further values at 5 and 6. The helpers shoot and driveOntoExit
 * are shared with PauseSaveJobsTest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 5 to 13: a new game and what happens in play. */
public class PlayJobsTest {

    @Test
    public void newGameLoadsImagesBriefsAndStartsStageZero() {
        // Two fire presses show the title menu and choose entry 0, a new game. The briefing that
        // follows has the images loaded and scrolls its text up, so introScroll falls from frame
        // to frame.
        TankGameCanvas c = Phone.title();
        Phone.press(c, Phone.FIRE);
        Phone.press(c, Phone.FIRE);
        Phone.waitState(c, TankGameCanvas.STATE_START);
        assertNotNull(c.mainImage);
        assertNotNull(c.playerTankImages[11]);
        assertNotNull(c.backgroundImage);
        int scroll = c.introScroll;
        Phone.frames(c, 2);
        assertTrue(c.introScroll < scroll);
        // '5' ends the briefing. Stage 0 starts with 3 lives, 50 rounds, 2 air strikes and 5
        // enemies to destroy.
        Phone.press(c, '5');
        Phone.waitState(c, TankGameCanvas.STATE_PLAY);
        assertEquals(0, c.stageIndex);
        assertEquals(3, c.lives);
        assertEquals(50, c.ammo);
        assertEquals(2, c.airStrikes);
        assertEquals(5, c.enemiesLeft);
        // map00's exit lies in the first window, at tile (36, 21).
        int[] exit = Phone.object(c, 7);
        // Type 7 is the exit, found by Phone.object among the live objects. Its position fields
        // hold 104 and 36.
        assertEquals(104, exit[2]);
        assertEquals(36, exit[3]);
    }

    @Test
    public void tankDrivesDiagonallyAndStopsAtObjectsAndEdges() {
        TankGameCanvas c = Phone.newGame();
        Phone.clearEnemies(c);
        int cameraX = c.cameraX;
        int cameraY = c.cameraY;
        // Holding right moves the camera diagonally: its x changes by twice as much as its y, for
        // example 8 and 4.
        Phone.hold(c, Phone.key(c, Canvas.RIGHT), 3);
        assertTrue(c.cameraX > cameraX);
        assertEquals(c.cameraX - cameraX, 2 * (c.cameraY - cameraY));

        // The tank is put just below house type 0, and driving up leaves both its position and the
        // camera unchanged, so objects block movement.
        int[] house = Phone.object(c, 0);
        c.playerX = house[2] + 9;
        c.playerY = house[3] + 20;
        int[] before = {c.playerX, c.playerY, c.cameraX, c.cameraY};
        Phone.hold(c, Phone.key(c, Canvas.UP), 2);
        assertArrayEquals(before, new int[] {c.playerX, c.playerY, c.cameraX, c.cameraY});

        // With every object cleared, 25 frames of driving left reach the map's edge. A further
        // three frames on '4' change nothing, the camera stays at or above 0, and the tile under
        // the tank's offset corner carries a flag, as the border band does in RulesTest.
        for (int i = 0; i < c.objectCapacity; i++) {
            c.objects[i][0] = 0;
        }
        c.cameraX = 40;
        c.cameraY = 40;
        c.playerX = 125;
        c.playerY = 120;
        Phone.hold(c, Phone.key(c, Canvas.LEFT), 25);
        before = new int[] {c.playerX, c.playerY, c.cameraX, c.cameraY};
        Phone.hold(c, '4', 3);
        assertArrayEquals(before, new int[] {c.playerX, c.playerY, c.cameraX, c.cameraY});
        assertTrue(c.cameraX >= 0 && c.cameraY >= 0);
        assertTrue(c.tileFlags[(c.playerX - 16 + c.cameraX) / 16][(c.playerY - 8 + c.cameraY) / 16] != 0);
    }

    @Test
    public void hudShowsRadarDotForEnemy() {
        TankGameCanvas c = Phone.newGame();
        Phone.clearEnemies(c);
        // A radar dot sits at (x / 15 + 147, y / 15 + 182), so the enemy at (90, 60) gives a red
        // pixel at (153, 186).
        int[] e = Phone.placeEnemy(c, 0, 24, 90, 60, 15);
        Phone.frames(c, 2);
        assertEquals(0xFF0000, Phone.pixel(e[1] / 15 + 147, e[2] / 15 + 182));
    }

    @Test
    public void cannonFiresOneRoundAtATime() {
        TankGameCanvas c = Phone.newGame();
        Phone.clearEnemies(c);
        // The first press fires a round. The second press comes while that round is still in
        // flight, so after six frames the round is gone and only one is spent, leaving 49.
        c.keyPressed('5');
        Phone.frames(c, 1);
        c.keyReleased('5');
        // A second press while the round flies fires nothing.
        c.keyPressed('5');
        Phone.frames(c, 1);
        c.keyReleased('5');
        Phone.frames(c, 6);
        assertEquals(0, c.playerBullet[0]);
        assertEquals(49, c.ammo);

        // The round hits a type 20 enemy with 10 health at (92, 100) within one frame, taking 5
        // health and one more round of ammo.
        int[] e = Phone.placeEnemy(c, 0, 20, 92, 100, 10);
        Phone.press(c, '5');
        Phone.frames(c, 1);
        assertEquals(5, e[5]);
        assertEquals(48, c.ammo);

        Phone.clearEnemies(c);
        // The tank is placed 32 right of and 12 below the house. The first round sets house[6] to
        // 5 and the second brings it to 0, leaving ammo at 46. Six frames later house[5] reads 2.
        int[] house = Phone.object(c, 0);
        c.playerX = house[2] + 32;
        c.playerY = house[3] + 12;
        Phone.press(c, '5');
        assertEquals(5, house[6]);
        Phone.frames(c, 2);
        Phone.press(c, '5');
        assertEquals(0, house[6]);
        assertEquals(46, c.ammo);
        Phone.frames(c, 6);
        assertEquals(2, house[5]);
    }

    @Test
    public void machineGunHitsEnemyAhead() {
        TankGameCanvas c = Phone.newGame();
        Phone.clearEnemies(c);
        // Ahead of the tank (it faces up-left), and low enough that the house's boxes do not
        // stop the burst.
        int[] e = Phone.placeEnemy(c, 0, 20, c.playerX - 25, c.playerY - 2, 10);
        // '0' fires the machine gun for one frame. The enemy loses 1 to 3 health and its index-7
        // state becomes 2, while ammo stays 50, so the gun spends no cannon rounds.
        c.keyPressed('0');
        Phone.frames(c, 1);
        c.keyReleased('0');
        Phone.frames(c, 1);
        assertTrue(e[5] < 10 && e[5] >= 7);
        assertEquals(2, e[7]);
        assertEquals(50, c.ammo);
    }

    @Test
    public void airStrikeHitsEnemiesOnScreenAndObjects() throws Exception {
        TankGameCanvas c = Phone.newGame();
        Phone.clearEnemies(c);
        // The enemy named seen and the house are hit by the strike, and the one at x 200 is not.
        // Each strike takes 10 health: seen goes from 25 to 15.
        int[] seen = Phone.placeEnemy(c, 0, 24, 60, 150, 25);
        int[] away = Phone.placeEnemy(c, 1, 23, 200, 150, 25);
        int[] house = Phone.object(c, 0);
        Phone.press(c, '1');
        assertEquals(1, c.airStrikes);
        assertEquals(15, seen[5]);
        assertEquals(25, away[5]);
        assertEquals(0, house[6]);
        // planeActive is private and is read by reflection. The plane is gone within 30 frames.
        assertTrue((Boolean) Phone.get(c, "planeActive"));
        Phone.frames(c, 30);
        assertFalse((Boolean) Phone.get(c, "planeActive"));
        // The first of these presses spends the last strike, taking seen to 5. The second finds
        // none left and does nothing.
        Phone.press(c, '1');
        Phone.press(c, '1');
        assertEquals(0, c.airStrikes);
        assertEquals(5, seen[5]);
    }

    @Test
    public void enemiesSpawnFromMarkersMoveAndDieCountingDown() {
        TankGameCanvas c = Phone.newGame();
        // map00's first window holds markers 20, 21 and 20; the tiles are now cleared.
        assertEquals(-1, c.objectIds[31][21]);
        assertEquals(-1, c.objectIds[39][20]);
        // Adds each enemy's alive flag (1 or 0) into the bucket for its type, so only living
        // enemies are counted.
        int[] types = new int[25];
        for (int i = 0; i < c.enemyCount; i++) {
            types[c.enemies[i][3]] += c.enemies[i][0];
        }
        assertEquals(2, types[20]);
        assertEquals(1, types[21]);
        // Slot 2 holds the type 21 enemy, and its y changes within four frames.
        int[] e = c.enemies[2];
        assertEquals(21, e[3]);
        int y = e[2];
        Phone.frames(c, 4);
        assertTrue(e[2] != y);

        // State 2 with no health makes it die within 12 frames, and enemiesLeft drops from 5 to 4.
        e[7] = 2;
        e[5] = 0;
        Phone.frames(c, 12);
        assertEquals(0, e[0]);
        assertEquals(4, c.enemiesLeft);
    }

    @Test
    public void pickupsGiveSpeedAmmoArmourAndStrike() {
        TankGameCanvas c = Phone.newGame();
        Phone.clearEnemies(c);
        // For each pickup type 0 to 3, a live pickup is placed 42 left of and 10 below the tank.
        // Two frames later it is taken (pickupState[0] is 0), and wanted[type] records how much
        // the field with the same index grew.
        int[] wanted = new int[4];
        for (int type = 0; type < 4; type++) {
            int[] was = {c.tankSpeed, c.ammo, c.armorWidth, c.airStrikes};
            c.pickupState = new int[] {1, c.playerX - 42, c.playerY + 10, type};
            c.itemActive = true;
            Phone.frames(c, 2);
            assertEquals(0, c.pickupState[0]);
            int[] now = {c.tankSpeed, c.ammo, c.armorWidth, c.airStrikes};
            wanted[type] = now[type] - was[type];
        }
        // Speed gains 1, ammo 10, armour width 20 and strikes 1. Since speed ends at 4, it started
        // at 3.
        assertArrayEquals(new int[] {1, 10, 20, 1}, wanted);
        assertEquals(4, c.tankSpeed);
    }

    @Test
    public void enemyRoundsWearArmourUntilMissionFails() {
        TankGameCanvas c = Phone.newGame();
        Phone.clearEnemies(c);
        // Low ammo makes the refill to 50 after a lost life visible.
        c.ammo = 20;
        for (int life = 3; life > 0; life--) {
            assertEquals(life, c.lives);
            // One heavy round takes armour from 100 to 80. The bar width follows value / 2 + 2:
            // 100 gives 52 and 80 gives 42. Four more rounds use up the armour, and after 12
            // frames a life is lost and armour, ammo and strikes are refilled.
            shoot(c, 0);
            assertEquals(80, c.armorValue);
            assertEquals(42, c.armorWidth);
            for (int i = 1; i < 5; i++) {
                shoot(c, i);
            }
            Phone.frames(c, 12);
            if (life > 1) {
                assertEquals(100, c.armorValue);
                assertEquals(52, c.armorWidth);
                assertEquals(50, c.ammo);
                assertEquals(2, c.airStrikes);
            }
        }
        // After the third life the mission fails, and the right soft key returns to the title.
        assertEquals(TankGameCanvas.STATE_FAILED, c.screenState);
        Phone.press(c, Phone.RIGHT_SOFT);
        assertEquals(TankGameCanvas.STATE_TITLE, c.screenState);
    }

    /** Puts a heavy enemy round in a slot, one step short of the tank's body. */
    static void shoot(TankGameCanvas c, int slot) {
        // The round is live at index 0, with x 6 left of and y 18 below the tank's position. Index
        // 4 is 1 for a heavy round, and 0 would make it light, as RulesTest shows.
        c.bullets[slot] = new int[] {1, 1, c.playerX - 6, c.playerY + 18, 1, 1};
        Phone.frames(c, 1);
    }

    @Test
    public void exitsLeadThroughFourStagesToWin() {
        TankGameCanvas c = Phone.newGame();
        // On stage 0 the exit stays shut while enemiesLeft is 5, even though every enemy slot is
        // cleared, so the stage does not change.
        driveOntoExit(c);
        assertEquals(0, c.stageIndex);
        // The camera x expected after each stage change; a stage passes if its camera is within 6
        // pixels.
        int[] cameras = {315, 460, 460};
        for (int stage = 1; stage <= 3; stage++) {
            c.enemiesLeft = 0;
            driveOntoExit(c);
            assertEquals(stage, c.stageIndex);
            assertTrue(Math.abs(cameras[stage - 1] - c.cameraX) <= 6);
        }
        // The last stage has enemies of its own to destroy before its exit opens.
        assertEquals(12, c.enemiesLeft);
        // The last stage's 12 enemies keep its exit shut. With the count at 0 the exit leads to
        // the won state.
        driveOntoExit(c);
        assertEquals(TankGameCanvas.STATE_PLAY, c.screenState);
        c.enemiesLeft = 0;
        driveOntoExit(c);
        assertEquals(TankGameCanvas.STATE_WON, c.screenState);
        Phone.press(c, Phone.RIGHT_SOFT);
        assertEquals(TankGameCanvas.STATE_TITLE, c.screenState);
    }

    static void driveOntoExit(TankGameCanvas c) {
        // The tank is set on the exit's position and driven up for a single frame. An exit that is
        // open acts on that frame.
        Phone.clearEnemies(c);
        int[] exit = Phone.object(c, 7);
        c.playerX = exit[2];
        c.playerY = exit[3];
        c.keyPressed(Phone.key(c, Canvas.UP));
        Phone.frames(c, 1);
        c.keyReleased(Phone.key(c, Canvas.UP));
        Phone.frames(c, 1);
    }
}
