/*
 * Player character drawn from a wider two-frame strip image, moving in 10-pixel steps within fixed
 * bounds. The constructor loads the image and places the sprite at its home position. paint
 * advances a 16-tick animation counter on each call, so the animation speed follows how often the
 * caller repaints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerSprite {

    int x;
    int y;

    int reservedA;
    int reservedB;
    int reservedC;
    int reservedD;

    int homeX;
    int homeY;

    final byte frameStand = 1;
    final byte frameLast = 6;
    final byte frameWalk1 = 2;
    final byte frameWalk2 = 5;

    Image image;
    int frameIndex;

    boolean active ;



    public PlayerSprite() {

        frameIndex = 0;
        active = true;

        if (image == null) {

                try {
                    image = Image.createImage("/man.png");

                }
                catch (Exception e) {

                }
            }

        x=68;
        y=92;

        homeX = 68;
        homeY = 92;

    }

    public void paint(Graphics g) {

        // Limits drawing to a 40x41 box at the sprite position, so only one frame of the wider
        // strip is visible.
        g.setClip(x, y, 40,41);


        frameIndex++;

        // Ticks 1..8 show the first frame, ticks 9..16 the image shifted 39 px left.
        if ( 8-frameIndex >=0 ) {
            g.drawImage(image,x,y, 0);

            System.out.println("aaaaaaaaaaaa");
        }
        if ( 16-frameIndex >=0 && 8-frameIndex < 0 ){

            System.out.println("bbbbbbbbbbbbb");
            // Shifting 39 px left moves the second frame into the clip box at x.
            g.drawImage(image,x - 39 ,y, 0);

            if (frameIndex == 16) {
                frameIndex = 0 ;
            }

        }

    }


    public void moveUp() {

        // From the home y of 92, steps go to 82 and then 72, and stop there because 72 is not
        // above 73.
        if ( y > 73 ) {
            y-=10;

        }

    }

    public void moveDown() {

        if ( y < 200 ){
            y+=10;

        }
    }
    public void moveLeft() {

        if ( x > 0 ){
            x-=10;

        }

    }

    public void moveRight() {

        if ( x < 176){
            x+=10;
        }

    }

}
