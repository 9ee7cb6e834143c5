/*
 * Runs the greeting MIDlet in headless MicroEmulator and checks its form's lines and commands,
 * then checks that Exit hands control back to the host's launcher; name order makes the form check
 * run before Exit ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/** J1 and J2: Therese13MIDlet's greeting form and its Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GreetingTest {
  @BeforeClass
  public static void startTheMIDlet() throws Exception {
    ScreenJobs.start("Therese13MIDlet");
  }

  @Test
  public void j01FormShowsItsLinesAndCommands() throws Exception {
    Form form = (Form) ScreenJobs.shown(Form.class);
    assertEquals("Lina13Form", form.getTitle());
    String[] lines = new String[form.size()];
    // Every item is cast to StringItem, so any other kind of item fails the test with a
    // ClassCastException.
    for (int i = 0; i < lines.length; i++) lines[i] = ((StringItem) form.get(i)).getText();
    assertArrayEquals(new String[] {"2006-Dec-03 15.44", "K\u00E6re Lina,", "Her er Mandelbrot.",
        "K\u00E6rligst Far", "Anton ved det ikke.", "Bruno pjatter."}, lines);
    Vector<?> uis = ScreenJobs.host.getCurrentUI().getCommandsUI();
    String commands = "";
    for (Object ui : uis) {
      Command c = ((CommandUI) ui).getCommand();
      commands += c.getLabel() + ":" + c.getCommandType() + " ";
    }
    // The loop leaves a trailing space, and the order checked is the order in which the host lists
    // the commands.
    assertEquals("Exit:" + Command.EXIT + " Continue:" + Command.SCREEN + " ", commands);
  }

  @Test
  public void j02ExitEndsTheMIDlet() throws Exception {
    ScreenJobs.shown(Form.class);
    // Taken before Exit, because afterwards the current MIDlet is the launcher.
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    ScreenJobs.command("Exit");
    ScreenJobs.await("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    // An ended MIDlet has no context left in the bridge.
    assertNull(MIDletBridge.getMIDletContext(midlet));
  }
}
