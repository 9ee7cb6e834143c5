import org.junit.BeforeClass;

/** J12: J3 to J11 on Therese14Screen, which Therese14MIDlet opens. */
public class Therese14ScreenTest extends ScreenJobs {
  @BeforeClass
  public static void startTheMIDlet() throws Exception {
    start("Therese14MIDlet");
    screenShown();
  }
}
