/*
 * Tests how the depth grid maps pixels to the plane and back, widens the view to the image's
 * proportions, carries old depths into a new view, and hands out unset pixels one at a time until
 * none are left. Corners are built with six decimals and read back as doubles for tolerant
 * comparison.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FractalDepthTest {
  static double value(FloatSimple f) {
    return f.fraction * Math.pow(10, f.exponent);
  }

  static FloatSimple[] point(double x, double y) {
    // Rounding to micro-units makes the corners exact, so -2.3 becomes -2300000*10^-6.
    return new FloatSimple[] {new FloatSimple(Math.round(x * 1e6), -6), new FloatSimple(Math.round(y * 1e6), -6)};
  }

  static void assertCorners(FractalDepth fd, double... expected) {
    double[] actual = {value(fd.globalLL[0]), value(fd.globalLL[1]), value(fd.globalUR[0]), value(fd.globalUR[1])};
    for (int i = 0; i < 4; i++) assertEquals("corner " + i, expected[i], actual[i], 1e-7);
  }

  static FractalDepth depth(int cols, int rows) {
    return new FractalDepth(new int[] {cols, rows}, point(-2.3, -1), point(0.7, 1), null);
  }

  @Test
  public void viewWidensToTheImageProportions() {
    // A 100x100 image needs a square view, so the 3-wide view keeps its width and its height grows
    // from 2 to 3 about y = 0; at 400x100 the width grows from 3 to 8 about x = -0.8.
    assertCorners(depth(100, 100), -2.3, -1.5, 0.7, 1.5);
    assertCorners(depth(400, 100), -4.8, -1, 3.2, 1);
  }

  @Test
  public void rowsCountDownFromTheTop() {
    FractalDepth fd = depth(100, 100);
    FloatSimple[] top = fd.toGlobal(new int[] {0, 0});
    assertEquals(-2.3, value(top[0]), 1e-7);
    // Three units over 100 rows make 0.03 per row, so row 0 starts at 1.5 - 0.03 = 1.47 and row 99
    // at the bottom edge, -1.5.
    assertEquals(1.47, value(top[1]), 1e-7);
    assertEquals(-1.5, value(fd.toGlobal(new int[] {0, 99})[1]), 1e-7);
    int[] pixel = {37, 12};
    int[] back = fd.toImage(fd.toGlobal(pixel));
    assertEquals(pixel[0], back[0]);
    assertEquals(pixel[1], back[1]);
  }

  @Test
  public void depthsCopiedOffTheOldPixelsAreApproximate() {
    FractalDepth old = depth(10, 10);
    for (short[] col : old.depth) java.util.Arrays.fill(col, (short) -5);
    java.util.Arrays.fill(old.depth[5], (short) 7);
    // The new view is shifted by 0.01, less than a 0.3 pixel, and afterwards the grid holds only
    // -5 and -7: the old 7 comes back negated, -5 is unchanged, and no pixel is left at 0.
    FractalDepth fd = new FractalDepth(new int[] {10, 10}, point(-2.29, -1), point(0.71, 1), old);
    Set<Short> seen = new HashSet<Short>();
    for (short[] col : fd.depth) for (short d : col) seen.add(d);
    Set<Short> expected = new HashSet<Short>();
    for (short d : new short[] {-5, -7}) expected.add(d);
    assertEquals(expected, seen);
  }

  /** Computes every unset pixel, as the screens' worker does, and returns those it was asked for. */
  static Set<String> computeAll(FractalDepth fd) {
    final Set<String> asked = new HashSet<String>();
    // The count is read once before the loop, because unsetCount must reach 0 after exactly that
    // many calls; a pixel asked for twice fails the test.
    int n = fd.unsetCount;
    for (int i = 0; i < n; i++) {
      fd.setRandomPoint(new FractalPointComputer() {
        short depth(int[] index) {
          if (!asked.add(index[0] + "," + index[1])) fail("computed twice: " + index[0] + "," + index[1]);
          return 1;
        }
      });
    }
    assertEquals(0, fd.unsetCount);
    try {
      fd.setRandomPoint(null);
      fail("no unset pixel left");
    } catch (RuntimeException expected) {
    }
    return asked;
  }

  static FractalPointFilter where(final int col, final int row) {
    return new FractalPointFilter() {
      boolean condition(short c, short r) {
        // A row of -1 matches no pixel, so where(c, -1) selects a single column.
        return c == col || r == row;
      }
    };
  }

  @Test
  public void unsetFilterAndRandomPointsCoverEachPixelOnce() {
    FractalDepth fd = depth(4, 3);
    fd.prepareIndexes();
    assertEquals(0, fd.unsetCount);
    fd.makeUnsetFilter(where(2, -1));
    fd.makeUnsetFilter(where(2, 0)); // column 2 is unset already
    // Column 2 gives three pixels, and row 0 adds four, of which (2,0) is already unset, so the
    // count is 3 + 3 = 6.
    assertEquals(6, fd.unsetCount);
    Set<String> expected = new HashSet<String>();
    for (String p : "2,0 2,1 2,2 0,0 1,0 3,0".split(" ")) expected.add(p);
    assertEquals(expected, computeAll(fd));
    fd.makeUnsetFilter(where(3, -1));
    // setAllSet drops column 3 again, and unsetting it afresh gives its three pixels back,
    // including (3,0), which was computed before.
    fd.setAllSet();
    assertEquals(0, fd.unsetCount);
    fd.makeUnsetFilter(where(3, -1));
    assertEquals(3, computeAll(fd).size());
  }
}
