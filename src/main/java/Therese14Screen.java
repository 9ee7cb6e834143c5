/*
 * Draws an escape-time fractal on a phone canvas, refining it from coarse to fine, and lets the
 * user steer a zoom rectangle with keys. A worker thread started by the constructor does the
 * computing. It rebuilds a FractalDepth whenever newFD is set and evaluates unset points with
 * FPCTherese. When no point is left unset, it lowers grainPowerWork and marks the next finer
 * lattice of points unset through FPFUnsetByMask. paint reads the shared depth grid, fills one
 * square per grain and overlays the zoom rectangle. Key and command handlers run on the UI thread
 * and reach the worker only through fields such as newFD, globalLL/globalUR, newK and the grain
 * settings.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class Therese14Screen extends Canvas implements Runnable, CommandListener
{
  /**
   * Global corners of the shown region; the UI thread replaces them on zoom, and the worker reads
   * them when it rebuilds fractalDepth.
   */
  private FloatSimple[] globalLL;
  private FloatSimple[] globalUR;
  /**
   * Fixed-point parameter: basePower = 31 - M, and the details alert reports it as 1 << M.
   */
  private int M;
  private int basePower;
  /**
   * Iteration limit ("height"): FPCTherese stops counting past it, and paint draws any depth whose
   * magnitude reaches it in black.
   */
  private int K;
  private int C;
  /**
   * Height requested by the height command; the worker compares it with K on each pass and applies
   * it there.
   */
  private int newK;
  /**
   * xLong and xShort are the axis indexes (0 = x, 1 = y) of the longer and shorter screen side;
   * zoom widths are measured along xLong.
   */
  private int xLong;
  private int xShort;
  private int[] size = new int[FC.xCount];
  private FractalDepth fractalDepth = null;
  /**
   * Set by the UI thread to ask the worker to build a new FractalDepth from globalLL/globalUR;
   * starts true so the first pass builds one.
   */
  private boolean newFD = true;
  /**
   * Pixel most recently passed to FPCTherese.depth; the worker repaints a grain-sized square at
   * this corner.
   */
  private int[] last;
  private Random rnd = null;
  private Thread thr = null;
  /**
   * C random 24-bit colours, indexed by |depth| % C.
   */
  private int[] colorTab = null;
  private final Display display;
  private boolean zoomVisible;
  private final long zoomMaxAgeMillis = 5 * 1000;
  private long zoomLatest;
  /**
   * Zoom rectangle corner and extent in pixels; doZoom replaces both arrays rather than editing
   * them, so references to the old arrays keep the old outline for repainting.
   */
  private int[] zoomUL = new int[FC.xCount];
  private int[] zoomSize = new int[FC.xCount];
  /**
   * Bit count of the largest pixel coordinate, so 1 << grainPowerMaximum covers the whole screen.
   */
  private int grainPowerMaximum;
  /**
   * Current computation grain: the worker fills points on the 2^grainPowerWork lattice before it
   * moves one step finer.
   */
  private int grainPowerWork;
  /**
   * Grain chosen by hand with GAME_D; paint uses it only while autoGrainShow is false.
   */
  private int grainPowerShow;
  private boolean autoGrainShow;
  /**
   * Time of the last key press; autoGrainOld returns to automatic grain 10 s after it.
   */
  private long manualGrainLatest;
  private final long manualGrainMaxAgeMillis = 10 * 1000;
  private final Command helpCommand;
  private final Command colorCommand;
  private final Command detailCommand;
  private final Command height100Command;
  /**
   * Consecutive repeat events of a held key; keyAction moves the rectangle by 1 + repCount pixels,
   * so a held key speeds up.
   */
  private int repCount = 0;
  Therese14Screen(final Display displayIn,
                  final FloatSimple[] globalLLIn,
                  final FloatSimple[] globalURIn,
                  final int Min,
                  final int Kin,
                  final int Cin)
  {
    super();
    System.out.println("Start Therese14Screen");
    display = displayIn;
    globalLL = globalLLIn;
    globalUR = globalURIn;
    M = Min;
    K = Kin;
    C = Cin;
    rnd = new Random();
    size[0] = getWidth();
    size[1] = getHeight();
    // Coordinates are scaled by 2^(31 - M) into ints, leaving M bits for the integer part of each
    // value.
    basePower = 31 - M;
    colorTabInit();
    // Ties go to index 1, so a square screen treats height as the long side.
    xLong = (size[0] > size[1]) ? 0 : 1;
    xShort = (size[0] > size[1]) ? 1 : 0;
    zoomHide();
    zoomInit();
    /* Compute required grains */
    grainPowerMaximum = 0;
    // Counts the bits of the OR of both maximum coordinates. For 240x320: 239 | 319 = 511, nine
    // bits, so grainPowerMaximum = 9.
    for (int sizeMax = (size[0] - 1) | (size[1] - 1);
         sizeMax != 0;
         sizeMax >>= 1)
    {
      grainPowerMaximum++;
    }
    System.out.println("Therese14Screen: grainPowerMaximum = " + grainPowerMaximum);
    autoGrainShow = true;
    /* Define commands */
    helpCommand = new Command("Red mig", Command.SCREEN, 1);
    addCommand(helpCommand);
    colorCommand = new Command("Farver", Command.SCREEN, 3);
    addCommand(colorCommand);
    detailCommand = new Command("Detaljer", Command.SCREEN, 2);
    addCommand(detailCommand);
    height100Command = new Command("Højde+100", Command.SCREEN, 2);
    addCommand(height100Command);
    setCommandListener(this);
    /* Start work */
    thr = new Thread(this);
    thr.start();
    System.out.println("End Therese14Screen");
  }
  @Override
  public void run()
  {
    {
      final FractalPointComputer fpc = new FPCTherese();
      System.out.println("Start Therese14Screen.run(): (w,h) = (" + size[0] + "," + size[1] + ")");
      // Never exits; every pass checks for a rebuild, then a height change, then does one unit of
      // work, and finally handles the timeouts.
      while (true) {
        if (newFD) {
          newFD = false;
          autoGrainShow = true;
          // One above the maximum, so the first grain step in the else branch brings it down to
          // grainPowerMaximum.
          grainPowerWork = grainPowerMaximum + 1;
          fractalDepth = new FractalDepth(size, globalLL, globalUR, null);
          fractalDepth.prepareIndexes();
          repaint(0, 0, fractalDepth.sizeImage[0], fractalDepth.sizeImage[1]);
          newK = K;
        }
        // Runs once after each height command. The filter clears depths that reached the old
        // limit, because those points stopped at the old K and must be computed again under the
        // new one.
        if (newK != K) {
          // Built with K before K is reassigned below, so it clears depths capped by the old
          // limit.
          final FractalPointFilter larger = new FPFUnsetLarge(fractalDepth,K);
          System.out.println("Therese14-run(): Change height to " + newK);
          System.out.println("Therese14-run(): Before filter unsetCount " + fractalDepth.unsetCount);
          fractalDepth.makeUnsetFilter(larger);
          System.out.println("Therese14-run(): After filter unsetCount " + fractalDepth.unsetCount);
          K = newK;
          grainPowerWork = grainPowerMaximum + 1;
          fractalDepth.setAllSet();
          repaint(0, 0, fractalDepth.sizeImage[0], fractalDepth.sizeImage[1]);
          serviceRepaints();
        }
        // Computes one point per pass so that key, command and timeout handling stay responsive
        // between points.
        if (fractalDepth.unsetCount > 0) {
          fractalDepth.setRandomPoint(fpc);
          repaint(last[0], last[1], 1 << grainPowerWork, 1 << grainPowerWork);
          serviceRepaints();
        } else if (grainPowerWork > 0) {
          /* Complete this grain and go to next grain */
          if (grainPowerWork == grainPowerShow) grainPowerShow--;
          // The preceding check lowers a manual grain that equals the work grain along with it, so
          // the shown grain never becomes coarser than the work grain.
          grainPowerWork--;
          final int grainSize = 1 << grainPowerWork;
          // Selects points with depth zero or negative whose x and y are both multiples of
          // grainSize; with grainSize 4, (4,8) qualifies and (5,8) does not.
          final FractalPointFilter grain = new FPFUnsetByMask(fractalDepth, grainSize - 1, 0);
          System.out.println("Therese14-run(): Lower work grain to " + grainPowerWork);
          System.out.println("Therese14-run(): Before filter unsetCount " + fractalDepth.unsetCount);
          fractalDepth.makeUnsetFilter(grain);
          System.out.println("Therese14-run(): After filter unsetCount " + fractalDepth.unsetCount);
          repaint(0, 0, fractalDepth.sizeImage[0], fractalDepth.sizeImage[1]);
          serviceRepaints();
        }
        zoomHideOld();
        autoGrainOld();
        // Gives the UI thread a chance to run between busy passes.
        Thread.yield();
      }
    }
  }
  private void colorTabInit()
  {
    colorTab = new int[C];
    for (int colorI = 0; colorI < C; colorI++) {
      // The mask keeps only the low 24 bits, which the code uses as an RGB colour.
      colorTab[colorI] = rnd.nextInt() & 0xFFFFFF;
    }
  }
  /**
   * Converts inclusive corners to repaint's width and height; l = 3, r = 5 gives width 3.
   */
  private void repaint_UL_LR(final int l, final int u, final int r, final int d)
  {
    repaint(l, u, r - l + 1, d - u + 1);
  }
  /**
   * Centres a rectangle of half the screen; for width 240, UL is 60 and size 119, and drawRect
   * then covers 120 pixels.
   */
  private void zoomInit()
  {
    for (int x = 0; x < FC.xCount; x++) {
      zoomUL[x] = size[x] / 4;
      zoomSize[x] = size[x] / 2 - 1;
    }
  }
  private void zoomShow()
  {
    zoomVisible = true;
  }
  private void zoomHide()
  {
    zoomVisible = false;
  }
  private void zoomActivity()
  {
    zoomLatest = System.currentTimeMillis();
  }
  /**
   * Repaints four thin strips, one per side. Each strip spans the old and new positions of that
   * edge, so the old outline is erased and the new one drawn without repainting the whole screen.
   */
  private void zoomRepaint(final int[] old_zoomUL, final int[] old_zoomSize)
  {
    /* Paint upper line */
    repaint_UL_LR(Math.min(zoomUL[0],              old_zoomUL[0]),
                  Math.min(zoomUL[1],              old_zoomUL[1]),
                  Math.max(zoomUL[0] + zoomSize[0], old_zoomUL[0] + old_zoomSize[0]),
                  Math.max(zoomUL[1],              old_zoomUL[1]));
    serviceRepaints();
    /* Paint left line */
    repaint_UL_LR(Math.min(zoomUL[0],              old_zoomUL[0]),
                  Math.min(zoomUL[1],              old_zoomUL[1]),
                  Math.max(zoomUL[0],              old_zoomUL[0]),
                  Math.max(zoomUL[1] + zoomSize[1], old_zoomUL[1] + old_zoomSize[1]));
    serviceRepaints();
    /* Paint right line */
    repaint_UL_LR(Math.min(zoomUL[0] + zoomSize[0], old_zoomUL[0] + old_zoomSize[0]),
                  Math.min(zoomUL[1],              old_zoomUL[1]),
                  Math.max(zoomUL[0] + zoomSize[0], old_zoomUL[0] + old_zoomSize[0]),
                  Math.max(zoomUL[1] + zoomSize[1], old_zoomUL[1] + old_zoomSize[1]));
    serviceRepaints();
    /* Paint lower line */
    repaint_UL_LR(Math.min(zoomUL[0],              old_zoomUL[0]),
                  Math.min(zoomUL[1] + zoomSize[1], old_zoomUL[1] + old_zoomSize[1]),
                  Math.max(zoomUL[0] + zoomSize[0], old_zoomUL[0] + old_zoomSize[0]),
                  Math.max(zoomUL[1] + zoomSize[1], old_zoomUL[1] + old_zoomSize[1]));
    serviceRepaints();
  }
  private void zoomRepaint()
  {
    zoomRepaint(zoomUL, zoomSize);
  }
  /**
   * Called from the worker loop; hides the rectangle 5 s after the last zoom key.
   */
  private void zoomHideOld()
  {
    if (zoomVisible) {
      final long msec = System.currentTimeMillis();
      if (msec > zoomLatest + zoomMaxAgeMillis) {
        zoomHide();
        zoomRepaint();
      }
    }
  }
  /**
   * x and y are the new corner along the long and short axes, and w is the width along the long
   * axis. h is derived from w so that the rectangle keeps the screen's aspect ratio.
   */
  private void doZoom(final int x, final int y, final int w)
  {
    zoomActivity();
    // Rounded to the nearest pixel; on 240x320 (xLong = 1), w = 159 gives h = (159*240 + 160)/320
    // = 119.
    final int h = (w * fractalDepth.sizeImage[xShort] + (fractalDepth.sizeImage[xLong] / 2)) / fractalDepth.sizeImage[xLong];
    final int[] old_zoomUL = zoomUL;
    final int[] old_zoomSize = zoomSize;
    final int[] new_zoomUL = new int[FC.xCount];
    final int[] new_zoomSize = new int[FC.xCount];
    new_zoomUL[xLong] = x; new_zoomUL[xShort] = y;
    new_zoomSize[xLong] = w; new_zoomSize[xShort] = h;
    // A move or resize that would push the rectangle past an edge is rejected, and the rectangle
    // stays where it was.
    boolean out = false;
    for (int sizeindex = 0; sizeindex < FC.xCount; sizeindex++) {
      if (new_zoomUL[sizeindex] < 0) out = true;
      if (new_zoomSize[sizeindex] < 0) out = true;
      if (new_zoomUL[sizeindex] + new_zoomSize[sizeindex]>= fractalDepth.sizeImage[sizeindex]) out = true;
    }
    // While the rectangle is hidden, any zoom key just shows it unchanged, even when the requested
    // move is out of bounds.
    if (!out || !zoomVisible) {
      if (zoomVisible) {
        zoomUL = new_zoomUL;
        zoomSize = new_zoomSize;
      }
      zoomShow();
      zoomRepaint(old_zoomUL, old_zoomSize);
    }
  }
  private void manualGrainActivity()
  {
    manualGrainLatest = System.currentTimeMillis();
  }
  private void autoGrainOld()
  {
    // Only in manual grain mode: returns to automatic grain 10 s after the last key press.
    if (!autoGrainShow) {
      final long msec = System.currentTimeMillis();
      if (msec > manualGrainLatest + manualGrainMaxAgeMillis) {
     	  autoGrainShow = true;
        repaint();
      }
    }
  }
  private void keyAction(final int keyCode, final boolean repeated)
  {
    final int[] sizeImage = fractalDepth.sizeImage;
    if (repeated) {
      repCount++;
    } else {
      repCount = 0;
    }
    // The first press moves 1 pixel and each repeat one more: 1, 2, 3, and so on.
    final int delta = 1 + repCount;
    int gameAction;
    // getGameAction throws for codes it does not recognise; -1 then matches none of the branches
    // below.
    try {
      gameAction = getGameAction(keyCode);
      System.out.println("keyAction: Got keyCode <" + keyCode + "> game action <" + gameAction + ">");
    } catch (IllegalArgumentException e) {
      System.out.println("keyAction: Got keyCode <" + keyCode + "> game exception <" + e + ">");
      gameAction = -1;
    }
    if (gameAction == Canvas.DOWN) {
      doZoom(zoomUL[xLong] + delta * FC.xDOWN[xLong], zoomUL[xShort] + delta * FC.xDOWN[xShort], zoomSize[xLong]);
    } else if (gameAction == Canvas.UP) {
      doZoom(zoomUL[xLong] - delta * FC.xDOWN[xLong], zoomUL[xShort] - delta * FC.xDOWN[xShort], zoomSize[xLong]);
    } else if (gameAction == Canvas.RIGHT) {
      doZoom(zoomUL[xLong] + delta * FC.xRIGHT[xLong], zoomUL[xShort] + delta * FC.xRIGHT[xShort], zoomSize[xLong]);
    } else if (gameAction == Canvas.LEFT) {
      doZoom(zoomUL[xLong] - delta * FC.xRIGHT[xLong], zoomUL[xShort] - delta * FC.xRIGHT[xShort], zoomSize[xLong]);
    } else if (gameAction == Canvas.GAME_A) {
      // GAME_A shrinks the rectangle by delta on each side of the long axis. The short-axis corner
      // moves by delta scaled by short/long, rounded, so the centre stays roughly in place.
      doZoom(zoomUL[xLong] + delta, (zoomUL[xShort] * sizeImage[xLong] + delta * sizeImage[xShort] + sizeImage[xLong] / 2) / sizeImage[xLong], zoomSize[xLong] - 2 * delta);
    } else if (gameAction == Canvas.GAME_B) {
      doZoom(zoomUL[xLong] - delta, (zoomUL[xShort] * sizeImage[xLong] - delta * sizeImage[xShort] + sizeImage[xLong] / 2) / sizeImage[xLong], zoomSize[xLong] + 2 * delta);
    } else if (gameAction == Canvas.FIRE) {
      zoomActivity();
      if (!zoomVisible) {
        zoomShow();
        zoomRepaint();
      } else {
        final int[] newImageLL = new int[FC.xCount];
        final int[] newImageUR = new int[FC.xCount];
        // Pixel y grows downward, so the lower-left corner takes the bottom edge. The +1 makes the
        // far edges exclusive, because drawRect's size counts one pixel fewer than it covers.
        newImageLL[0] = zoomUL[0];
        newImageLL[1] = zoomUL[1] + zoomSize[1] + 1;
        newImageUR[0] = zoomUL[0] + zoomSize[0] + 1;
        newImageUR[1] = zoomUL[1];
        globalLL = fractalDepth.toGlobal(newImageLL);
        globalUR = fractalDepth.toGlobal(newImageUR);
        // The worker sees this flag on its next pass and builds the new FractalDepth there.
        newFD = true;
        zoomHide();
      }
    } else if (gameAction == Canvas.GAME_C) {
      // Takes a region twice as wide and high with the same centre: for width 240, x runs from
      // -120 to 360.
      final int[] newImageLL = new int[FC.xCount];
      final int[] newImageUR = new int[FC.xCount];
      newImageLL[0] = -sizeImage[0] / 2;
      newImageLL[1] = 3 * sizeImage[1] / 2;
      newImageUR[0] = 3 * sizeImage[0] / 2;
      newImageUR[1] = -sizeImage[1] / 2;
      globalLL = fractalDepth.toGlobal(newImageLL);
      globalUR = fractalDepth.toGlobal(newImageUR);
      newFD = true;
      zoomHide();
    } else if (gameAction == Canvas.GAME_D) {
      // Entering manual mode starts from the grain currently being worked on.
      if (autoGrainShow) grainPowerShow = grainPowerWork;
      // In automatic mode with points still unset, the first press freezes the view at the work
      // grain; otherwise it steps one grain finer.
      if (!autoGrainShow || fractalDepth.unsetCount == 0) {
        // Below grain 0 the choice wraps back to the coarsest grain.
        if (--grainPowerShow < 0) grainPowerShow = grainPowerMaximum;
      }
      autoGrainShow = false;
      System.out.println("Therese14Screen: autoGrainShow = " + autoGrainShow +
                         " grainPowerShow = " + grainPowerShow);
      repaint(0, 0, sizeImage[0], sizeImage[1]);
      serviceRepaints();
    }
  }
  @Override
  protected void keyPressed(final int keyCode)
  {
    keyAction(keyCode, false);
    manualGrainActivity();
  }
  @Override
  protected void keyRepeated(final int keyCode)
  {
    keyAction(keyCode, true);
    manualGrainActivity();
  }
  /**
   * Only records the request; the worker thread applies it.
   */
  private void heightIncrease(final int delta)
  {
    newK = K + delta;
  }
  /**
   * Scans key codes first..last and joins, with sep, the names of those that map to gameAction. A
   * code without a name appears as "<code>", codes getGameAction rejects are skipped, and the
   * result is empty if nothing matches.
   */
  private String keysForGameAction(final int gameAction, final int first, final int last, final String sep)
  {
    String keystrings = "";
    String localSep = "";
    for (int i = first; i <= last; i++) {
      String keyname;
      try {
        keyname = getKeyName(i);
      } catch (IllegalArgumentException e) {
        keyname = "<" + i + ">";
      }
      try {
        if (getGameAction(i) == gameAction) {
          keystrings += localSep + keyname;
          localSep = sep;
        }
      } catch (IllegalArgumentException ignore) {
      }
    }
    return keystrings;
  }
  @Override
  public void commandAction(final Command commandChosen, final Displayable da)
  {
    if (commandChosen == helpCommand) {
      System.out.println("commandAction: Help command received");
      final Alert alert = new Alert("Krans", "Du bad om den, her er den:\n"
                                    + " Zoom rektangel:"
                                    + " Op ("+ keysForGameAction(Canvas.UP,    -100, 256, ", ") + ")"
                                    + ", ned ("+ keysForGameAction(Canvas.DOWN,  -100, 256, ", ") + ")"
                                    + ", højre ("+ keysForGameAction(Canvas.RIGHT, -100, 256, ", ") + ")"
                                    + ", venstre ("+ keysForGameAction(Canvas.LEFT,  -100, 256, ", ") + ")"
                                    + ", mindre ("+ keysForGameAction(Canvas.GAME_A, -100, 256, ", ") + ")"
                                    + ", større ("+ keysForGameAction(Canvas.GAME_B, -100, 256, ", ") + ").\n"
                                    + " Zoom ind til rektangel: " + keysForGameAction(Canvas.FIRE, -100, 256, ", ") + ".\n"
                                    + " Zoom ud til dobbelt: " + keysForGameAction(Canvas.GAME_C, -100, 256, ", ") + ".\n"
                                    + " Grå: " + keysForGameAction(Canvas.GAME_D, -100, 256, ", ") + ".\n",
                                    null/*image*/, AlertType.INFO);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert, this);
    } else if (commandChosen == colorCommand) {
      System.out.println("commandAction: Color command received");
      final Alert alert = new Alert(null, "Farveskift", null, null);
      display.setCurrent(alert, this);
      // New random palette; the depths are kept, so only a repaint is needed.
      colorTabInit();
      repaint();
    } else if (commandChosen == detailCommand) {
      final Runtime runtime = Runtime.getRuntime();
      System.out.println("commandAction: Detail command received");
      final Alert alert = new Alert("Detaljer",
                                    "Skærm=" + size[0] + "x" + size[1] +
                                    " ErIFarver=" + (display.isColor() ? "JaDetSerSådanUd" : "KunGråToner" ) +
                                    " Antal" + (display.isColor() ? "Farver" : "GråToner" ) + "=" + display.numColors() +
                                    " Ledigt/Samlet Lager=" + runtime.freeMemory() +
                                    "/" + runtime.totalMemory() +
                                    " M=" + (1 << M) +
                                    " Højde=" + K +
                                    " Farver=" + C +
                                    " Finhed=" + grainPowerWork +
                                    " Udsnit=" + (fractalDepth != null ? "(" + fractalDepth.globalLL[0].toString() + "," + fractalDepth.globalLL[1].toString() + ")" +
                                    "->" + "(" + fractalDepth.globalUR[0].toString() + "," + fractalDepth.globalUR[1].toString() + ")" :
                                    "intet"),
                                    null/*image*/, AlertType.INFO);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert, this);
    } else if (commandChosen == height100Command) {
      heightIncrease(100);
    } else {
      System.out.println("commandAction: Unknown command received");
    }
  }
  /**
   * Called when Alert is so finished that control is returned to the Canvas.
   */
  @Override
  protected void showNotify()
  {
    System.out.println("showNotify: Called");
  }
  /**
   * Called when the Canvas is hidden, for example in favour of an Alert.
   */
  @Override
  protected void hideNotify()
  {
    System.out.println("hideNotify: Called");
  }
  /**
   * Its condition has a side effect and never selects a point: it zeroes stored depths whose
   * magnitude is at least oldK.
   */
  private class FPFUnsetLarge extends FractalPointFilter
  {
    private FractalDepth fd;
    private int oldK;
    FPFUnsetLarge(final FractalDepth fdb, final int oldKb)
    {
      fd = fdb; oldK = oldKb;
    }
    @Override public boolean condition(final short x, final short y)
    {
      if (Math.abs(fd.depth[x][y]) >= oldK) fd.depth[x][y] = 0;
      return false;
    }
  }
  private class FPFUnsetByMask extends FractalPointFilter
  {
    private FractalDepth fd;
    private int mask;
    private int value;
    FPFUnsetByMask(final FractalDepth fdb, final int maskb, final int valueb)
    {
      fd = fdb; mask = maskb; value = valueb;
    }
    /**
     * With value 0, a point is selected when its depth is zero or negative and both coordinates
     * are multiples of mask + 1.
     */
    @Override public boolean condition(final short x, final short y)
    {
      return ((fd.depth[x][y] <= 0) &&
              ((x | y) & mask) == value);
    }
  }
  /**
   * True for points off the 2^grainPower lattice, that is, when either coordinate has one of the
   * low grainPower bits set.
   */
  private class FPFGrain extends FractalPointFilter
  {
    private int grainPower;
    FPFGrain(final int grainPowerb) {grainPower = grainPowerb;}
    @Override public boolean condition(final short x, final short y)
    {
      return (((x | y) & ((1 << grainPower) - 1)) != 0);
    }
  }
  /**
   * Draws the clip area as squares of the shown grain size, with each square coloured by the depth
   * at its aligned corner.
   */
  public void paint(final Graphics g)
  {
    final int xs = g.getClipX();
    final int ys = g.getClipY();
    // The mode is copied once, so a change by the UI thread in mid-paint cannot mix the two modes
    // within one frame.
    final int grainSize = 1 << (autoGrainShow ? grainPowerWork : grainPowerShow);
    final boolean autoGrainShowDisplay = autoGrainShow;
    if (g.getClipWidth() > (1 << grainPowerWork) ||
        g.getClipHeight() > (1 << grainPowerWork)) {
      System.out.println("Start Therese14Screen.paint(" + g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight() + ")");
    }
    // Clearing the low bits aligns coordinates to the grain: for grain 8, 13 becomes 8.
    final int filter = ~(grainSize - 1);
    for (int xt = xs & filter; xt < (xs + g.getClipWidth()); xt += grainSize) {
      for (int yt = ys & filter; yt < (ys + g.getClipHeight()); yt += grainSize) {
        short colorI = 0;
        if (fractalDepth != null) {
          int xts = (xt) & filter;
          int yts = (yt) & filter;
          colorI = fractalDepth.depth[xts][yts];
          if (autoGrainShowDisplay) {
            /* Fall back to the nearest coarser grain that has a value */
            int grainTest = grainSize;
            // Clears one more low bit per step to reach a coarser sample. From (12,4) at grain 4
            // it reads (8,0), then (0,0), and it stops once both coordinates are 0.
            while ((colorI == 0) && (xts > 0 || yts > 0)) {
              xts &= ~grainTest;
              yts &= ~grainTest;
              grainTest = grainTest << 1;
              colorI = fractalDepth.depth[xts][yts];
            }
          }
        }
        // Depth 0 (not yet computed) is drawn mid-grey.
        if (colorI == 0) {
          g.setColor(0x7F7F7F);
        } else {
          // Points that reached the iteration limit are drawn black.
          if (Math.abs(colorI) >= K) {
            g.setColor(0x000000);
          } else {
            final int cc = colorTab[Math.abs(colorI) % C];
            // Negative depths get the same palette colour at half brightness; the mask stops bits
            // from spilling between channels.
            g.setColor((colorI < 0) ? ((cc >> 1) & 0x7F7F7F) : cc);
          }
        }
        g.fillRect(xt, yt, grainSize, grainSize);
      }
    }
    if (zoomVisible) {
      g.setColor(0xFFFFFF);
      g.drawRect(zoomUL[0], zoomUL[1], zoomSize[0], zoomSize[1]);
    }
  }
  /**
   * Computes the iteration count of z = z² + c in fixed point with 2^basePower as one. The count
   * goes up to K + 1.
   */
  private class FPCTherese extends FractalPointComputer
  {
    @Override public short depth(final int[] xs)
    {
      final FloatSimple[] global = fractalDepth.toGlobal(xs);
      // Scales the global coordinate to the fixed-point int; for M = 2 the scale is 2^29.
      final int cre = FloatSimple.mult(global[0], new FloatSimple(1 << basePower)).intValue();
      final int cim = FloatSimple.mult(global[1], new FloatSimple(1 << basePower)).intValue();
      int re = 0;
      int im = 0;
      int countI = 0;
      // Records the pixel so that run can repaint it.
      last = xs;
      while (true) {
        // rr and ii are re² and im², and ri is 2·re·im (shifted one bit less). They are computed
        // in long so the products cannot overflow.
        final long rr  = ((long) re * (long) re) >> basePower;
        final long ri  = ((long) re * (long) im) >> (basePower - 1);
        final long ii  = ((long) im * (long) im) >> basePower;
        /* Check limits */
        if (((rr + ii) > Integer.MAX_VALUE) ||
            (countI > K)) {
          // Escapes when |z|² exceeds Integer.MAX_VALUE in fixed point, about 2^M: for M = 2 that
          // is |z|² > 4.
          return (short) countI;
        }
        /* Iterate */
        im = (int) (ri + cim);
        // Both updates use the old re and im through rr, ri and ii, which is why im can be
        // assigned first.
        re = (int) (rr - ii + cre);
        countI++;
      }
    }
  }
}
