import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosLeadToTitle() {
        TankGameCanvas c = Phone.start();
        Phone.frames(c, 2);
        assertEquals(TankGameCanvas.STATE_SPLASH, c.screenState);
        assertEquals(0, c.subState);
        c.splashEndTime = System.currentTimeMillis();
        Phone.frames(c, 2);
        assertEquals(1, c.subState);
        c.splashEndTime -= 3000L;
        Phone.frames(c, 3);
        assertEquals(TankGameCanvas.STATE_TITLE, c.screenState);
    }
}
