import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Jobs J3 to J11 on one fractal screen in headless MicroEmulator, run in name order on the one
 * screen that a subclass starts. The view the tests zoom to keeps c = -1, inside the set, in sight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class ScreenJobs {
  static final int GREY = 0x7F7F7F, BLACK = 0, WHITE = 0xFFFFFF;
  static DisplayAccess host;
  static Canvas screen;
  static int w, h;

  /** Starts the MIDlet as the host does; one start per JVM. */
  static void start(String midlet) throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midlet});
    host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
  }

  /** Waits for the host to show a Displayable of the given type. */
  static Displayable shown(Class<?> type) throws Exception {
    await("a " + type.getName() + " shown", () -> type.isInstance(host.getCurrent()));
    return host.getCurrent();
  }

  /** Presses the command with this label on what the host shows, as its soft keys do. */
  static void command(String label) {
    for (Object ui : host.getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) ui).getCommand();
      if (c.getLabel().equals(label)) {
        host.commandAction(c, host.getCurrent());
        return;
      }
    }
    fail("no command " + label);
  }

  /** Waits for the fractal screen that the subclass has opened. */
  static void screenShown() throws Exception {
    screen = (Canvas) shown(Canvas.class);
    w = screen.getWidth();
    h = screen.getHeight();
  }

  interface Check {
    boolean ok() throws Exception;
  }

  static void await(String what, Check check) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  static Object call(String method, Class<?> type, Object arg) throws Exception {
    Method m = screen.getClass().getDeclaredMethod(method, type);
    return m.invoke(screen, arg);
  }

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static void key(int gameAction, boolean repeated) throws Exception {
    call(repeated ? "keyRepeated" : "keyPressed", int.class, screen.getKeyCode(gameAction));
  }

  /** What the screen paints, as 0xRRGGBB, row by row. */
  static int[] picture() throws Exception {
    Image image = Image.createImage(w, h);
    call("paint", javax.microedition.lcdui.Graphics.class, image.getGraphics());
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
    return rgb;
  }

  /** The white box as {left, top, right, bottom}, or null while none shows. */
  static int[] box() throws Exception {
    int[] p = picture(), b = null;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (p[y * w + x] != WHITE) continue;
        if (b == null) b = new int[] {x, y, x, y};
        b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y);
        b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
      }
    }
    return b;
  }

  /** Presses a menu command of the screen, as its menu does. */
  static void menu(String label) throws Exception {
    await("the screen shown", () -> host.getCurrent() == screen);
    command(label);
  }

  /** Presses a menu command of the screen and returns the Alert that it shows. */
  static Alert alert(String label) throws Exception {
    menu(label);
    Alert alert = (Alert) shown(Alert.class);
    if (alert.getTimeout() == Alert.FOREVER) {
      host.setCurrent(screen); // the user dismisses it
    } else {
      await("the alert timed out", () -> host.getCurrent() == screen);
    }
    return alert;
  }

  /** The area of the Details alert as {llx, lly, urx, ury}. */
  static double[] area() throws Exception {
    Matcher m = Pattern.compile("Udsnit=\\((\\S+),(\\S+)\\)->\\((\\S+),(\\S+)\\)").matcher(alert("Detaljer").getString());
    assertTrue(m.find());
    double[] a = new double[4];
    for (int i = 0; i < 4; i++) {
      String[] fe = m.group(i + 1).split("\\*10\\^");
      a[i] = Long.parseLong(fe[0]) * Math.pow(10, Integer.parseInt(fe[1]));
    }
    return a;
  }

  /** The painted colour at the plane's point (x, y) in the area a. */
  static int colourAt(double[] a, double x, double y) throws Exception {
    int col = (int) ((x - a[0]) / (a[2] - a[0]) * w);
    int row = h - 1 - (int) ((y - a[1]) / (a[3] - a[1]) * h);
    return picture()[row * w + col];
  }

  /** Waits until every pixel is computed at the finest grain: none is left with depth 0. */
  static void computed() throws Exception {
    await("the image computed", () -> {
      FractalDepth fd = (FractalDepth) field(screen, "fractalDepth");
      if (fd == null || fd.unsetCount != 0 || (Integer) field(screen, "grainPowerWork") != 0) return false;
      for (short[] column : fd.depth) {
        for (short d : column) if (d == 0) return false;
      }
      return true;
    });
  }

  static void assertArea(double[] expected, double[] actual, double tolerance) {
    for (int i = 0; i < 4; i++) assertEquals("corner " + i, expected[i], actual[i], tolerance);
  }

  @Test
  public void j03DrawsTheSetOverTheWidenedView() throws Exception {
    computed();
    double[] a = area();
    // (-2.3,-1)..(0.7,1) widened to the screen's proportions about its centre.
    double rows = 1.5 * h / w, cols = (double) w / h;
    assertArea(2 * w < 3 * h ? new double[] {-2.3, -rows, 0.7, rows}
        : new double[] {-0.8 - cols, -1, -0.8 + cols, 1}, a, 1e-6);
    int[] p = picture();
    Set<Integer> colours = new HashSet<Integer>();
    for (int c : p) colours.add(c);
    assertFalse("a computed image has no grey", colours.contains(GREY));
    assertEquals("c = -1 lies in the set", BLACK, colourAt(a, -1, 0));
    assertNotEquals("the corner escapes", BLACK, p[0]);
    colours.remove(BLACK);
    assertEquals("one colour for each depth modulo 16", 16, colours.size());
  }

  @Test
  public void j04ZoomBoxShowsMovesResizesAndHides() throws Exception {
    assertNull(box());
    int x = w / 4, y = h / 4, s = w / 2 - 1;
    key(Canvas.GAME_A, false); // first key only shows the box where it was
    assertArrayEquals(new int[] {x, y, x + s, y + s}, box());
    key(Canvas.RIGHT, false);
    key(Canvas.RIGHT, true); // a repeat moves by two
    assertArrayEquals(new int[] {x + 3, y, x + 3 + s, y + s}, box());
    key(Canvas.GAME_A, false);
    assertArrayEquals(new int[] {x + 4, y + 1, x + 2 + s, y + s - 1}, box());
    key(Canvas.GAME_B, false);
    assertArrayEquals(new int[] {x + 3, y, x + 3 + s, y + s}, box());
    for (int i = 0; i < x + 10; i++) key(Canvas.LEFT, false); // stops at the edge
    assertArrayEquals(new int[] {0, y, s, y + s}, box());
    long shown = System.currentTimeMillis();
    await("the box hidden", () -> box() == null);
    assertTrue(System.currentTimeMillis() - shown > 4000);
  }

  @Test
  public void j05SelectShowsTheBoxThenZoomsIntoIt() throws Exception {
    double[] a = area();
    key(Canvas.FIRE, false);
    int[] b = box();
    assertArea(a, area(), 0);
    key(Canvas.FIRE, false);
    double dx = (a[2] - a[0]) / w, dy = (a[3] - a[1]) / h;
    double[] expected = {a[0] + b[0] * dx, a[3] - (b[3] + 1) * dy, a[0] + (b[2] + 1) * dx, a[3] - b[1] * dy};
    await("the box's area", () -> Math.abs(area()[2] - a[2]) > dx);
    assertArea(expected, area(), 2 * dx);
    assertNull(box());
  }

  @Test
  public void j06ZoomOutDoublesAboutTheCentre() throws Exception {
    double[] a = area();
    key(Canvas.GAME_C, false);
    double rx = (a[2] - a[0]) / 2, ry = (a[3] - a[1]) / 2;
    double[] expected = {a[0] - rx, a[1] - ry, a[2] + rx, a[3] + ry};
    await("the doubled area", () -> area()[2] > a[2] + rx / 2);
    assertArea(expected, area(), 4 * rx / w);
  }

  /** True when each block of 2^power pixels shows one colour. */
  static boolean blocks(int power) throws Exception {
    int[] p = picture();
    int m = ~((1 << power) - 1);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (p[y * w + x] != p[(y & m) * w + (x & m)]) return false;
      }
    }
    return true;
  }

  @Test
  public void j07ManualGrainWrapsToCoarsestThenReturnsToAutomatic() throws Exception {
    computed();
    int max = (Integer) field(screen, "grainPowerMaximum");
    assertFalse(blocks(max - 1));
    key(Canvas.GAME_D, false); // all computed: one finer than 0 wraps to the coarsest
    assertTrue(blocks(max));
    key(Canvas.GAME_D, false);
    assertTrue(blocks(max - 1));
    assertFalse(blocks(max));
    long pressed = System.currentTimeMillis();
    await("automatic grain", () -> !blocks(max - 1));
    assertTrue(System.currentTimeMillis() - pressed > 9000);
  }

  @Test
  public void j08HelpNamesTheKeys() throws Exception {
    Alert help = alert("Red mig");
    assertEquals("Krans", help.getTitle());
    String text = help.getString();
    String[] names = {"Op (", "ned (", "h\u00F8jre (", "venstre (", "mindre (", "st\u00F8rre (",
        "rektangel: ", "dobbelt: ", "Gr\u00E5: "};
    int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.RIGHT, Canvas.LEFT, Canvas.GAME_A, Canvas.GAME_B,
        Canvas.FIRE, Canvas.GAME_C, Canvas.GAME_D};
    for (int i = 0; i < names.length; i++) {
      String key = screen.getKeyName(screen.getKeyCode(actions[i]));
      assertTrue(names[i] + key + " in " + text, text.contains(names[i] + key));
    }
  }

  @Test
  public void j09ColoursChange() throws Exception {
    computed();
    int before = picture()[0];
    assertEquals("Farveskift", alert("Farver").getString());
    assertNotEquals(before, picture()[0]);
  }

  @Test
  public void j10DetailsListTheSettings() throws Exception {
    Alert details = alert("Detaljer");
    assertEquals("Detaljer", details.getTitle());
    String text = details.getString();
    assertTrue(text, text.startsWith("Sk\u00E6rm=" + w + "x" + h + " ErIFarver="));
    assertTrue(text, text.contains(" M=64 H\u00F8jde=256 Farver=16 Finhed="));
  }

  @Test
  public void j11HeightRecomputesPointsThatReachedIt() throws Exception {
    computed();
    menu("H\u00F8jde+100");
    await("the new height", () -> alert("Detaljer").getString().contains("H\u00F8jde=356"));
    // c = -1 reached 257 under the old height, a colour under the new one unless computed again.
    double[] a = area();
    await("c = -1 black again", () -> colourAt(a, -1, 0) == BLACK);
  }
}
