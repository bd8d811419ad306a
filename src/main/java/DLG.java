/*
 * MIDlet entry point that shows a TankGameCanvas on first start and, after a pause, restores
 * whichever screen was current when pauseApp ran. The static instance lets quit() end the
 * application from other classes by calling destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DLG extends MIDlet {
    public static  DLG instance = null;
    Displayable savedScreen = null;

    public DLG() {
        instance = this;
    }

    public void startApp() {

                if (savedScreen != null) {
                        // We have shown at least one screen.
                        Display.getDisplay(this).setCurrent(savedScreen);
                        return;
                }
                instance = this;

                TankGameCanvas canvas = new TankGameCanvas();
                Display.getDisplay(this).setCurrent(canvas);



    }

    public void pauseApp() {
                // The Display keeps track of the displayable for us.
                savedScreen = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
                // Tells the application manager that this MIDlet is now destroyed; instance is
                // cleared afterwards.
                instance.notifyDestroyed();
                instance = null;
    }

    public static void quit() {
                instance.destroyApp(true);
                instance = null;
    }

}
