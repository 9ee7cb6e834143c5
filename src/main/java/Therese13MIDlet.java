/*
 * Shows a greeting form with Exit and Continue commands and, on Continue, replaces it with a
 * Therese13Screen built from two corner arrays of FloatSimple values and three integers. The
 * MIDlet itself acts as the command listener, so every command from the form comes back through
 * commandAction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Therese13MIDlet extends MIDlet
	implements CommandListener
{
    
    public Therese13MIDlet() {
    }
    
    public void startApp() {
        Display display = Display.getDisplay(this);
	Form form = new Form("Lina13Form");
	form.append("2006-Dec-03 15.44");
	form.append("Kære Lina,");
	form.append("Her er Mandelbrot.");
	form.append("Kærligst Far");
	form.append("Anton ved det ikke.");
	form.append("Bruno pjatter.");
        Command cmdContinue = new Command("Continue",Command.SCREEN,0);
	form.addCommand(new Command("Exit",Command.EXIT,0));
	form.addCommand(cmdContinue);
	form.setCommandListener(this);
        display.setCurrent(form);
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable s) {
        // Commands are told apart by type, not by object, so any SCREEN command opens the screen;
        // Continue is the only one added here.
        if (c.getCommandType() == Command.EXIT) {
        	notifyDestroyed();
        } else
	if (c.getCommandType() == Command.SCREEN) {
	        // Draw only ordinary iter screen.
	        FloatSimple twenty = new FloatSimple(20L);
	        // The divisions by twenty give the column and row pairs (-2.3, -1) and (0.7, 1).
	        Therese13Screen iterScreen = new Therese13Screen(
	    	        Display.getDisplay(this)
	    	        ,new FloatSimple[] { FloatSimple.div(new FloatSimple(-46L),twenty), FloatSimple.div(new FloatSimple(-20),twenty) }
	    	        ,new FloatSimple[] { FloatSimple.div(new FloatSimple( 14L),twenty), FloatSimple.div(new FloatSimple( 20),twenty) }
	    	        ,6,256,16
	        );
	        Display.getDisplay(this).setCurrent(iterScreen);
	}
    }
}
