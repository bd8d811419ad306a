import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 17: PlayerSprite moves in steps within its bounds and paints its two frames where it is. */
public class PlayerSpriteTest {
    static final int RED = 0xFF0000, BLUE = 0x0000FF;

    @Test
    public void movesInStepsAndPaintsBothFramesAtItsPosition() {
        // Image.createImage needs the running emulator.
        Phone.start();
        PlayerSprite s = new PlayerSprite();
        for (int i = 0; i < 5; i++) {
            s.moveRight();
            s.moveDown();
        }
        assertEquals(118, s.x);
        assertEquals(142, s.y);

        // Two frames side by side: red, then blue 39 px on.
        s.image = Image.createImage(80, 41);
        Graphics g = s.image.getGraphics();
        g.setColor(RED);
        g.fillRect(0, 0, 39, 41);
        g.setColor(BLUE);
        g.fillRect(39, 0, 41, 41);

        Image screen = Image.createImage(176, 208);
        s.paint(screen.getGraphics());
        // The first paint shows red, and eight more show blue at the same point.
        assertEquals(RED, Phone.rgb(screen, 120, 145));
        for (int i = 0; i < 8; i++) {
            s.paint(screen.getGraphics());
        }
        assertEquals(BLUE, Phone.rgb(screen, 120, 145));

        for (int i = 0; i < 20; i++) {
            s.moveUp();
            s.moveLeft();
        }
        // x moves 6 px a step: 120 in 20 moves. y cannot drop 70 in 20 equal steps, so a bound
        // stops it at 72.
        assertEquals(72, s.y);
        assertEquals(-2, s.x);
    }
}
