/*
 * Draws an escape-time image of z^2+c over a rectangle of the complex plane on a MIDP canvas, and
 * fills it in from coarse to fine on a background thread. The constructor sets up colors, the zoom
 * box and the commands, then starts run(). run() repeatedly has FractalDepth compute a random
 * unset point through FPCTherese and repaints that square; when nothing is unset it lowers the
 * working grain and applies an FPFUnsetByMask filter for the next finer grid. Key and command
 * handlers only change shared fields (zoom box, globalLL/globalUR plus newFD, newK, grain display
 * state), and the run loop acts on newFD and newK on its next pass. paint() colors each grain
 * square from the depth array and, in automatic mode, borrows the nearest coarser computed value
 * while a point is still unset.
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

class Therese13Screen extends Canvas implements Runnable, CommandListener {

    // Display that shows this screen and its alerts
    private final Display display;

    // Lower left (LL) and upper right (UR) corners of visible
    // part of complex plane
    private FloatSimple[] globalLL;
    private FloatSimple[] globalUR;

    // Computation scale
    private int MPower;

    // Computation height
    private int K;
    /**
     * Pending height, set by heightIncrease from the command thread; run() compares it with K and
     * applies it on its next pass.
     */
    private int newK;

    // Number of different colors in color code
    private int C;

    // Random colors
    private Random rnd = null;

    // Computation
    private Thread thr = null;

    // Scale and dimensions
    private int basePower;
    /**
     * Screen width and height as reported by getWidth/getHeight when the constructor runs; index 0
     * is x, index 1 is y.
     */
    private int[] size;

    // Coloring
    private int[] colorTab = null;

    // Fractal depth, if any
    private boolean newFD = true;
    private FractalDepth fractalDepth = null;

    // Computation order
    private int[] last; // Last computed point

    // Wide and high display
    private int xLong;
    /**
     * xLong indexes the longer screen axis and xShort the other one; zoom box sizes are driven
     * along xLong and derived for xShort.
     */
    private int xShort;

    // Zoom
    private final long zoomMaxAgeMillis = 5000;
    /**
     * zoomVisible controls whether paint draws the box; zoomLatest is the time of the last zoom
     * key, and zoomHideOld compares it with zoomMaxAgeMillis.
     */
    private boolean zoomVisible;
    private long zoomLatest;
    /**
     * Upper-left corner of the zoom box in pixels; doZoom replaces the whole array rather than
     * writing into it, so the old array can still be used to repaint the old position.
     */
    private int[] zoomUL = new int[FC.xCount];
    /**
     * Passed straight to drawRect, so the box outline covers zoomSize+1 pixels along each axis.
     */
    private int[] zoomSize = new int[FC.xCount];

    // Manual grain
    private int grainPowerMaximum;
    /**
     * log2 of the grid spacing the run loop is currently filling; it starts at grainPowerMaximum+1
     * and counts down to 0 (single pixels).
     */
    private int grainPowerWork;
    private final long manualGrainMaxAgeMillis = 10000;
    /**
     * True while paint follows grainPowerWork; false after a GAME_D press, until autoGrainOld
     * restores it 10 s after the last key.
     */
    private boolean autoGrainShow;
    private long manualGrainLatest;
    /**
     * log2 of the square size paint uses in manual grain mode; it follows grainPowerWork down
     * while the two are equal.
     */
    private int grainPowerShow;

    // Command handling
    private final Command helpCommand;
    private final Command colorCommand;
    private final Command detailCommand;
    private final Command height100Command;

    // Key repeat handling
    private int repCount = 0;

    /**
     * Computes the escape count for one pixel in fixed point, with basePower fraction bits, so the
     * inner loop needs only integer multiplies and shifts.
     */
    private class FPCTherese extends FractalPointComputer {

	public FPCTherese () {
	}

	// Fixed point iteration of f(z)=z^2+c
	public short depth (int[] ij) {
	    FloatSimple[] gxy = fractalDepth.toGlobal(ij);
	    // Scales the global coordinates to fixed point. With MPower=2, basePower is 29, so 1.0
	    // becomes 2^29 and values up to about ±4 fit in an int.
	    int cRi = (FloatSimple.mult(gxy[0], new FloatSimple(1 << basePower))).intValue();
	    int cIi = (FloatSimple.mult(gxy[1], new FloatSimple(1 << basePower))).intValue();
	    int k = 0;
	    int zRi = 0;  // Real part of complex number z=zRi+I*zIi
	    int zIi = 0;  // Imaginary part of complex number z=zRi+I*zIi
	    // Publishes the pixel being computed so that run() can repaint the square at this position
	    // right after setRandomPoint returns.
	    last = ij;
	    long zR2i, zI2i;
	    do {
		// Squares are taken in long and shifted back by basePower, so they stay in the same
		// fixed-point scale as z.
		zR2i = ((long) zRi * (long) zRi) >> basePower;
		zI2i = ((long) zIi * (long) zIi) >> basePower;
		// Escape happens when |z|^2 scaled by 2^basePower exceeds the int range, that is |z|^2 >
		// 2^MPower; with MPower=2 this is the usual radius-2 test. k>K stops points that never
		// escape, so the returned value is at most K+1.
		if (zR2i + zI2i > Integer.MAX_VALUE || k > K)
		    break;
		// 2*zR*zI is formed by shifting one bit less than for the squares; zIi must be updated
		// before zRi because it reads the old zRi.
		zIi = (int) ((((long) zRi * (long) zIi) >> (basePower - 1)) +
			      cIi);
		zRi = (int) (zR2i - zI2i + cRi);
		k = k + 1;
	    } while (true);
	    // The cast to short limits useful heights to 32767; paint treats any |value| >= K as
	    // inside the set.
	    return (short) k;
	}
    }

    /**
     * Keeps references to the display and the starting view, builds the color table and zoom box,
     * works out the coarsest grain, registers the commands, and starts the computation thread
     * last, once every field run() reads has been set.
     */
    Therese13Screen (Display d, FloatSimple[] gLL, FloatSimple[] gUR,
							int MP, int KK, int CC) {
	System.out.println("Start Therese13Screen");
	display = d;
	globalLL = gLL;
	globalUR = gUR;
	MPower = MP;
	K = KK;
	C = CC;
	rnd = new Random();
	size = new int[] { getWidth(), getHeight() };
	// Fraction bits for FPCTherese: a larger MPower leaves more integer range and less precision.
	basePower = 31 - MPower;
	colorTabInit();	    	    

	// Ties go to y: on a square screen xLong is 1.
	xLong  = size[0] > size[1] ? 0 : 1;
	xShort = 1 - xLong;
	zoomHide(); zoomInit();
	// grainPowerMaximum becomes the bit length of (w-1)|(h-1). For 240x320 that is 239|319 = 511,
	// which is 9 bits, so a 512-pixel square covers the whole screen.
	int gw = size[0]-1;
	int gh = size[1]-1;
	int g = gw | gh;
	grainPowerMaximum = 0;
	for (; g != 0; g >>= 1)
	    grainPowerMaximum++;
	System.out.println(
	    "Therese13Screen: grainPowerMaximum = " + grainPowerMaximum);
	autoGrainShow = true;

	helpCommand   = new Command("Red mig", Command.SCREEN, 1);
	addCommand(helpCommand);
	colorCommand  = new Command("Farver", Command.SCREEN, 3);
	addCommand(colorCommand);
	detailCommand = new Command("Detaljer", Command.SCREEN, 2);
	addCommand(detailCommand);
	height100Command = new Command("H\u00F8jde+100", Command.SCREEN, 2);
	addCommand(height100Command);
	setCommandListener(this);
	thr = new Thread(this); thr.start();
	System.out.println("End Therese13Screen");
    }

    /**
     * Endless computation loop: it rebuilds the depth data after a zoom, applies height changes,
     * computes one point per pass, refines the grain when a level is done, and expires the zoom
     * box and manual grain display.
     */
    public void run() { FractalDepth fd = null;
	FPCTherese fpc = new FPCTherese();
	System.out.println(
	    "Start Therese13Screen.run(): (w,h) = (" +
	    size[0] + "," + size[1] + ")");

	do {

	    // A new view resets the grain to one level above the maximum; the first refinement step
	    // then lowers it to grainPowerMaximum, whose mask only matches point (0,0), because every
	    // coordinate is below 2^grainPowerMaximum.
	    if (newFD) {
		newFD = false;
		autoGrainShow = true;
		grainPowerWork = grainPowerMaximum + 1;
		fd = fractalDepth = new FractalDepth(
		    size, globalLL, globalUR, null);
		fd.prepareIndexes();
		repaint(0, 0, fd.sizeImage[0], fd.sizeImage[1]);
		// Any height change still pending when a new view starts is dropped in favor of the
		// current K.
		newK = K;
	    }

	    // Height change: FPFUnsetLarge zeroes the depths of points that hit the old cap, so they
	    // can be recomputed against the new K from the coarsest grain again.
	    if (newK != K) {
		FractalPointFilter fpfu =
			    new FPFUnsetLarge(fd, K);
		System.out.println("Therese13-run(): Change height to " + newK);
		System.out.println(
		    "Therese13-run(): Before filter unsetCount " +
		    fd.unsetCount);
		fd.makeUnsetFilter(fpfu);
		System.out.println(
		    "Therese13-run(): After filter unsetCount " +
		    fd.unsetCount);
		K = newK;
		grainPowerWork = grainPowerMaximum + 1;
		fd.setAllSet();
		repaint(0, 0, fd.sizeImage[0], fd.sizeImage[1]);
		serviceRepaints();
	    }

	    if (fd.unsetCount > 0) {
		fd.setRandomPoint(fpc);
		// The square repainted is the current work grain in size, so that paint's fallback fills
		// the neighborhood of the new point at the present resolution.
		repaint(last[0], last[1], (1<<grainPowerWork), (1<<grainPowerWork));
		serviceRepaints();

	    } else if (grainPowerWork > 0) {
		int g;
		// When manual display is already at the work grain, it moves down with it, so the shown
		// grain never ends up coarser than what is being computed.
		if (grainPowerWork-- == grainPowerShow)
		    grainPowerShow = grainPowerWork;
		g = 1 << grainPowerWork;
		// With g = 2^grainPowerWork, the mask g-1 with value 0 selects the points whose x and y
		// are both multiples of g, the grid of this finer level.
		FractalPointFilter fpfu =
			    new FPFUnsetByMask(fd, g-1, 0);
		System.out.println("Therese13-run(): Lower work grain to " +
				    grainPowerWork);
		System.out.println(
		    "Therese13-run(): Before filter unsetCount " +
		    fd.unsetCount);
		fd.makeUnsetFilter(fpfu);
		System.out.println(
		    "Therese13-run(): After filter unsetCount " +
		    fd.unsetCount);
		repaint(0, 0, fd.sizeImage[0], fd.sizeImage[1]);
		serviceRepaints();
	    }

	    // Timeouts are checked here rather than by a timer, so they only take effect while this
	    // loop is running.
	    zoomHideOld();
	    autoGrainOld();

	    Thread.yield();

	} while (true);
    }

    //-----------------------------------------------------------------
    // Service
    //-----------------------------------------------------------------

    private void colorTabInit() {
	// Each entry is a random 24-bit RGB value; masking with 0x00FFFFFF drops the upper byte.
	colorTab = new int[C];
	for (int i = 0 ; i < C ; i++) {
	    colorTab[i] = rnd.nextInt() & 0x00FFFFFF;
	}
    }

    /**
     * Takes inclusive corner coordinates, hence the +1 on width and height.
     */
    private void repaint_UL_LR (int x1, int y1, int x2, int y2) {
	repaint(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    //-----------------------------------------------------------------
    // Zooming
    //-----------------------------------------------------------------

    private void zoomInit() {
	for (int i = 0 ; i < FC.xCount ; i++) {
	    // The initial box is centered and half the screen in size; the -1 reflects that drawRect
	    // adds one pixel.
	    zoomUL[i] = size[i] / 4;
	    zoomSize[i] = size[i] / 2 - 1;
	}
    }

    private void zoomShow() {
	zoomVisible = true;
    }

    private void zoomHide() {
	zoomVisible = false;
    }

    private void zoomActivity() {
	zoomLatest = System.currentTimeMillis();
    }

    /**
     * Repaints only four strips, each spanning the matching edge of both the given (old) box and
     * the current box, so the old outline is erased and the new one drawn without repainting the
     * interiors.
     */
    private void zoomRepaint (int[] aUL, int[] aSize) {
	// Top edge
	repaint_UL_LR(  Math.min( zoomUL[0], aUL[0]),
			Math.min( zoomUL[1], aUL[1]),
			Math.max( zoomUL[0] +zoomSize[0],
					aUL[0]+aSize[0]),
					Math.max( zoomUL[1], aUL[1]));
	serviceRepaints();
	// Left edge
	repaint_UL_LR(  Math.min( zoomUL[0], aUL[0]),
			Math.min( zoomUL[1], aUL[1]),
			Math.max( zoomUL[0], aUL[0]),
			Math.max( zoomUL[1] +zoomSize[1],
					aUL[1]+aSize[1]));
	serviceRepaints();
	// Right edge
	repaint_UL_LR(  Math.min( zoomUL[0] +zoomSize[0],
			aUL[0]+aSize[0]),
			Math.min( zoomUL[1], aUL[1]),
			Math.max( zoomUL[0] +zoomSize[0],
					aUL[0]+aSize[0]),
					Math.max( zoomUL[1] +zoomSize[1],
							aUL[1]+aSize[1]));
	serviceRepaints();
	// Bottom edge
	repaint_UL_LR(  Math.min( zoomUL[0], aUL[0]),
			Math.min( zoomUL[1] +zoomSize[1],
					aUL[1]+aSize[1]),
					Math.max( zoomUL[0] +zoomSize[0],
							aUL[0]+aSize[0]),
							Math.max( zoomUL[1] +zoomSize[1],
									aUL[1]+aSize[1]));
	serviceRepaints();
    }

    private void zoomRepaint() {
	zoomRepaint(zoomUL, zoomSize);
    }

    /**
     * Hides the box and erases its outline once no zoom key has been used for zoomMaxAgeMillis (5
     * s).
     */
    private void zoomHideOld() {
	if (zoomVisible && (System.currentTimeMillis() >
		zoomLatest + zoomMaxAgeMillis)) {
	    zoomHide();
	    zoomRepaint();
	}
    }

    /**
     * Takes the proposed upper-left corner and long-axis size, derives the short-axis size from
     * the screen aspect, and moves the box only if it is visible and the new box lies fully on
     * screen. If the box is hidden, the call just shows it where it was.
     */
    private void doZoom (int aX, int aY, int aBx) {
	int[] aUL;
	int[] aSize;
	zoomActivity();
	// Rounded proportional size: on 240x320 with aBx=159, aBy = (159*240+160)/320 = 119.
	int aBy = (aBx * fractalDepth.sizeImage[xShort]
		+ fractalDepth.sizeImage[xLong] / 2) / fractalDepth.sizeImage[xLong];
	aUL = new int[FC.xCount];
	aSize = new int[FC.xCount];
	aUL[xLong] = aX;
	aUL[xShort] = aY;
	aSize[xLong] = aBx;
	aSize[xShort] = aBy;
	boolean outOfBoxIsJustMove = false;
	for (int i = 0 ; i < FC.xCount ; i++) {
	    if (aUL[i] < 0) outOfBoxIsJustMove = true;
	    if (aSize[i] < 0) outOfBoxIsJustMove = true;
	    if (aUL[i]+aSize[i] >= fractalDepth.sizeImage[i])
		outOfBoxIsJustMove = true;
	}
	// While visible, a move off screen is ignored; when hidden, this falls through so the box is
	// at least shown.
	if (outOfBoxIsJustMove && zoomVisible)
	    return;
	// The old arrays are kept so zoomRepaint can erase the previous outline.
	int[] oUL = zoomUL;
	int[] oSize = zoomSize;
	if (zoomVisible) {
	    zoomUL = aUL;
	    zoomSize = aSize;
	}
	zoomShow();
	zoomRepaint(oUL, oSize);
    }

    //-----------------------------------------------------------------
    // Manual grain size
    //-----------------------------------------------------------------

    private void manualGrainActivity() {
	manualGrainLatest = System.currentTimeMillis();
    }

    /**
     * Returns to automatic grain display 10 s after the last key press or repeat, and repaints
     * everything in the new mode.
     */
    private void autoGrainOld() {
	if ((!autoGrainShow) && 
		(System.currentTimeMillis() > 
		      manualGrainLatest + manualGrainMaxAgeMillis)) {
	    autoGrainShow = true;
	    repaint();
	}
    }

    //-----------------------------------------------------------------
    // Key handling
    //-----------------------------------------------------------------

    private void keyAction (int keyCode, boolean repeat) {
    	int     game;
    	int[]   imageSize;
    	imageSize = fractalDepth.sizeImage;
    	// Repeats increase the step: the nth repeat moves or resizes by n+1 pixels, so holding a
    	// key accelerates.
    	if (repeat) {
    	    repCount = repCount + 1;
    	} else {
    	    repCount = 0;
    	}
    	int     mv = 1 + repCount;

    	//----------------------------------------
    	// Determine which game action is requested

    	try {
    	    // Key codes without a game action throw; these map to -1 and fall through every
    	    // branch.
    	    game = getGameAction(keyCode);
    	    System.out.println(
    		"keyAction: Got keyCode <" + keyCode + "> game action <" + game + ">");
    	} catch (IllegalArgumentException x) {
    	    System.out.println(
    		"keyAction: Got keyCode <" + keyCode + "> game exception <" + x + ">");
    	    game = -1;
    	}

    	//---------------------------------
    	// Move box down

    	if        (game == Canvas.DOWN) {
    	    doZoom(zoomUL[xLong] + mv * FC.xDOWN[xLong],
    		   zoomUL[xShort] + mv * FC.xDOWN[xShort],
    		   zoomSize[xLong]);

    	//---------------------------------
    	// Move box up

    	} else if (game == Canvas.UP) {
    	    doZoom(zoomUL[xLong] - mv * FC.xDOWN[xLong],
    		   zoomUL[xShort] - mv * FC.xDOWN[xShort],
    		   zoomSize[xLong]);

    	//---------------------------------
    	// Move box right

    	} else if (game == Canvas.RIGHT) {
    	    doZoom(zoomUL[xLong] + mv * FC.xRIGHT[xLong],
    		   zoomUL[xShort] + mv * FC.xRIGHT[xShort],
    		   zoomSize[xLong]);

    	//---------------------------------
    	// Move box left

    	} else if (game == Canvas.LEFT) {
    	    doZoom(zoomUL[xLong] - mv * FC.xRIGHT[xLong],
    		   zoomUL[xShort] - mv * FC.xRIGHT[xShort],
    		   zoomSize[xLong]);

    	//---------------------------------
    	// Shrink box

    	} else if (game == Canvas.GAME_A) {
    	    // Shrinks along the long axis by 2*mv and moves the corner by mv, and moves the
    	    // short-axis corner by mv scaled to the aspect ratio and rounded, so the box shrinks
    	    // around its center. doZoom recomputes the short size.
    	    doZoom(zoomUL[xLong] + mv,
		   (zoomUL[xShort] * imageSize[xLong]
		   + mv * imageSize[xShort]
		   + imageSize[xLong] / 2) / imageSize[xLong],
		   zoomSize[xLong] - 2*mv);

    	//---------------------------------
    	// Enlarge box

    	} else if (game == Canvas.GAME_B) {
    	    // Mirror of the shrink step: the corner moves out by mv (scaled on the short axis) and
    	    // the long size grows by 2*mv.
    	    doZoom(zoomUL[xLong] - mv,
		   (zoomUL[xShort] * imageSize[xLong]
		   - mv * imageSize[xShort]
		   + imageSize[xLong] / 2) / imageSize[xLong],
		   zoomSize[xLong] + 2*mv);

    	//---------------------------------
    	// Show zoom box, or zoom in to it

    	} else if (game == Canvas.FIRE) {
    	    // Without this, a box shown by FIRE could be hidden by zoomHideOld sooner than 5 s
    	    // later.
    	    zoomActivity();  // Need to do this here, too
    	    if (! zoomVisible) {
    		zoomShow();
    		zoomRepaint();
    	    } else {
    		// Pixel y grows downward, so the lower-left corner takes the bottom edge (y + size +
    		// 1) and the upper-right corner takes the top; the +1 covers the last pixel row and
    		// column.
    		int[]  gLL = new int[FC.xCount];
    		int[]  gUR = new int[FC.xCount];
    		gLL[0] = zoomUL[0];
    		gLL[1] = zoomUL[1] + zoomSize[1] + 1;
    		gUR[0] = zoomUL[0] + zoomSize[0] + 1;
    		gUR[1] = zoomUL[1];
    		globalLL = fractalDepth.toGlobal(gLL);
    		globalUR = fractalDepth.toGlobal(gUR);
    		// Only flags the change; the run thread builds the new FractalDepth on its next pass.
    		newFD = true;
    		zoomHide();
    	    }

    	//---------------------------------
    	// Zoom out to doubled area
    	} else if  (game == Canvas.GAME_C) {
    	    // Corners half a screen outside each edge double the span on both axes around the
    	    // center; with width 240, x runs from -120 to 360.
    	    int[]  gLL = new int[FC.xCount];
    	    int[]  gUR = new int[FC.xCount];
    	    gLL[0] = -imageSize[0]/2;
    	    gLL[1] = 3*imageSize[1]/2;
    	    gUR[0] = 3*imageSize[0]/2;
    	    gUR[1] = -imageSize[1]/2;
    	    globalLL = fractalDepth.toGlobal(gLL);
    	    globalUR = fractalDepth.toGlobal(gUR);
    	    newFD = true;
    	    zoomHide();

    	//----------------------------------
    	// Change shown grain size

    	} else if  (game == Canvas.GAME_D) {
    	    // Manual cycling starts from the grain currently being computed.
    	    if (autoGrainShow)
    		grainPowerShow = grainPowerWork;
    	    // The first press while computing only freezes the display at the work grain; later
    	    // presses, or any press after computation has finished, step one level finer and wrap
    	    // from 0 back to the coarsest level.
    	    if ((!autoGrainShow || fractalDepth.unsetCount == 0)
    		    && --grainPowerShow < 0) {
    		grainPowerShow = grainPowerMaximum;
    	    }
    	    autoGrainShow = false;
    	    System.out.println(
    		"Therese13Screen: autoGrainShow = " + autoGrainShow + 
    		" grainPowerShow = " + grainPowerShow);
    	    repaint(0, 0, imageSize[0], imageSize[1]);
    	    serviceRepaints();
    	}
    }

    /**
     * Every key press, repeated or not, postpones the return to automatic grain display.
     */
    protected void keyPressed (int keyCode) {
	keyAction(keyCode, false);
	manualGrainActivity();
    }

    protected void keyRepeated (int keyCode) {
	keyAction(keyCode, true);
	manualGrainActivity();
    }

    //-----------------------------------------------------------------
    // Height management
    //-----------------------------------------------------------------

    private void heightIncrease (int n) {
	// Based on the current K, so several presses before run() applies the change count only once.
	newK = K + n;
    }

    //-----------------------------------------------------------------
    // Command handling
    //-----------------------------------------------------------------

    private String keysForGameAction (int game, int km, int kM, String sep) {
	String     res = "";
	String     keysep = "";
	String     keyname;
	int        keycode;
	for (keycode = km; keycode <= kM; keycode++) {
	    try {
		keyname = getKeyName(keycode);
	    } catch (IllegalArgumentException x) {
		keyname = "<" + keycode +">";
	    }
	    try {
		if (getGameAction(keycode) == game) {
		    res = res + keysep + keyname;
		    keysep = sep;
		}
	    } catch (IllegalArgumentException x) {
	    }
	}
	return res;
    }

    public void commandAction (Command cmd, Displayable ds) {
	Alert alert;

	// The help text lists, for each game action, the keys found in codes -100..256.
	if (cmd == helpCommand) {
	    System.out.println("commandAction: Help command received");
	    alert = new Alert(
		"Krans",
		"Du bad om den, her er den:\n"
		+ " Zoom rektangel: Op ("
		+ keysForGameAction(Canvas.UP, -100, 256, ", ") + ")"
		+ ", ned ("
		+keysForGameAction(Canvas.DOWN, -100, 256, ", ") + ")"
		+ ", h\u00F8jre ("
		+keysForGameAction(Canvas.RIGHT, -100, 256, ", ") + ")"
		+ ", venstre ("
		+keysForGameAction(Canvas.LEFT, -100, 256, ", ") + ")"
		+ ", mindre ("
		+keysForGameAction(Canvas.GAME_A, -100, 256, ", ") + ")"
		+ ", st\u00F8rre ("
		+keysForGameAction(Canvas.GAME_B, -100, 256, ", ") + ").\n"
		+ " Zoom ind til rektangel: "
		+ keysForGameAction(Canvas.FIRE, -100, 256, ", ") + ".\n"
		+ " Zoom ud til dobbelt: " 
		+ keysForGameAction(Canvas.GAME_C, -100, 256, ", ") + ".\n"
		+ " Gr\u00E5: "
		+ keysForGameAction(Canvas.GAME_D, -100, 256, ", ") + ".\n",
		null, AlertType.INFO
		);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, this);

	    } else if (cmd == colorCommand) {
		System.out.println("commandAction: Color command received");
		// Shows a short notice, draws a new random palette and repaints, so colors change without
		// recomputing any depths.
		alert = new Alert(null, "Farveskift", null, null);
		display.setCurrent(alert, this);
		colorTabInit();
		repaint();

	    } else if (cmd == detailCommand) {
		Runtime rt = Runtime.getRuntime();
		System.out.println("commandAction: Detail command received");
		alert = new Alert(
		    "Detaljer",
		    "Sk\u00E6rm=" + size[0] + "x" + size[1] +
		    " ErIFarver=" + (display.isColor() ?
				"JaDetSerS\u00E5danUd" : "KunGr\u00E5Toner") +
		    " Antal" + (display.isColor() ? "Farver" : "Gr\u00E5Toner") + "=" +
			display.numColors() +
		    " Ledigt/Samlet Lager=" + rt.freeMemory() + "/" + rt.totalMemory() +
		    " M=" + (1<<MPower) + " H\u00F8jde=" + K +
		    " Farver=" + C + " Finhed=" + grainPowerWork + " Udsnit=" +
			(fractalDepth == null ? "intet" :
			    ( "("
				+fractalDepth.globalLL[0].toString()
				+","
				+fractalDepth.globalLL[1].toString()
				+")->("
				+fractalDepth.globalUR[0].toString()
				+","
				+fractalDepth.globalUR[1].toString()
				+")" ) ),
		    null, AlertType.INFO );
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, this);

	    } else if (cmd == height100Command) {
		// Only records the new height; the run loop does the filtering and recomputation.
		heightIncrease(100);

	    } else {
		System.out.println("commandAction: Unknown command received");
	    }
    }

    //-----------------------------------------------------------------
    // Display handling
    //-----------------------------------------------------------------

    protected void showNotify() {
	System.out.println("showNotify: Called");
    }

    protected void hideNotify() {
	System.out.println("hideNotify: Called");
    }

    public void paint (Graphics g) {
	int 	     x, y, s, i;
	boolean      manu = ! autoGrainShow;
	short 	     z;
	// In automatic mode squares follow the work grain, otherwise the chosen show grain; sm clears
	// the low bits so every square starts on that grid.
	s = 1 << (autoGrainShow ? grainPowerWork : grainPowerShow);
	int sm = ~(s-1);
	// Logging is limited to repaints larger than one work-grain square, which leaves out the
	// per-point repaints from run().
	boolean verb = g.getClipWidth() > 1<<grainPowerWork
			|| g.getClipHeight() > 1<<grainPowerWork;
	if (verb)
	    System.out.println("Start Therese13Screen.paint(" +
					g.getClipX() + "," + g.getClipY() + "," +
					g.getClipWidth() + "," + g.getClipHeight() + ")");
	for (x = g.getClipX() & sm;
		x < g.getClipX()+g.getClipWidth(); x += s) {
	    for (y = g.getClipY() & sm;
		    y < g.getClipY()+g.getClipHeight(); y += s) {
		z = 0;
		if (fractalDepth != null) {
		    int xx = x & sm;
		    int yy = y & sm;
		    z = fractalDepth.depth[xx][yy];
		    if (! manu) {
			// Fall back to the nearest coarser computed point
			i = s;
			// Walks to coarser grid points by clearing one more low bit each step. For s=1 and
			// (5,3) it tries (4,2), then (4,0), then (0,0), and stops at the first nonzero depth
			// or at the origin.
			while (z == 0 && (xx > 0 || yy > 0)) {
			    xx &= ~i;
			    yy &= ~i;
			    i <<= 1;
			    z = fractalDepth.depth[xx][yy];
			}
		    }
		}
		// Zero means not yet computed (gray); |z| >= K is inside the set (black); otherwise the
		// palette entry is chosen by depth modulo C.
		if        (z == 0) {
		    g.setColor(0x7F, 0x7F, 0x7F);
		} else if (Math.abs(z) >= K) {
		    g.setColor(0, 0, 0);
		} else {
		    int pixel = colorTab[ Math.abs(z) % C ];
		    if (z < 0)
			pixel = (pixel >> 1) & 0x7F7F7F;
		    g.setColor(pixel);
		}
		g.fillRect(x, y, s, s);
	    }
	}
	// The box is drawn after the image so it stays on top.
	if (zoomVisible) {
	    g.setColor(255, 255, 255);
	    g.drawRect(zoomUL[0], zoomUL[1], zoomSize[0], zoomSize[1]);
	}
    }

    //-----------------------------------------------------------------
    // Inner classes for this class
    //-----------------------------------------------------------------

    private class FPFUnsetLarge extends FractalPointFilter {
	private FractalDepth fd;
	private int oldK;

	FPFUnsetLarge (FractalDepth fdt, int oldKt) {
	    fd = fdt;
	    oldK = oldKt;
	}

	public boolean condition (short x, short y) {
	    if (Math.abs(fd.depth[x][y]) >= oldK) {
		fd.depth[x][y] = 0;
	    }
	    return false;
	}
    }

    /**
     * Selects points that are not yet positively computed (depth <= 0) and whose x|y matches value
     * under mask, that is, grid points of a given spacing when value is 0.
     */
    private class FPFUnsetByMask extends FractalPointFilter {
	private FractalDepth fd;
	private int mask, value;

	FPFUnsetByMask (FractalDepth fdt, int maskt, int valuet) {
	    fd = fdt;
	    mask = maskt;
	    value = valuet;
	}

	public boolean condition (short x, short y) {
	    return (fd.depth[x][y] <= 0) && ((x | y) & mask) == value;
	}
    }
    
    /**
     * Selects points that are not on the 2^grainPower grid: any set bit below grainSize in x or y
     * makes the condition true.
     */
    private class FPFGrain extends FractalPointFilter {
	private int grainPower;

	FPFGrain (int grainPowert) {
	    grainPower = grainPowert;
	    }
    
	public boolean condition(short x, short y) {
	    int grainSize = 1<<grainPower;
	    return ((x | y) & (grainSize - 1)) != 0;
	}
    }
}
