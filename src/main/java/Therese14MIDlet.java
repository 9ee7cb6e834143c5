/*
 * Opens straight onto the fractal screen when the MIDlet starts and shows it on the MIDlet's
 * display; pausing and destroying do no work of their own.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Therese14MIDlet extends MIDlet
{
    
    public Therese14MIDlet() {
    }
    
    /**
     * A resumed MIDlet gets startApp again under MIDP, so each resume builds a fresh screen in
     * place of the one shown before.
     */
    public void startApp() {
        // The same view as Therese13MIDlet's Continue: (-2.3,-1) to (0.7,1), exact as divisions by 20.
        FloatSimple twenty = new FloatSimple(20L);
        Therese14Screen iterScreen = new Therese14Screen(
                Display.getDisplay(this)
                ,new FloatSimple[] { FloatSimple.div(new FloatSimple(-46L),twenty), FloatSimple.div(new FloatSimple(-20),twenty) }
                ,new FloatSimple[] { FloatSimple.div(new FloatSimple( 14L),twenty), FloatSimple.div(new FloatSimple( 20),twenty) }
                ,6,256,16
        );
        Display.getDisplay(this).setCurrent(iterScreen);
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }
}
