import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;

/** J3 to J11 on Therese13Screen, opened by Continue on Therese13MIDlet's form. */
public class Therese13ScreenTest extends ScreenJobs {
  @BeforeClass
  public static void continueFromTheForm() throws Exception {
    start("Therese13MIDlet");
    shown(Form.class);
    command("Continue");
    screenShown();
  }
}
