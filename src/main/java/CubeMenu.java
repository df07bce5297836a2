/*
 * Renders a texture-mapped cube in software as a clickable applet menu. Each frame the rotation
 * speeds are folded into an accumulated matrix and the eight corners are projected. Back faces are
 * culled and the visible quads are scan-converted into an int grid, which a MemoryImageSource or
 * an anfy producer turns into an image scaled up by cellSize. Every face pixel carries its face
 * number in the top byte, so the mouse handlers find the face under the pointer by reading the
 * grid, draw it from a lighter table, and open its link on a click. init reads the parameters and
 * builds all tables; start launches the thread whose run loads the six textures and then loops
 * through updateFrame, produceFrame, an optional overlay and one of four text effects before
 * copying the back buffer to the screen, until stop clears animationThread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CubeMenu extends Applet implements Runnable,
												ImageObserver {						

	private int bounceAmplitude;
	Frame parentFrame;
	/**
	 * True once waitForImage has seen the overlay deliver frames; it makes drawOverlay wait for
	 * each new overlay frame before drawing.
	 */
	boolean overlayAnimated;
	final String statusText = decodeText("8l\020D \036w\007");
	float rotationX;
	float rotationY;
	float rotationZ;
	int blue;
	/**
	 * Opaque background colour; its 0xff top byte also marks background cells for the hit test.
	 */
	int bgColor;
	int green;
	int red;
	int frameCount;
	boolean useBackBuffer;
	/**
	 * Copied over pixels at the start of each frame when the buffer option is on, erasing the
	 * previous cube; holds bgColor or a matching background image.
	 */
	int[] backBuffer;
	long lastFrameTime;
	long lastMouseTime;
	int fontMaxDescent;
	/**
	 * The rendered grid, gridCols by gridRows cells. The top byte is not colour: face pixels carry
	 * 0x01 to 0x06 there from the table masks, while background and back-buffer pixels carry 0xff.
	 */
	int[] pixels;
	boolean imagesPrepared;
	int baseDepth;
	/**
	 * Indices into projectedVerts, four per face: each value is a vertex number times three (0, 3,
	 * ..., 21), so v and v + 1 are that corner's screen x and y. Groups start at 0, 4, ..., 20,
	 * and a start divided by four is the face number minus one. The winding of each group sets the
	 * sign that computeVisibleFaces tests.
	 */
	final int[] faceVertexIndices = {
			9, 6, 3, 0, 
			12, 15, 18, 21, 
			3, 6, 18, 15, 
			12, 21, 9, 0, 
			0, 3, 15, 12, 
			9, 21, 18, 6 };            
	static final int faceCount = 6;
	float rot00;
	float rot01;
	float rot02;
	float rot10;
	float rot11;
	float rot12;
	float rot20;
	float rot21;
	float rot22;
	int visibleFaceCount;
	int frameHeight;
	boolean autoSize = false;
	boolean useFrame = false;
	int frameWidth;
	Font textFont;
	boolean ready = false;
	int lineSpacing;
	Frame frame;
	private Graphics graphicsBuffer;
	int gridRows;
	int centerY;
	int centerX;
	float scrollCenterY;
	float scrollCenterX;
	int lineIndex;
	private Image renderImage;
	private Image faceTexture1;
	private Image faceTexture2;
	private Image faceTexture3;
	private Image faceTexture4;
	private Image faceTexture5;
	private Image faceTexture6;
	String faceUrl1;
	String faceUrl2;
	String faceUrl3;
	String faceUrl4;
	String faceUrl5;
	String faceUrl6;
	/**
	 * Count of textures loaded so far; while ready is false, paint shows the latest one as a
	 * progress screen.
	 */
	int loadStep;
	int bounceAngle;
	boolean animatedProducer = false;
	String[] textLines;
	URL baseUrl;
	int gcInterval;
	int frameDelay;
	String backgroundUrl;
	String cellSizeText;
	String gcIntervalText;
	String runPriorityText;
	String spareParam;
	String loadPriorityText;
	String initRotXText;
	String initRotYText;
	String initRotZText;
	String redText;
	String delayText;
	String greenText;
	String blueText;
	String bufferText;
	float mouseSensitivity;
	MediaTracker mediaTracker;
	static final int sineTableSize = 1024;
	static final float sineTableSizeF = sineTableSize;
	int textOffsetY;
	boolean openInNewWindow = false;
	/**
	 * Set by mouseMove; updateRotation clears it after 10 s without movement, and the cube then
	 * turns at the configured initial speeds.
	 */
	boolean mouseActive;
	/**
	 * True while updateFrame rewrites pixels. mouseMove skips its hit test then, and updateFrame
	 * does it instead from the stored mouseX and mouseY.
	 */
	boolean inUpdate;
	int fontCount;
	private Graphics backGraphics;
	private Image bufferImage;
	/**
	 * Set by imageUpdate when the overlay reports a finished frame; drawOverlay clears it after
	 * waiting for it.
	 */
	boolean imageUpdated = false;
	/**
	 * Accumulated orientation, row-major 3x3, starting as identity. updateMatrix multiplies it by
	 * each frame's small rotation, so rotationX/Y/Z act as turning speeds per frame, not as
	 * absolute angles.
	 */
	float[] rotationMatrix = {
			1.0f, 0.0f, 0.0f, 
			0.0f, 1.0f, 0.0f, 
			0.0f, 0.0f, 1.0f };
	int mouseX;
	int mouseY;
	boolean mouseOut;
	private Image overlayImage;
	int overlayX;
	int overlayY;
	/**
	 * Corners of a cube of side 128 centred on the origin, x, y, z per vertex; the first four lie
	 * at z = -64 and the last four at z = 64.
	 */
	final float[] cubeVertices = { 
			-64f, -64f, -64f, 
			64f, -64f, -64f, 
			64f, 64f, -64f, 
			-64f, 64f, -64f,
			
			-64f, -64f, 64f, 
			64f, -64f, 64f, 
			64f, 64f, 64f, 
			-64f, 64f, 64f };
	static final int vertexCount = 8;
	int runPriority;
	int loadPriority;
	/**
	 * Three ints per vertex: projected grid x, grid y and the depth used in the perspective
	 * divide.
	 */
	int[] projectedVerts;
	anfy imageProducer;
	MemoryImageSource imageSource;
	int viewHeight;
	int viewWidth;
	boolean validHost = false;
	/**
	 * Screen pixels per grid cell, clamped to 1..8 in init; the grid is the view size divided by
	 * it, and the rendered image is scaled back up.
	 */
	int cellSize;
	float initRotX;
	float initRotY;
	float initRotZ;
	/**
	 * Span records, three ints (x, u, v) per grid row. Edges traced downward fill the first
	 * gridRows * 3 entries and edges traced upward fill the half from edgeOffset, so each row gets
	 * a start and an end.
	 */
	int[] edgeTable;
	String displayText;
	int fontHeight;
	int textWidth;
	int displayMode;
	Color shadowColor;
	/**
	 * Face number 1 to 6 under the pointer, or -1 over background, read from the top byte of
	 * pixels.
	 */
	int hoverFace;
	int scrollIndex;
	int wobbleAmplitude;
	int wobbleStep;
	int scrollBandHeight;
	int scrollCopyHeight;
	int scrollSpeed;
	/**
	 * Band top for each column of the wobbling scroller. It has textAreaWidth + 360 entries, so
	 * scrollIndex (0 to 360) plus any column stays inside. wobbleDown holds the same values minus
	 * viewHeight, for direct use as a copyArea offset.
	 */
	int[] wobbleUp;
	int[] wobbleDown;
	/**
	 * One sine period over 1024 entries; the first 256 are repeated at 1024 to 1279, so an index
	 * shifted by a quarter period still reads a valid entry.
	 */
	float[] sineTable;
	int[] unusedBuffer;
	/**
	 * Status texts for faces 1 to 6, stored at 0 to 5, hence hoverFace - 1 wherever they are read.
	 */
	String[] faceLabels;
	Color textColor;
	int fontSizeMax;
	int fontSizeMin;
	boolean showText;
	boolean shadowText;
	/**
	 * A 256 x 256 texture per face, indexed by v * 256 + u, with the face number in the top byte.
	 * After loadImages each holds the darkened texture, and the matching hoverLut holds the
	 * brightened one.
	 */
	int[] faceLut1;
	int[] hoverLut1;
	int[] faceLut2;
	int[] hoverLut2;
	int[] faceLut3;
	int[] hoverLut3;
	int[] faceLut4;
	int[] hoverLut4;
	int[] faceLut5;
	int[] hoverLut5;
	int[] faceLut6;
	int[] hoverLut6;
	int edgeOffset;
	Toolkit toolkit;
	Thread animationThread;
	int pixelCount;
	int bounceStep;
	int scrollStep;
	int textAreaWidth;
	int textAreaHeight;
	/**
	 * Link per face, indexed directly by face number 1 to 6, with slot 0 unset. An empty link
	 * gives the default cursor and makes clicks on that face do nothing.
	 */
	String[] faceLinks;
	int[] lineOffsetsX;
	int gridCols;
	Lware warningWindow;
	/**
	 * Loop counter shared by loadImages and expandLut; it carries nothing between calls.
	 */
	int pixelIndex;
	int textX;
	int reservedInt;
	int textY;
	int textBaseY;	
	/**
	 * Start offsets (0, 4, ..., 20) into faceVertexIndices of the faces that passed culling; only
	 * the first visibleFaceCount entries are valid.
	 */
	int[] visibleFaces;
	static final int textureSize = 256;
	/**
	 * Distance added to each rotated z before the divide: the computeDepthOffset result plus 256.
	 */
	int depthBase;
	int textLineIndex;
	int fontIndex;
	Font[] fontSizes;

	/**
	 * Shows the same status message every 500 ms and never returns; init calls it when its
	 * parameter check fails, so init blocks here.
	 */
	private final void statusLoop() {
		do {
			showStatus(decodeText("6p\001R\004\025~RB\037\036}\033U\036[i\023S\014\026|\006D\037"));
			try {
				Thread.sleep(500L);
			} catch (InterruptedException _ex) {
			}
		} while (true);
	}

	/**
	 * Picks a camera offset from the grid height. Each later test overrides the earlier ones, so
	 * the last threshold not above gridRows wins. Fewer rows give a larger offset, which keeps the
	 * cube near the same share of the view. Example: 100 rows gives 325, so depthBase is 581, and
	 * a corner 64 units out lands 64 * 256 / 581, about 28 rows from the centre; the cube spans
	 * about 56 of 100 rows. Below 1 row the result is 0; at 300 or more it is -35.
	 */
	public int computeDepthOffset() {
		int result = 0;
		if (gridRows >= 1)
			result = 28213;
		if (gridRows >= 3)
			result = 14000;
		if (gridRows >= 5)
			result = 9300;
		if (gridRows >= 7)
			result = 6900;
		if (gridRows >= 9)
			result = 5450;
		if (gridRows >= 10)
			result = 5425;
		if (gridRows >= 12)
			result = 4480;
		if (gridRows >= 14)
			result = 3805;
		if (gridRows >= 16)
			result = 3300;
		if (gridRows >= 18)
			result = 2905;
		if (gridRows >= 20)
			result = 2590;
		if (gridRows >= 22)
			result = 2330;
		if (gridRows >= 24)
			result = 2110;
		if (gridRows >= 26)
			result = 1930;
		if (gridRows >= 28)
			result = 1772;
		if (gridRows >= 30)
			result = 1639;
		if (gridRows >= 32)
			result = 1521;
		if (gridRows >= 34)
			result = 1416;
		if (gridRows >= 36)
			result = 1324;
		if (gridRows >= 38)
			result = 1242;
		if (gridRows >= 40)
			result = 1169;
		if (gridRows >= 42)
			result = 1101;
		if (gridRows >= 44)
			result = 1040;
		if (gridRows >= 46)
			result = 985;
		if (gridRows >= 48)
			result = 934;
		if (gridRows >= 50)
			result = 887;
		if (gridRows >= 52)
			result = 843;
		if (gridRows >= 54)
			result = 803;
		if (gridRows >= 56)
			result = 766;
		if (gridRows >= 58)
			result = 731;
		if (gridRows >= 60)
			result = 699;
		if (gridRows >= 62)
			result = 668;
		if (gridRows >= 64)
			result = 640;
		if (gridRows >= 66)
			result = 613;
		if (gridRows >= 68)
			result = 588;
		if (gridRows >= 70)
			result = 564;
		if (gridRows >= 72)
			result = 542;
		if (gridRows >= 74)
			result = 521;
		if (gridRows >= 76)
			result = 501;
		if (gridRows >= 78)
			result = 482;
		if (gridRows >= 80)
			result = 464;
		if (gridRows >= 82)
			result = 447;
		if (gridRows >= 84)
			result = 431;
		if (gridRows >= 86)
			result = 415;
		if (gridRows >= 88)
			result = 401;
		if (gridRows >= 90)
			result = 387;
		if (gridRows >= 92)
			result = 373;
		if (gridRows >= 94)
			result = 360;
		if (gridRows >= 96)
			result = 348;
		if (gridRows >= 98)
			result = 336;
		if (gridRows >= 100)
			result = 325;
		if (gridRows >= 102)
			result = 314;
		if (gridRows >= 104)
			result = 303;
		if (gridRows >= 106)
			result = 293;
		if (gridRows >= 108)
			result = 283;
		if (gridRows >= 110)
			result = 274;
		if (gridRows >= 112)
			result = 265;
		if (gridRows >= 114)
			result = 256;
		if (gridRows >= 116)
			result = 248;
		if (gridRows >= 118)
			result = 239;
		if (gridRows >= 120)
			result = 232;
		if (gridRows >= 122)
			result = 224;
		if (gridRows >= 124)
			result = 217;
		if (gridRows >= 126)
			result = 210;
		if (gridRows >= 128)
			result = 203;
		if (gridRows >= 130)
			result = 197;
		if (gridRows >= 132)
			result = 190;
		if (gridRows >= 134)
			result = 184;
		if (gridRows >= 136)
			result = 178;
		if (gridRows >= 138)
			result = 172;
		if (gridRows >= 140)
			result = 166;
		if (gridRows >= 142)
			result = 161;
		if (gridRows >= 144)
			result = 156;
		if (gridRows >= 146)
			result = 150;
		if (gridRows >= 148)
			result = 145;
		if (gridRows >= 150)
			result = 141;
		if (gridRows >= 152)
			result = 136;
		if (gridRows >= 154)
			result = 131;
		if (gridRows >= 156)
			result = 127;
		if (gridRows >= 158)
			result = 122;
		if (gridRows >= 160)
			result = 118;
		if (gridRows >= 162)
			result = 114;
		if (gridRows >= 164)
			result = 110;
		if (gridRows >= 166)
			result = 106;
		if (gridRows >= 168)
			result = 102;
		if (gridRows >= 170)
			result = 98;
		if (gridRows >= 172)
			result = 94;
		if (gridRows >= 174)
			result = 91;
		if (gridRows >= 176)
			result = 87;
		if (gridRows >= 178)
			result = 84;
		if (gridRows >= 180)
			result = 80;
		if (gridRows >= 182)
			result = 77;
		if (gridRows >= 184)
			result = 74;
		if (gridRows >= 186)
			result = 71;
		if (gridRows >= 188)
			result = 68;
		if (gridRows >= 190)
			result = 65;
		if (gridRows >= 192)
			result = 62;
		if (gridRows >= 194)
			result = 59;
		if (gridRows >= 196)
			result = 56;
		if (gridRows >= 198)
			result = 53;
		if (gridRows >= 200)
			result = 51;
		if (gridRows >= 202)
			result = 48;
		if (gridRows >= 204)
			result = 45;
		if (gridRows >= 206)
			result = 43;
		if (gridRows >= 208)
			result = 40;
		if (gridRows >= 210)
			result = 38;
		if (gridRows >= 212)
			result = 36;
		if (gridRows >= 214)
			result = 33;
		if (gridRows >= 216)
			result = 31;
		if (gridRows >= 218)
			result = 29;
		if (gridRows >= 220)
			result = 26;
		if (gridRows >= 222)
			result = 24;
		if (gridRows >= 224)
			result = 22;
		if (gridRows >= 226)
			result = 20;
		if (gridRows >= 228)
			result = 18;
		if (gridRows >= 230)
			result = 16;
		if (gridRows >= 232)
			result = 14;
		if (gridRows >= 234)
			result = 12;
		if (gridRows >= 236)
			result = 10;
		if (gridRows >= 238)
			result = 9;
		if (gridRows >= 240)
			result = 7;
		if (gridRows >= 242)
			result = 5;
		if (gridRows >= 244)
			result = 3;
		if (gridRows >= 246)
			result = 1;
		if (gridRows >= 248)
			result = 0;
		if (gridRows >= 250)
			result = -2;
		if (gridRows >= 252)
			result = -3;
		if (gridRows >= 254)
			result = -5;
		if (gridRows >= 256)
			result = -6;
		if (gridRows >= 258)
			result = -8;
		if (gridRows >= 260)
			result = -9;
		if (gridRows >= 262)
			result = -11;
		if (gridRows >= 264)
			result = -12;
		if (gridRows >= 266)
			result = -14;
		if (gridRows >= 268)
			result = -15;
		if (gridRows >= 270)
			result = -17;
		if (gridRows >= 272)
			result = -18;
		if (gridRows >= 274)
			result = -19;
		if (gridRows >= 276)
			result = -21;
		if (gridRows >= 278)
			result = -22;
		if (gridRows >= 280)
			result = -23;
		if (gridRows >= 282)
			result = -24;
		if (gridRows >= 284)
			result = -26;
		if (gridRows >= 286)
			result = -27;
		if (gridRows >= 288)
			result = -28;
		if (gridRows >= 290)
			result = -29;
		if (gridRows >= 292)
			result = -30;
		if (gridRows >= 294)
			result = -31;
		if (gridRows >= 296)
			result = -33;
		if (gridRows >= 298)
			result = -34;
		if (gridRows >= 300)
			result = -35;
		return result;
	}

	/**
	 * Back-face culling. For each face it takes the z part of the cross product of screen edges v0
	 * to v1 and v0 to v2; zero or negative keeps the face. Example: v0 (0,0), v1 (10,0), v2
	 * (10,10) gives 10 * 10 - 10 * 0 = 100, so the face is dropped; swapping v1 and v2 gives -100
	 * and keeps it.
	 */
	private final void computeVisibleFaces() {
		int vi = 0;
		int visibleIdx = 0;
		visibleFaceCount = 0;
		int base = 0;
		int v0;
		
		for (; base < 24; base += 4) {
			v0 = faceVertexIndices[vi++];
			int v1 = faceVertexIndices[vi++];
			int v2 = faceVertexIndices[vi++];
			int v3 = faceVertexIndices[vi++];
			if ((projectedVerts[v1] - projectedVerts[v0])
					* (projectedVerts[v2 + 1] - projectedVerts[v0 + 1])
					- (projectedVerts[v2] - projectedVerts[v0])
					* (projectedVerts[v1 + 1] - projectedVerts[v0 + 1]) <= 0) {
				visibleFaceCount++;
				visibleFaces[visibleIdx++] = base;
			}
		}
	}

	/**
	 * Decides whether the overlay is animated. After prepareImage it waits 3 x 100 ms and returns
	 * whether imageUpdate reported a finished frame in that time. Without the animated
	 * MemoryImageSource it returns false at once. Sleeping here keeps the monitor, but imageUpdate
	 * is not synchronized and can still set the flag.
	 */
	public synchronized boolean waitForImage() {
		prepareImage(overlayImage, this);
		int count;
		if (animatedProducer) {
	        count = 0;
	        do {
				this.notifyAll();
			    Thread.yield();
				try {
					Thread.sleep(100L);
				} catch (InterruptedException _ex) {
				}
	        } while(++count != 3);
			return imageUpdated;
		}
		return false;
	}
	
	public CubeMenu() {
		overlayAnimated = false;
	    imagesPrepared = false;	    
		mouseOut = false;
	}

	/**
	 * Order matters: the projection must be updated before culling reads projectedVerts, and
	 * culling must run before drawFaces reads visibleFaces.
	 */
	private final void updateRotation() {
		// While the pointer has moved within the last 10 s, the speeds set by the mouse are kept;
		// after that, each frame resets them to the initial speeds from the parameters.
		if (mouseActive) {
			if (System.currentTimeMillis() - lastMouseTime > 10000L)
				mouseActive = false;
		} else {
			rotationX = initRotX;
			rotationY = initRotY;
			rotationZ = initRotZ;
		}
		updateMatrix();
		computeVisibleFaces();
		drawFaces();
	}

	/**
	 * Releases the overlay, the back buffer image and its Graphics, nulling each field; the null
	 * checks let it run even when init never created them.
	 */
	public void destroy() {
		if (overlayImage != null)
			overlayImage.flush();
		overlayImage = null;
		if (bufferImage != null)
			bufferImage.flush();
		bufferImage = null;
		if (backGraphics != null)
			backGraphics.dispose();
		backGraphics = null;
		System.gc();
	}

	/**
	 * Builds one frame in pixels and refreshes hover state from it. inUpdate brackets the work so
	 * mouseMove never hit-tests a half-drawn grid.
	 */
	private final void updateFrame() {
		inUpdate = true;
		if (useBackBuffer)
			try {
				// Restores the background before the cube is drawn; an index or store error stops
				// the animation, and this frame still completes.
				System.arraycopy(backBuffer, 0, pixels, 0, pixelCount);
			} catch (ArrayIndexOutOfBoundsException _ex) {
				this.stop();
			} catch (ArrayStoreException _ex) {
				this.stop();
			}
		updateRotation();
		int prevFace = hoverFace;
		// Reads the top byte of the cell under the pointer. Face pixels give 1 to 6, and
		// background gives 0xff, which the signed shift turns into -1. Example: 0x03a0b0c0 gives
		// 3, and 0xff102030 gives -1.
		if (!mouseOut)
			hoverFace = (pixels[mouseX / cellSize + (mouseY / cellSize)
					* gridCols] & 0xff000000) >> 24;
		// Cursor and status change only when the face under the pointer changes, so a still
		// pointer does not reset them every frame.
		if (hoverFace != prevFace) {
			if (hoverFace == -1) {
				parentFrame.setCursor(Frame.DEFAULT_CURSOR);
				showStatus("");
			} else {
				parentFrame.setCursor(faceLinks[hoverFace].equalsIgnoreCase("") ? Frame.DEFAULT_CURSOR : Frame.HAND_CURSOR);
				showStatus(faceLabels[hoverFace - 1]);
			}
		}
		inUpdate = false;
	}

	/**
	 * Retries loadImageFromUrl once if it throws NoSuchMethodError; a second such error
	 * propagates.
	 */
	Image loadImage(String path) {
		Image result;
		try {
			result = loadImageFromUrl(path);
		} catch (NoSuchMethodError _ex) {
			result = loadImageFromUrl(path);
		}
		return result;
	}

	/**
	 * Resolves path against the document base, then tries the bytes of a class resource named by
	 * that URL string, then the toolkit and applet image loaders in turn. On success it blocks
	 * until the image reports a width. On total failure it shows a status message for about 6.25 s
	 * (25 x 250 ms) and returns null. Being synchronized, it holds the applet's monitor
	 * throughout.
	 */
	synchronized Image loadImageFromUrl(String path) {
		URL url = null;
		Image image = null;
		try {
			// A malformed path leaves url null, which skips both the resource and the URL attempts
			// and goes straight to the failure message.
			url = new URL(getDocumentBase(), path);
		} catch (MalformedURLException _ex) {
		}
		try {
			InputStream resourceAsStream = url == null ? null : getClass().getResourceAsStream(url.toString());
			if (resourceAsStream != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
				byte buffer[] = new byte[512];
				int p = 0;
				byte[] raw = null;
				try {
					// Reads 512-byte chunks until read returns -1; an IOException discards the
					// bytes, so the URL attempts run next.
					while (p == 0) {
						int r = resourceAsStream.read(buffer, 0, 512);
						if (r != -1) {
							out.write(buffer, 0, r);
							out.flush();
						} else {
							p = 1;
						}
					}
					raw = out.toByteArray();
					out.close();
					resourceAsStream.close();
				} catch (IOException _ex) {
					raw = null;
				}
				System.gc();
				if (raw != null) {
					image = getToolkit().createImage(raw);
					prepareImage(image, this);
				}
			}
		} catch (NoSuchMethodError _ex) {
		} catch (SecurityException _ex) {
		}
		
		// load images via URL
	    if (image == null && url != null) {
	        int attempts = 0;
	    	// Even attempts use the default toolkit and odd ones the applet's getImage. A tracker
	    	// error clears image and continues to the next attempt, up to five; a clean load sets
	    	// attempts to 6, which exceeds the limit and ends the loop.
	    	do {
	            try {
	                if (attempts % 2 == 0)
	                    image = Toolkit.getDefaultToolkit().getImage(url);
	                else
	                	image = getImage(url);
		            ++attempts;
		            MediaTracker tracker = new MediaTracker(this);
		            this.notifyAll();
		            Thread.yield();
	                try {
	                    tracker.addImage(image, 0);
	                    tracker.waitForID(0);
	                } catch (InterruptedException _ex) {
	                	image = null;
	                }
	                if (tracker.isErrorID(0)) {
	                	image = null;
	                    continue;
	                }
	                // we have a complete image, so let's terminate this loop!
	                attempts = 6;
	            } catch (NullPointerException _ex) {
	            	System.gc();
	            }
		 } while(attempts < 5);
	    }
	    
		// if we didn't load an image, display a warning and pause
		if (image == null) {
			int timer = 0;
			do {
				showStatus(decodeText("2t\023F\010[") + path
						+ decodeText("[w\035UM\035v\007O\011"));
				try {
					Thread.sleep(250L);
				} catch (InterruptedException _ex) {
				}
			} while (++timer != 25);
			return image;
		}

		// wait until the image reports a width
		while (image.getWidth(this) < 0) {
			this.notifyAll();
			Thread.yield();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException _ex) {
			}
		}
		return image;
	}

	/**
	 * Sizes the pop-up frame so its content area is exactly frameWidth by frameHeight, with insets
	 * added on each side; resizing is enabled only around the resize call. The position comes from
	 * two parameters, and new Integer throws NumberFormatException if either is missing.
	 */
	void resizeFrame() {
		Insets insets = frame.insets();
		frame.setResizable(true);
		frame.resize((frameWidth + insets.left) + insets.right,
					frameHeight + insets.bottom + insets.top);
		frame.repaint();
		frame.validate();
		frame.setResizable(false);
		frame.move(new Integer(getParameter(decodeText("\035k\023L\010\003"))), 
				new Integer(getParameter(decodeText("\035k\023L\010\002"))));
	}

	/**
	 * Retries loadTextInternal once if it throws NoSuchMethodError.
	 */
	public void loadText(String path, int mode) {
		try {
			loadTextInternal(path, mode);
		} catch (NoSuchMethodError _ex) {
			loadTextInternal(path, mode);
		}
	}

	/**
	 * Reads the whole resource at url into bytes. Mode 0 joins them into displayText; any other
	 * mode splits them into textLines. A malformed URL or a read error returns without setting
	 * either field, so setupText leaves showText off.
	 */
	public void loadTextInternal(String url, int mode) {
		try {
			URL textUrl = new URL(getDocumentBase(), url);
			try {
				DataInputStream input = new DataInputStream(textUrl.openStream());
				if (input != null) {
					ByteArrayOutputStream outBytes = new ByteArrayOutputStream(1024);
					byte[] buffer = new byte[512];
					byte[] rawText = null;
					int totalRead = 0;
					int read = 0;
					int done = 0;
					try {
						do {
							read = input.read(buffer, 0, 512);
							if (read != -1) {
								outBytes.write(buffer, 0, read);
								outBytes.flush();
								totalRead += read;
							} else {
								done = 1;
							}
						} while (done == 0);
						rawText = outBytes.toByteArray();
						outBytes.close();
						outBytes = null;
						input.close();
					} catch (IOException _ex) {
						return;
					}
					System.gc();
					int charCount = 0;
					if (mode == 0) {
						// Mode 0 turns CR and LF into spaces so the file scrolls as one line;
						// bytes are decoded with the platform default charset.
						for (charCount = 0; charCount < totalRead; charCount++)
							if (rawText[charCount] == 13 || rawText[charCount] == 10)
								rawText[charCount] = 32;

						try {
							displayText = new String(rawText);
						} catch (NoSuchMethodError _ex) {
							displayText = new String(rawText, 0);
						}
						return;
					}
					// Counts one line per LF plus one for a last line without LF; the count starts
					// one too high, hence the array size lineCount - 1. Example: "a\nb" gives 2 +
					// 1 = 3, so two lines; "a\nb\n" gives 1 + 2 = 3, also two; an empty file gives
					// 1 and no lines.
					int lineCount = totalRead > 0 && rawText[totalRead - 1] != 10 ? 2 : 1;
					for (charCount = 0; charCount < totalRead; charCount++) {
						if (rawText[charCount] != 10)
							continue;
						lineCount++;
					}
					textLines = new String[lineCount - 1];
					int[] lineStart = new int[lineCount + 1];
					int[] lineLength = new int[lineCount + 1];
					lineStart[0] = 0;
					int i = 0;
					byte prevByte = 0;
					// Records each line's start and length; a CR just before the LF is left out of
					// the length, so CRLF files give the same lines as LF files.
					for (charCount = 0; charCount < totalRead; charCount++) {
						byte cByte = rawText[charCount];
						if (cByte == 10) {
							lineStart[i + 1] = charCount + 1;
							if (prevByte == 13)
								lineLength[i] = (charCount - lineStart[i]) - 1;
							else
								lineLength[i] = charCount - lineStart[i];
							i++;
						}
						prevByte = cByte;
					}

					// Covers the tail after the last LF; for a file ending in LF this has length 0
					// and is never copied, since only lineCount - 1 lines are built.
					lineLength[i] = totalRead - lineStart[i];
					try {
						int k;
						for (k = 0; k < lineCount - 1; k++) {
							try {
								textLines[k] = new String(rawText, lineStart[k],
										lineLength[k]);
							} catch(NoSuchMethodError _ex) {
								textLines[k] = new String(rawText, 0, lineStart[k], 
										lineLength[k]);
							}
						}
					} catch (StringIndexOutOfBoundsException _ex) {
						textLines = null;
					}
				}
			} catch (IOException _ex) {
			}
		} catch (MalformedURLException _ex) {
		}
	}

	/**
	 * Advances the single-line scroller by one frame: draws displayText at textX, moves it left by
	 * scrollStep, and returns it to the right edge once it has fully left the view.
	 */
	public void drawScrollText(Graphics g) {
		g.setFont(textFont);
		if (bounceAmplitude == 0) {
			textY = textBaseY;
		} else {
			// bounceAngle is measured so that 180 is a full sine period (angle / 90 * pi), and the
			// absolute value makes the text hop up from textBaseY. Example: bounceAngle 45 gives
			// sin(pi/2) = 1, a rise of the full bounceAmplitude.
			bounceAngle += bounceStep;
			textY = textBaseY - (int) Math.abs(bounceAmplitude
					* Math.sin(bounceAngle / 90D * Math.PI));
		}
		if (wobbleAmplitude != 0) {
			// Builds the wave in the strip below the view, since the back buffer is taller than
			// the view. First each 1-pixel column is copied from its wave height into the band at
			// viewHeight. Then the text is drawn into the band, and each column is copied back up
			// by wobbleDown to its own wave height, keeping the background behind the text.
			for (int col = 0; col < textAreaWidth; col++) {
				int bandY = wobbleUp[scrollIndex + col];
				g.copyArea(col, bandY, 1, scrollBandHeight, 0, 
						viewHeight - bandY);
			}

			if (shadowText) {
				g.setColor(shadowColor);
				g.drawString(displayText, textX + 1, viewHeight
						+ fontHeight + 1);
			}
			g.setColor(textColor);
			g.drawString(displayText, textX, viewHeight + fontHeight);
			for (int col = 0; col < textAreaWidth; col++)
				g.copyArea(col, viewHeight, 1, scrollCopyHeight, 0, 
						wobbleDown[scrollIndex + col]);

			// Shifting the phase each frame moves the wave; adding 360 keeps scrollIndex in
			// 0..360, the range the tables are sized for, when scrollSpeed is at most 360.
			scrollIndex -= scrollSpeed;
			if (scrollIndex < 0)
				scrollIndex += 360;
		} else {
			if (shadowText) {
				g.setColor(shadowColor);
				g.drawString(displayText, textX + 1, textY + 1);
			}
			g.setColor(textColor);
			g.drawString(displayText, textX, textY);
		}
		textX -= scrollStep;
		if (textX < -textWidth)
			textX = textAreaWidth;
	}

	/**
	 * Returning true keeps notifications coming for every image. Only an overlay notification
	 * whose flags equal FRAMEBITS exactly sets imageUpdated; combined flags do not.
	 */
	public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
		if (image == overlayImage) {
			if (infoflags == FRAMEBITS)
				imageUpdated = true;
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Reads every parameter and builds all buffers and tables, and must run before start. Numeric
	 * parameters that are missing and defaulted to the empty string still pass through new
	 * Integer, which throws NumberFormatException for them.
	 */
	public void init() {
		
		String configParam;
		int charIndex;
		String host = null;
		String path = null;
		ready = false;
		setLayout(null);
		addNotify();
		toolkit = getToolkit();
		path = null;
		// init enters statusLoop and never returns unless this parameter is present and starts
		// with the same encoded text as statusText.
		path = getParameter(decodeText("\030k\027E\004\017j"));
		if (path != null) {
			if (!path.startsWith(decodeText("8l\020D \036w\007"))) 
				statusLoop();
		} else {
			statusLoop();
		}
		host = "";
		path = "";
		// The security manager may deny the protocol or host; a SecurityException then substitutes
		// a fixed protocol text or an empty host.
		try {
			path = getDocumentBase().getProtocol();
		} catch (SecurityException _ex) {
			path = decodeText("\023m\006Q");
		}
		try {
			host = getDocumentBase().getHost();
		} catch (SecurityException _ex) {
			host = "";
		}
		// The key is checked only for a non-empty host other than two excluded names, under a
		// protocol other than the excluded one; every other case sets validHost directly.
		if (!path.equalsIgnoreCase(decodeText("\035p\036D")) && 
			host.length() != 0 &&
			!host.equalsIgnoreCase(decodeText("\027v\021@\001\023v\001U")) &&
			!host.equals(decodeText("J+E\017]U)\134\020"))) {
			// A four-character prefix is removed from the host, and below from each unscrambled
			// name, so the two compare without it.
			if (host.startsWith(decodeText("\014n\005\017")))
				host = host.substring(4);
			String outer = "";
			outer = getParameter(decodeText("\011|\025B\002\037|"));
			// The key parameter holds one or more parts split by '+', and is used only when longer
			// than 10 characters. parts receives the index of each '+' and finally the string
			// length, marking each part's end. Example: "abc+defg" gives ends 3 and 8, so the
			// parts are "abc" and "defg".
			if (outer != null && !outer.equals("") && outer.length() > 10) {
				int inc = 1;
				try {
					for (int i = 0; i < outer.length(); i++)
						if (outer.charAt(i) == '+')
							inc++;

				} catch (StringIndexOutOfBoundsException _ex) {
				}
				int parts[] = new int[inc];
				if (inc == 1)
					parts[0] = outer.length();
				else {
					int count = 0;
					try {
						for (int i = 0; i < outer.length(); i++) {
							charIndex = outer.charAt(i);
							if (charIndex == '+') {
								parts[count] = i;
								count++;
							}
						}
					} catch (StringIndexOutOfBoundsException _ex) {
					}
					parts[count] = outer.length();
				}
				String tempParts[] = new String[inc];
				int startIndex = 0;
				for (int i = 0; i < inc; i++) {
					try {
						tempParts[i] = outer.substring(startIndex, parts[i]);
					} catch (StringIndexOutOfBoundsException _ex) {
					}
					startIndex = parts[i] + 1;
				}

				// each part is a scrambled host name followed by an eight-character checksum
				for (int i = 0; i < inc; i++) {
					// outerBufferLen leaves out the trailing check characters. Digits and letters
					// are shifted back by factor within their own range via wrapByte, and '-' and
					// '.' are swapped. factor starts at length mod 7, grows by length mod 3 per
					// character and resets to 1 once above 7.
					int outerBufferLen = tempParts[i].length() - 8;
					byte outerBuffer[] = new byte[outerBufferLen];
					byte checkBuffer[] = new byte[8];
					int k = 0;
					int factor = outerBufferLen % 7;
					int mul = outerBufferLen % 3;
					tempParts[i].getBytes(0, outerBufferLen, outerBuffer, 0);
					tempParts[i].getBytes(outerBufferLen, outerBufferLen + 8,
							checkBuffer, 0);
					for (int j = 0; j < outerBufferLen; j++) {
						int cur = outerBuffer[j];
						if (cur >= 48 && cur <= 57)
							outerBuffer[j] = wrapByte(cur, factor, 48, 57);
						else if (cur >= 65 && cur <= 90)
							outerBuffer[j] = wrapByte(cur, factor, 65, 90);
						else if (cur >= 97 && cur <= 122)
							outerBuffer[j] = wrapByte(cur, factor, 97, 122);
						else if (cur == 45)
							outerBuffer[j] = 46;
						else if (cur == 46)
							outerBuffer[j] = 45;
						factor += mul;
						if (factor > 7)
							factor = 1;
					}

					// The stored check characters are shifted down, by 52 for the first four and
					// 55 for the last four, and compared with the zero-padded sums of the
					// even-index and odd-index unscrambled bytes; only a match lets the name be
					// compared with host.
					int check3 = 0;
					int check4 = 0;
					for (int j = 0; j < 4; j++)
						checkBuffer[j] -= 52;

					for (int j = 4; j < 8; j++)
						checkBuffer[j] -= 55;

					for (int j = k; j < outerBufferLen; j += 2)
						check3 += outerBuffer[j];

					for (int j = 1; j < outerBufferLen; j += 2)
						check4 += outerBuffer[j];

					String piece3 = String.valueOf(check3);
					String piece4 = String.valueOf(check4);
					for (; piece3.length() < 4;)
						piece3 = (new StringBuffer("0")).append(piece3)
								.toString();

					for (; piece4.length() < 4; piece4 = (new StringBuffer("0"))
							.append(piece4).toString())
						;
					byte combined[] = new byte[8];
					piece3.getBytes(k, 4, combined, 0);
					piece4.getBytes(0, 4, combined, 4);
					String comparedCheck = new String(combined, 0);
					if (comparedCheck.equals(new String(checkBuffer, 0))) {
						String decryptedHost = new String(outerBuffer, 0);
						String strippedPart;
						if (decryptedHost.startsWith(decodeText("\014n\005\017")))	
							strippedPart = decryptedHost.substring(4);
						else
							strippedPart = decryptedHost;
						if (host.equalsIgnoreCase(strippedPart))
							validHost = true;
					}
				}

			}
		} else {
			validHost = true;
		}
		path = getParameter(decodeText("\025|\005V\004\025}\035V"));
		if (path.equalsIgnoreCase(decodeText("\002|\001")))
			openInNewWindow = true;
		Component parent;
		// Walks up the component tree to the enclosing Frame, whose cursor the hover code changes;
		// the loop expects such a Frame to exist.
		for (parent = getParent(); !(parent instanceof Frame); parent = parent.getParent());
		parentFrame = (Frame) parent;
		parentFrame.setCursor(Frame.WAIT_CURSOR);
		configParam = getParameter(decodeText("\024o\027S\001\032`"));
		if (configParam != null && !configParam.equalsIgnoreCase("")) {
			overlayImage = loadImage(configParam);
			if (overlayImage != null) {
				configParam = getParameter(decodeText("\024o\027S\001\032`\012"));
				if (configParam == null)
					configParam = "";
				overlayX = new Integer(configParam);
				configParam = getParameter(decodeText("\024o\027S\001\032`\013"));
				if (configParam == null)
					configParam = "";
				overlayY = new Integer(configParam);
			}
		}
		delayText = getParameter(decodeText("\037|\036@\024"));
		if (delayText == null)
			delayText = "";
		frameDelay = new Integer(delayText);
		// Size 7 so links can be indexed by face number 1 to 6 directly.
		faceLinks = new String[7];
		faceLinks[1] = new String(getParameter(decodeText("\027p\034J\134")));
		faceLinks[2] = new String(getParameter(decodeText("\027p\034J_")));
		faceLinks[3] = new String(getParameter(decodeText("\027p\034J^")));
		faceLinks[4] = new String(getParameter(decodeText("\027p\034JY")));
		faceLinks[5] = new String(getParameter(decodeText("\027p\034JX")));
		faceLinks[6] = new String(getParameter(decodeText("\027p\034J[")));
		faceUrl1 = getParameter(decodeText("\035x\021D\134"));
		faceUrl2 = getParameter(decodeText("\035x\021D_"));
		faceUrl3 = getParameter(decodeText("\035x\021D^"));
		faceUrl4 = getParameter(decodeText("\035x\021DY"));
		faceUrl5 = getParameter(decodeText("\035x\021DX"));
		faceUrl6 = getParameter(decodeText("\035x\021D["));
		faceLabels = new String[faceCount];
		for (int i = 0; i < faceCount; i++)
			faceLabels[i] = getParameter(decodeText("\010m\023U\030\010") + (i + 1));

		configParam = getParameter(decodeText("\030|\036M\036\022c\027"));
		if (configParam == null)
			configParam = "";
		cellSizeText = configParam;
		configParam = getParameter(decodeText("\011v\006Y"));
		if (configParam == null)
			configParam = "";
		initRotXText = configParam;
		configParam = getParameter(decodeText("\011v\006X"));
		if (configParam == null)
			configParam = "";
		initRotYText = configParam;
		configParam = getParameter(decodeText("\011v\006["));
		if (configParam == null)
			configParam = "";
		initRotZText = configParam;
		configParam = getParameter(decodeText("\031~\000D\011"));
		if (configParam == null)
			configParam = "";
		redText = configParam;
		configParam = getParameter(decodeText("\031~\025S\010\036w"));
		if (configParam == null)
			configParam = "";
		greenText = configParam;
		configParam = getParameter(decodeText("\031~\020M\030\036"));
		if (configParam == null)
			configParam = decodeText("K");
		blueText = configParam;
		bufferText = getParameter(decodeText("\031l\024G\010\011"));
		if (bufferText.equalsIgnoreCase(decodeText("\002|\001")))
			useBackBuffer = true;
		else
			useBackBuffer = false;
		gcIntervalText = getParameter(decodeText("\034z"));
		runPriorityText = getParameter(decodeText("\013k\033N\037\022m\013"));
		loadPriorityText = getParameter(decodeText("\027v\023E\035\011p\035S\004\017`"));
		// gcInterval below 0 becomes 0, which turns periodic garbage collection off in run; both
		// priorities are clamped to the Thread range 1..10.
		gcInterval = new Integer(gcIntervalText);
		runPriority = new Integer(runPriorityText);
		loadPriority = new Integer(loadPriorityText);
		if (gcInterval < 0)
			gcInterval = 0;
		if (runPriority > 10)
			runPriority = 10;
		else if (runPriority < 1)
			runPriority = 1;
		if (loadPriority > 10)
			loadPriority = 10;
		else if (loadPriority < 1)
			loadPriority = 1;
		cellSize = new Integer(cellSizeText);
		// Rotation parameters are hundredths of a radian per frame: 5 gives 0.05.
		initRotX = new Float(initRotXText).floatValue() / 100F;
		initRotY = new Float(initRotYText).floatValue() / 100F;
		initRotZ = new Float(initRotZText).floatValue() / 100F;
		red = new Integer(redText).intValue();
		green = new Integer(greenText).intValue();
		blue = new Integer(blueText).intValue();
		// Packs the colour with a 0xff top byte, so background reads as -1 in the hit test.
		// Example: 255, 128, 0 gives 0xffff8000.
		bgColor = 0xff000000 | red << 16 | green << 8 | blue;
		if (cellSize > 8)
			cellSize = 8;
		else if (cellSize < 1)
			cellSize = 1;
		configParam = getParameter(decodeText("\025|\005G\037\032t\027"));
		if (configParam == null)
			configParam = "";
		if (configParam.equalsIgnoreCase(decodeText("\002|\001")))	{
			useFrame = true;
			frameWidth = new Integer(getParameter(decodeText("\035k\023L\010\014p\026U\005")));
			frameHeight = new Integer(getParameter(decodeText("\035k\023L\010\023|\033F\005\017")));
			configParam = getParameter(decodeText("\032l\006N\036\022c\027"));
			if (configParam == null)
				configParam = "";
			if (configParam.equalsIgnoreCase(decodeText("\002|\001")))
				autoSize = true;
		} else {
			useFrame = false;
		}
		// In frame mode the grid is sized from the frame parameters, otherwise from the applet's
		// own size.
		if (useFrame) {
			viewWidth = frameWidth;
			viewHeight = frameHeight;
		} else {
			viewWidth = size().width;
			viewHeight = size().height;
		}
		// Example: a 400 x 300 view with cellSize 2 gives a 200 x 150 grid of 30000 cells, centre
		// (100, 75) and edgeOffset 450.
		gridCols = viewWidth / cellSize;
		gridRows = viewHeight / cellSize;
		centerY = gridRows / 2;
		centerX = gridCols / 2;
		edgeOffset = gridRows * 3;
		pixelCount = gridCols * gridRows;
		baseDepth = computeDepthOffset();
		depthBase = baseDepth + 256;
		unusedBuffer = new int[pixelCount];
		pixels = new int[pixelCount];
		for (int i = 0; i < pixelCount; i++)
			pixels[i] = bgColor;

		mouseSensitivity = 0.2F;
		// Each table holds 65536 entries, one per texel of a 256 x 256 texture.
		faceLut1 = new int[65536];
		faceLut2 = new int[65536];
		faceLut3 = new int[65536];
		faceLut4 = new int[65536];
		faceLut5 = new int[65536];
		faceLut6 = new int[65536];
		hoverLut1 = new int[65536];
		hoverLut2 = new int[65536];
		hoverLut3 = new int[65536];
		hoverLut4 = new int[65536];
		hoverLut5 = new int[65536];
		hoverLut6 = new int[65536];
		sineTable = new float[1280];
		projectedVerts = new int[24];
		visibleFaces = new int[faceCount];
		edgeTable = new int[gridRows * 6];
		for (int i = 0; i < sineTableSize; i++) {
			sineTable[i] = (float) Math.sin(i * 2D * Math.PI / sineTableSize);
		}

		for (int i = 0; i < 256; i++) {
			sineTable[i + sineTableSize] = sineTable[i];
		}

		if (useBackBuffer) {
			backBuffer = new int[pixelCount];
			for (int i = 0; i < pixelCount; i++)
				backBuffer[i] = bgColor;

		}
		try {
			createPixelSource();
		} catch (NoSuchMethodError _ex) {
			createPixelSource();
		}
		// setupText must run before the back buffer is created: the buffer is made
		// scrollBandHeight taller than the view, and only the wobble setup inside setupText sets
		// that height.
		setupText();
		bufferImage = createImage(viewWidth, viewHeight + scrollBandHeight);
		backGraphics = bufferImage.getGraphics();
		if (useFrame) {
			frame = new Frame(getParameter(decodeText("\035k\023L\010\017p\006M\010")));
			frame.add(decodeText("8|\034U\010\011"), this);
		}
		
		if (!validHost) {
			// Created hidden; mouseDown shows it on every click while validHost is false.
			Label warningLabel = new Label(decodeText("/q\033RM\032i\002M\010\0179\033RM\025v\006\001\037\036~\033R\031\036k\027EM\035v\000\001\031\023p\001\001\036\022m\027\017"));
			warningWindow = new Lware(getAppletContext(), warningLabel);
			warningWindow.setTitle(decodeText(".w\000D\012\022j\006D\037\036}"));
			warningWindow.hide();
		}
	}

	/**
	 * Wraps pixels in a gridCols x gridRows image producer. The 24-bit DirectColorModel has only
	 * RGB masks, so every pixel is opaque and the face number in the top byte never shows. The
	 * animated MemoryImageSource, which reuses one image and pushes frames with newPixels, is
	 * tried unless the system property read below starts with the excluded prefix or cannot be
	 * read. When it is skipped or its methods are missing, the anfy producer is used.
	 */
	void createPixelSource() {
		imageSource = new MemoryImageSource(gridCols, gridRows, new DirectColorModel(
						24, 0xff0000, 65280, 255), pixels, 0, gridCols);
		 
		String cls = "";
		try {
			cls = System.getProperty(decodeText("\021x\004@C\015|\000R\004\024w"));
		} catch (SecurityException _ex) {
			cls = decodeText("J7B");
		}
		
		if (!cls.startsWith(decodeText("J7B"))) {
			try {
				imageSource.setAnimated(true);
				imageSource.setFullBufferUpdates(true);
				renderImage = createImage(imageSource);
				imageSource.newPixels();
				animatedProducer = true;
			} catch (NoSuchMethodError _ex) {
				animatedProducer = false;
			}
		} 
		
		if (!animatedProducer) {
			imageSource = null;
			imageProducer = new anfy(gridCols, gridRows, new DirectColorModel(24,
					0xff0000, 65280, 255), pixels, 0, gridCols);
			renderImage = createImage(imageProducer);
		}
	}

	/**
	 * Walks one polygon edge row by row and writes x, u and v for each row it crosses into
	 * edgeTable. x steps in 16.16 fixed point; u and v step in 8.8 with only the integer part
	 * kept. The row at the edge's larger y is never written, and horizontal edges write nothing.
	 * Example: an edge from y 10 to y 14 writes rows 10, 11, 12 and 13.
	 */
	private final void drawEdgeSpan(int x1, int y1, int u1, int v1, 
			int x2, int y2, int u2, int v2) {
		int offset = edgeOffset;
		int[] table = edgeTable;
		if (y1 == y2)
			return;
		if (y2 < y1) {
			// upward edge: stored in the right-hand half of the table, starting at y2
			int rows = y1 - y2;
			int index = y2 + y2 + y2 + offset;
			int stepX = (x1 - x2 << 16) / rows;
			int stepU = (u1 - u2) / rows;
			int stepV = (v1 - v2) / rows;
			int fixedX = x2 << 16;
			do {
				table[index++] = fixedX >> 16;
				table[index++] = u2 & 0xff00;
				table[index++] = v2 & 0xff00;
				fixedX += stepX;
				u2 += stepU;
				v2 += stepV;
			} while (--rows > 0);
			return;
		}
		// downward edge: stored in the left-hand half of the table, starting at y1
		int rows = y2 - y1;
		int index = y1 + y1 + y1;
		int stepX = (x2 - x1 << 16) / rows;
		int stepU = (u2 - u1) / rows;
		int stepV = (v2 - v1) / rows;
		int fixedX = x1 << 16;
		do {
			table[index++] = fixedX >> 16;
			table[index++] = u1 & 0xff00;
			table[index++] = v1 & 0xff00;
			fixedX += stepX;
			u1 += stepU;
			v1 += stepV;
		} while (--rows > 0);
	}

	/**
	 * Loads the six textures one after another, repainting after each so paint can show progress,
	 * then converts them into lookup tables. It returns false before filling any table if any
	 * texture failed. The first texture's width decides the path for all six: exactly 256 means
	 * direct 256 x 256 grabs, anything else is grabbed as 128 x 128 and doubled by expandLut.
	 */
	private final boolean loadImages() {
		mediaTracker = new MediaTracker(this);
		showStatus(decodeText("7v\023E\004\025~RH\000\032~\027RCU7"));
		
		// load each face image and wait until it is fully prepared
		faceTexture1  = loadImage(faceUrl1); 
		// Set after the first load so paint switches from the plain render image to the texture
		// preview.
		imagesPrepared = true;
		waitUntilPrepared(faceTexture1); 
		loadStep = 1;
		repaint(); 
		faceTexture2 = loadImage(faceUrl2); 
		waitUntilPrepared(faceTexture2); 
		loadStep = 2;
		repaint(); 
		faceTexture3 = loadImage(faceUrl3);
		waitUntilPrepared(faceTexture3);
		loadStep = 3;
		repaint();
		faceTexture4 = loadImage(faceUrl4);
		waitUntilPrepared(faceTexture4);
		loadStep = 4;
		repaint();
		faceTexture5 = loadImage(faceUrl5);
		waitUntilPrepared(faceTexture5);
		loadStep = 5;
		repaint();
		faceTexture6 = loadImage(faceUrl6);
		waitUntilPrepared(faceTexture6);
		loadStep = 6;
		repaint();
		if (faceTexture1 == null || faceTexture2 == null || faceTexture3 == null
				|| faceTexture4 == null || faceTexture5 == null || faceTexture6 == null)
			return false;
		// A background image is used only with the buffer option and only when its size equals the
		// grid; its pixels get a 0xff top byte so the hit test reads them as background.
		backgroundUrl = getParameter(decodeText("\031~\033L\014\034|"));
		if (!backgroundUrl.equalsIgnoreCase("")) {
			Image img = loadImage(backgroundUrl);
			if (img != null && useBackBuffer && img.getWidth(this) == gridCols && img.getHeight(this) == gridRows) {
				PixelGrabber grabber = new PixelGrabber(img, 0, 0, gridCols, gridRows, 
					backBuffer, 0, gridCols);
				try {
					grabber.grabPixels();
				} catch (InterruptedException _ex) {
				}
				pixelIndex = 0;
				while (pixelIndex < pixelCount) {
					backBuffer[pixelIndex] |= 0xff000000;
					pixelIndex++;
				}
			}
		}

		if (faceTexture1.getWidth(this) == textureSize) {
			PixelGrabber grabber = new PixelGrabber(faceTexture1, 0, 0, 
					textureSize, textureSize, faceLut1, 0, textureSize);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			grabber = new PixelGrabber(faceTexture2, 0, 0, 
					textureSize, textureSize, faceLut2, 0, textureSize);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			grabber = new PixelGrabber(faceTexture3, 0, 0, 
					textureSize, textureSize, faceLut3, 0, textureSize);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			grabber = new PixelGrabber(faceTexture4, 0, 0, 
					textureSize, textureSize, faceLut4, 0, textureSize);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			grabber = new PixelGrabber(faceTexture5, 0, 0, 
					textureSize, textureSize, faceLut5, 0, textureSize);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			grabber = new PixelGrabber(faceTexture6, 0, 0, 
					textureSize, textureSize, faceLut6, 0, textureSize);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
		} else {
			int texture[] = new int[16384];
			PixelGrabber grabber = new PixelGrabber(faceTexture1, 0, 0, 128, 
					128, texture, 0, 128);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			expandLut(texture, faceLut1);
			grabber = new PixelGrabber(faceTexture2, 0, 0, 128, 128, texture, 
					0, 128);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			expandLut(texture, faceLut2);
			grabber = new PixelGrabber(faceTexture3, 0, 0, 128, 128, texture, 
					0, 128);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			expandLut(texture, faceLut3);
			grabber = new PixelGrabber(faceTexture4, 0, 0, 128, 128, texture, 
					0, 128);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			expandLut(texture, faceLut4);
			grabber = new PixelGrabber(faceTexture5, 0, 0, 128, 128, texture,
					0, 128);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			expandLut(texture, faceLut5);
			grabber = new PixelGrabber(faceTexture6, 0, 0, 128, 128, texture, 
					0, 128);
			try {
				grabber.grabPixels();
			} catch (InterruptedException _ex) {
			}
			expandLut(texture, faceLut6);
		}
		// Textures 2 to 6 are released once copied into their tables; faceTexture1 is kept.
		faceTexture2.flush();
		faceTexture2 = null;
		faceTexture3.flush();
		faceTexture3 = null;
		faceTexture4.flush();
		faceTexture4 = null;
		faceTexture5.flush();
		faceTexture5 = null;
		faceTexture6.flush();
		faceTexture6 = null;
		// The light tables must be built first, because applyLightShade reads faceLut as its
		// source and applyDarkShade then rewrites faceLut in place. The masks put face numbers 1
		// to 6 in the top byte of every entry.
		applyLightShade(faceLut1, hoverLut1, 0x1000000);
		applyLightShade(faceLut2, hoverLut2, 0x2000000);
		applyLightShade(faceLut3, hoverLut3, 0x3000000);
		applyLightShade(faceLut4, hoverLut4, 0x4000000);
		applyLightShade(faceLut5, hoverLut5, 0x5000000);
		applyLightShade(faceLut6, hoverLut6, 0x6000000);
		applyDarkShade(faceLut1, 0x1000000);
		applyDarkShade(faceLut2, 0x2000000);
		applyDarkShade(faceLut3, 0x3000000);
		applyDarkShade(faceLut4, 0x4000000);
		applyDarkShade(faceLut5, 0x5000000);
		applyDarkShade(faceLut6, 0x6000000);
		return true;
	}

	/**
	 * Scan-converts the quad that starts at faceIndex in faceVertexIndices. The four edges fill
	 * edgeTable with corner (u, v) of (255,255), (255,0), (0,0) and (0,255) in 8.8 form. Then each
	 * row from minY to maxY - 1 is filled left to right, stepping u and v linearly across the
	 * span.
	 */
	private final void drawFace(int faceIndex, int[] texture) {
		int x1 = projectedVerts[faceVertexIndices[faceIndex]];
		int y1 = projectedVerts[faceVertexIndices[faceIndex++] + 1];
		int x2 = projectedVerts[faceVertexIndices[faceIndex]];
		int y2 = projectedVerts[faceVertexIndices[faceIndex++] + 1];
		int x3 = projectedVerts[faceVertexIndices[faceIndex]];
		int y3 = projectedVerts[faceVertexIndices[faceIndex++] + 1];
		int x4 = projectedVerts[faceVertexIndices[faceIndex]];
		int y4 = projectedVerts[faceVertexIndices[faceIndex++] + 1];
		int minY = 0;
		int maxY = 0;
		if (y1 > y2) {
			minY = y2;
			maxY = y1;
		} else {
			minY = y1;
			maxY = y2;
		}
		if (minY > y3)
			minY = y3;
		else if (maxY < y3)
			maxY = y3;
		if (minY > y4)
			minY = y4;
		else if (maxY < y4)
			maxY = y4;
		// A face covering no rows has nothing to draw, and the row loop below needs at least one
		// row.
		int rows = maxY - minY;
		if (rows <= 0)
			return;
		// trace the four edges; texture corners are 8.8 fixed-point u/v
		drawEdgeSpan(x1, y1, 0xff00, 0xff00, x2, y2, 0xff00, 0);
		drawEdgeSpan(x2, y2, 0xff00, 0, x3, y3, 0, 0);
		drawEdgeSpan(x3, y3, 0, 0, x4, y4, 0, 0xff00);
		drawEdgeSpan(x4, y4, 0, 0xff00, x1, y1, 0xff00, 0xff00);
		int gridCols = this.gridCols;
		int[] table = edgeTable;
		int[] pixels = this.pixels;
		// Starts one row above minY because the loop adds gridCols before writing.
		int rowOffset = (minY - 1) * gridCols;
		int tableIndex1 = minY + minY + minY;
		int tableIndex2 = tableIndex1 + edgeOffset;
		do {
			rowOffset += gridCols;
			int xStart = table[tableIndex1++];
			int xLen = table[tableIndex2++] - xStart;
			int u1 = table[tableIndex1++];
			int u2 = table[tableIndex2++];
			int v1 = table[tableIndex1++];
			int v2 = table[tableIndex2++];
			// Spans of zero or negative length are skipped; the divisions below need xLen above 0.
			if (xLen > 0) {
				int du = (u2 - u1) / xLen;
				int dv = (v2 - v1) / xLen;
				do {
					// The 0xff00 mask already leaves v's integer part multiplied by 256, and u's
					// integer part is shifted down. Example: u1 0xff00 and v1 0x8000 give 0x8000 +
					// 255, texel row 128, column 255.
					pixels[rowOffset + xStart++] = texture[(v1 & 0xff00) + (u1 >> 8)];
					u1 += du;
					v1 += dv;
				} while (--xLen > 0);
			}
		} while (--rows > 0);
	}

	/**
	 * Darkens in place by dividing each channel by 1.3. For bright texels (channel sum above 600)
	 * k is negative, so subtracting it lifts them back a little. Example: white sums to 765, so k
	 * = (200 - 255) / 4 = -13 and each channel becomes 196 + 13 = 209. Values clamp at 0, and the
	 * face mask fills the top byte.
	 */
	void applyDarkShade(int lut[], int mask) {
		int k;
		for (int i = 0; i < 65536; i++) {
			int r = (lut[i] & 0xff0000) >> 16;
			int g = (lut[i] & 0xff00) >> 8;
			int b = lut[i] & 0xff;
			int sum = r + g + b;
			if (sum > 600)
				k = (200 - sum / 3) / 4;
			else
				k = 0;
			r = (int) (r / 1.3F) - k;
			g = (int) (g / 1.3F) - k;
			b = (int) (b / 1.3F) - k;
			if (r < 0)
				r = 0;
			if (g < 0)
				g = 0;
			if (b < 0)
				b = 0;
			lut[i] = r << 16 | g << 8 | b | mask;
		}

	}

	/**
	 * Brightens src into dst: each channel is multiplied by 1.2 and k is added, where k is
	 * positive for texels summing below 600 and larger the darker they are. Example: 100/100/100
	 * sums to 300, so k = (200 - 100) / 3 = 33 and each channel becomes 120 + 33 = 153; black
	 * becomes 66. Values clamp at 255.
	 */
	void applyLightShade(int src[], int dst[], int mask) {
		int k;
		for (int i = 0; i < 65536; i++) {
			int r = (src[i] & 0xff0000) >> 16;
			int g = (src[i] & 0xff00) >> 8;
			int b = src[i] & 0xff;
			int sum = r + g + b;
			if (sum < 600)
				k = (200 - sum / 3) / 3;
			else
				k = 0;
			r = (int) (r * 1.2F) + k;
			g = (int) (g * 1.2F) + k;
			b = (int) (b * 1.2F) + k;
			if (r > 255)
				r = 255;
			if (g > 255)
				g = 255;
			if (b > 255)
				b = 255;
			dst[i] = r << 16 | g << 8 | b | mask;
		}
	}

	/**
	 * While validHost is false, a click only brings up the warning window. Otherwise the face
	 * under the click is looked up, unless the pointer has left. A non-empty link for that face is
	 * resolved against the document base and opened, in the named target when the new-window
	 * option is on.
	 */
	public final synchronized boolean mouseDown(Event event, int x, int y) {
		if (!validHost) {
			warningWindow.show();
			warningWindow.toFront();
			warningWindow.requestFocus();
		} else {
			if (!mouseOut)
				hoverFace = (pixels[x / cellSize + (y / cellSize) * gridCols] & 0xff000000) >> 24;
			if (hoverFace == -1) {
				showStatus("");
			} else {
				URL url = null;
				if (!faceLinks[hoverFace].equalsIgnoreCase("")) {
					showStatus(faceLabels[hoverFace - 1]);
					try {
						url = new URL(getDocumentBase(), faceLinks[hoverFace]);
					} catch (MalformedURLException _ex) {
						showStatus(decodeText("2w\004@\001\022}RM\004\025r"));
						return true;
					}
					if (openInNewWindow) 
						getAppletContext().showDocument(url, 
								getParameter(decodeText("\017x\000F\010\017")));
					else
						getAppletContext().showDocument(url);
				}
			}
		}
		return true;
	}

	public final boolean mouseEnter(Event event, int x, int y) {
		mouseOut = false;
		return true;
	}

	/**
	 * Cuts the mouse-set speeds to a tenth so the cube slows, and clears hover. mouseActive stays
	 * set, so the initial speeds return only after the 10 s timeout in updateRotation.
	 */
	public final boolean mouseExit(Event event, int x, int y) {
		rotationX /= 10F;
		rotationY /= 10F;
		rotationZ /= 10F;
		mouseOut = true;
		hoverFace = -1;
		return true;
	}

	/**
	 * Records the time of activity and clamps the position to the view so the grid lookup stays
	 * inside. It updates hover feedback unless a frame is being drawn, and turns the offset from
	 * the view centre into rotation speeds.
	 */
	public synchronized boolean mouseMove(Event event, int mouseX, int mouseY) {
		lastMouseTime = System.currentTimeMillis();
		mouseActive = true;
		if (mouseX > viewWidth - 1)
			mouseX = viewWidth - 1;
		if (mouseY > viewHeight - 1)
			mouseY = viewHeight - 1;
		if (!inUpdate) {
			if (!mouseOut)
				hoverFace = (pixels[mouseX / cellSize + (mouseY / cellSize)
						* gridCols] & 0xff000000) >> 24;
			if (hoverFace == -1) {
				parentFrame.setCursor(Frame.DEFAULT_CURSOR);
				showStatus("");
			} else {
				if (faceLinks[hoverFace].equalsIgnoreCase("")) {
					parentFrame.setCursor(Frame.DEFAULT_CURSOR);
				} else if (parentFrame.getCursorType() != Frame.HAND_CURSOR) {
					parentFrame.setCursor(Frame.HAND_CURSOR);
				}
				showStatus(faceLabels[hoverFace - 1]);
			}
		}
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		// Speed grows linearly with distance from the centre, up to mouseSensitivity at an edge.
		// Example: viewHeight 200 and mouseY 0 give (100 - 0) * 0.2 / 200 * 2 = 0.2 rad per frame
		// about x; the pointer at the centre gives 0.
		rotationX = (viewHeight / 2 - mouseY) * mouseSensitivity / viewHeight * 2.0F;
		rotationY = (viewWidth / 2 - mouseX) * -mouseSensitivity / viewWidth * 2.0F;
		rotationZ = 0.0F;
		return true;
	}

	/**
	 * Before ready, draws a loading screen: the latest loaded texture scaled to the view, or the
	 * render image before any texture, with two centred captions in white over a one-pixel black
	 * shadow. After ready it redraws the current frame, overlay and text the same way run does.
	 */
	public void paint(Graphics g) {
		if (!ready) {
			if (imagesPrepared) {
				switch (loadStep) {
				default:
					break;
	
				case 1:
					backGraphics.drawImage(faceTexture1, 0, 0, viewWidth, viewHeight, this);
					break;
	
				case 2:
					backGraphics.drawImage(faceTexture2, 0, 0, viewWidth, viewHeight, this);
					break;
	
				case 3:
					backGraphics.drawImage(faceTexture3, 0, 0, viewWidth, viewHeight, this);
					break;
	
				case 4:
					backGraphics.drawImage(faceTexture4, 0, 0, viewWidth, viewHeight, this);
					break;
	
				case 5:
					backGraphics.drawImage(faceTexture5, 0, 0, viewWidth, viewHeight, this);
					break;
	
				case 6:
					backGraphics.drawImage(faceTexture6, 0, 0, viewWidth, viewHeight, this);
					break;
				}
			} else if (cellSize == 1)
				backGraphics.drawImage(renderImage, 0, 0, this);
			else {
				prepareRenderImage();
				backGraphics.drawImage(renderImage, 0, 0, viewWidth, viewHeight, this);
			}
			backGraphics.setColor(Color.black);
			backGraphics.drawString(decodeText("8l\020D"), viewWidth / 2 - 16 + 1,
					viewHeight / 2 - 4 - 6 + 1);
			backGraphics.drawString(
					decodeText("7v\023E\004\025~"),
					(viewWidth / 2 - 20) + 1, (viewHeight / 2) + 2 + 1);
			backGraphics.setColor(Color.white);
			backGraphics.drawString(decodeText("8l\020D"), viewWidth / 2 - 16,
					viewHeight / 2 - 4 - 6);
			backGraphics.drawString(decodeText("7v\023E\004\025~"),
					viewWidth / 2 - 20, viewHeight / 2 + 2);
			g.drawImage(bufferImage, 0, 0, this);
		} else // was ready
		if (renderImage != null) {
			if (cellSize == 1)
				backGraphics.drawImage(renderImage, 0, 0, this);
			else {
				prepareRenderImage();
				backGraphics.drawImage(renderImage, 0, 0, viewWidth, viewHeight, this);
			}
			if (overlayImage != null)
				drawOverlay();
			if (showText)
				drawCurrentMode(backGraphics);
			g.drawImage(bufferImage, 0, 0, this);
		}
	}

	/**
	 * For an animated overlay, waits with yields and 8 ms sleeps until imageUpdate reports a new
	 * frame, then consumes the flag, so drawing keeps pace with the overlay's own frames.
	 */
	public synchronized void drawOverlay() {
		if (overlayAnimated) {
			notifyAll();
			do {
				if (imageUpdated)
					break;
				Thread.yield();
				try {
					Thread.sleep(8L);
				} catch (InterruptedException _ex) {
				}
			} while (true);
			imageUpdated = false;
		}
		backGraphics.drawImage(overlayImage, overlayX, overlayY, this);
	}

	/**
	 * Starts loading a copy scaled to the view size, then spins until checkImage reports any of
	 * FRAMEBITS, ALLBITS, ERROR or ABORT (the 0xf0 bits), so an error also ends the wait.
	 */
	public synchronized void waitUntilPrepared(Image prepImage) {
		int prepBits = 0;
		prepareImage(prepImage, viewWidth, viewHeight, this);
		notifyAll();
		do {
			if ((prepBits & 0xf0) != 0)
				break;
			Thread.yield();
			prepBits = checkImage(prepImage, viewWidth, viewHeight, this);
		} while (true);
	}

	/**
	 * Called for every frame drawn when cellSize is above 1, so the scaled copy is complete before
	 * drawImage uses it; the same 0xf0 bits end the wait.
	 */
	public synchronized void prepareRenderImage() {
		int prepBits = 0;
		prepareImage(renderImage, viewWidth, viewHeight, this);
		notifyAll();
		do {
			if ((prepBits & 0xf0) != 0)
				break;
			Thread.yield();
			prepBits = checkImage(renderImage, viewWidth, viewHeight, this);
		} while (true);
	}

	/**
	 * Pushes the current pixels into the image: newPixels for the animated MemoryImageSource,
	 * otherwise a new production run of the anfy producer for its consumer.
	 */
	public final void produceFrame() {
		try {
			if (animatedProducer)
				imageSource.newPixels();
			else
				imageProducer.startProduction(imageProducer.getConsumer());
		} catch (NoSuchMethodError _ex) {
		}
	}

	/**
	 * Doubles a 128 x 128 texture to 256 x 256: each source pixel is written twice across
	 * (pixelIndex >> 1), and each finished row is copied to the row below. 128 source rows give
	 * 256 rows, 65536 entries. Example: output row 2, column 5 reads source row 1, column 2.
	 */
	private final void expandLut(int[] src, int[] dst) {
		int srcIndex = 0;
		int dstIndex = 0;
		int p = 0;
		do {
			p = dstIndex;
			pixelIndex = 0;
			do {
				dst[dstIndex + pixelIndex] = src[srcIndex + (pixelIndex >> 1)];
				pixelIndex++;
			} while (pixelIndex < textureSize);
			dstIndex += textureSize;
			pixelIndex = 0;
			do {
				dst[dstIndex + pixelIndex] = dst[p + pixelIndex];
				pixelIndex++;
			} while (pixelIndex < textureSize);
			dstIndex += textureSize;
			srcIndex += 128;
		} while (dstIndex < 65536);
	}

	/**
	 * Builds this frame's rotation from rotationX/Y/Z in radians, folds it into rotationMatrix,
	 * then rotates and projects all eight corners. Screen position is rotated * 256 / (z +
	 * depthBase) plus the centre, in grid cells.
	 */
	private final void updateMatrix() {
		int count = vertexCount;
		int inIndex = 0;
		int outIndex = 0;
		float sinX = (float) Math.sin(rotationX);
		float cosX = (float) Math.cos(rotationX);
		float sinY = (float) Math.sin(rotationY);
		float cosY = (float) Math.cos(rotationY);
		float sinZ = (float) Math.sin(rotationZ);
		float cosZ = (float) Math.cos(rotationZ);
		float sinX_sinZ = sinX * sinZ;
		float sinX_cosZ = sinX * cosZ;
		rot00 = cosY * cosZ + sinX_sinZ * sinY;
		rot01 = sinX_cosZ * sinY - sinZ * cosY;
		rot02 = sinY * cosX;
		rot10 = sinZ * cosX;
		rot11 = cosX * cosZ;
		rot12 = -sinX;
		rot20 = sinX_sinZ * cosY - sinY * cosZ;
		rot21 = sinY * sinZ + sinX_cosZ * cosY;
		rot22 = cosX * cosY;
		// Multiplies the stored orientation by the new rotation, so the small per-frame turns add
		// up over time.
		float m00 = rotationMatrix[0] * rot00 + rotationMatrix[1] * rot10
				+ rotationMatrix[2] * rot20;
		float m01 = rotationMatrix[0] * rot01 + rotationMatrix[1] * rot11
				+ rotationMatrix[2] * rot21;
		float m02 = rotationMatrix[0] * rot02 + rotationMatrix[1] * rot12
				+ rotationMatrix[2] * rot22;
		float m10 = rotationMatrix[3] * rot00 + rotationMatrix[4] * rot10
				+ rotationMatrix[5] * rot20;
		float m11 = rotationMatrix[3] * rot01 + rotationMatrix[4] * rot11
				+ rotationMatrix[5] * rot21;
		float m12 = rotationMatrix[3] * rot02 + rotationMatrix[4] * rot12
				+ rotationMatrix[5] * rot22;
		float m20 = rotationMatrix[6] * rot00 + rotationMatrix[7] * rot10
				+ rotationMatrix[8] * rot20;
		float m21 = rotationMatrix[6] * rot01 + rotationMatrix[7] * rot11
				+ rotationMatrix[8] * rot21;
		float m22 = rotationMatrix[6] * rot02 + rotationMatrix[7] * rot12
				+ rotationMatrix[8] * rot22;
		rotationMatrix[0] = m00;
		rotationMatrix[1] = m01;
		rotationMatrix[2] = m02;
		rotationMatrix[3] = m10;
		rotationMatrix[4] = m11;
		rotationMatrix[5] = m12;
		rotationMatrix[6] = m20;
		rotationMatrix[7] = m21;
		rotationMatrix[8] = m22;
		do {
			float x = cubeVertices[inIndex++];
			float y = cubeVertices[inIndex++];
			float z = cubeVertices[inIndex++];
			float px = x * m00 + y * m10 + z * m20;
			float py = x * m01 + y * m11 + z * m21;
			// depthBase is at least 221 for every computeDepthOffset result, above the largest
			// rotated z of about 111 (the corner distance 64 * sqrt 3), so depth stays positive.
			int depth = (int) (x * m02 + y * m12 + z * m22) + depthBase;
			projectedVerts[outIndex++] = (int) (px * (256D / depth) + centerX);
			projectedVerts[outIndex++] = (int) (py * (256D / depth) + centerY);
			projectedVerts[outIndex++] = depth;
		} while (--count > 0);
	}

	/**
	 * Loading runs at loadPriority and animation at runPriority. If a texture fails, a status
	 * message is shown and stop ends the run. Each pass updates the pixels, collects garbage now
	 * and then, pushes the pixels, scales the render image into the back buffer, adds overlay and
	 * text, copies to the screen and then paces the frame.
	 */
	public void run() {
		if (useFrame)
			resizeFrame();
		Thread.currentThread().setPriority(loadPriority);
		showStatus("");
		if (!ready) {
			ready = loadImages();
			if (!ready) {
				showStatus(decodeText(">k\000N\037[u\035@\011\022w\025\001\004\026x\025D\036"));
				stop();
				return;
			}
		}
		Thread.currentThread().setPriority(runPriority);
		showStatus("");
		System.gc();
		lastFrameTime = System.currentTimeMillis();
		Graphics g = getGraphics();
		if (overlayImage != null && !overlayAnimated)
			overlayAnimated = waitForImage();
		parentFrame.setCursor(Frame.DEFAULT_CURSOR);
		// The loop ends only when stop sets animationThread to null.
		do {
			if (animationThread == null)
				break;
			updateFrame();
			// With gcInterval 0 the pre-incremented count does not meet it in practice, so this
			// collection is effectively off.
			if (++frameCount == gcInterval) {
				System.gc();
				frameCount = 0;
			}
			try {
				produceFrame();
			} catch (NoSuchMethodError _ex) { }
			if (cellSize == 1)
				backGraphics.drawImage(renderImage, 0, 0, this);
			else {
				prepareRenderImage();
				backGraphics.drawImage(renderImage, 0, 0, viewWidth, viewHeight, this);
			}
			if (overlayImage != null)
				drawOverlay();
			if (showText)
				drawCurrentMode(backGraphics);
			g.drawImage(bufferImage, 0, 0, this);
			sleepFrame();
		} while (true);
		g.dispose();
	}

	/**
	 * Shifts value down by factor, wrapping anything below tmin to the top of [tmin, tmax].
	 * Example: 'B' (66) with factor 3 in 65..90 gives 63, which wraps to 90 - (65 - 63 - 1) = 89,
	 * 'Y'.
	 */
	byte wrapByte(int value, int factor, int tmin, int tmax) {
		int diff = value - factor;
		if (diff >= tmin)
			return (byte) diff;
		else
			return (byte) (tmax - (tmin - diff - 1));
	}

	/**
	 * Sets up the optional text layer: picks the display mode, loads the text file and turns
	 * showText on only if loading produced text, then reads font, colours and the settings of that
	 * mode. A mode value matching none of the four names leaves displayMode at its earlier value,
	 * 0 on first use.
	 */
	public void setupText() {
		String cfgStr = null;
		showText = false;
		String textPath = getParameter(decodeText("\017|\012U\013\022u\027"));
		if (textPath == null || textPath.equalsIgnoreCase("")) {
			// no text file is configured, so no text is shown
		} else {
			// what's the display mode?
			cfgStr = getParameter(decodeText("\017|\012U\000\024}\027"));
			if (cfgStr == null)
				cfgStr = decodeText("\010z\000N\001\027");
			if (cfgStr.equals(decodeText("\010z\000N\001\027")))
				displayMode = 0;
			else if (cfgStr.equals(decodeText("\027p\034D\036")))
				displayMode = 1;
			else if (cfgStr.equals(decodeText("\001v\035L\004\025")))
				displayMode = 2;
			else if (cfgStr.equals(decodeText("\001v\035L\002\016m")))
				displayMode = 3;

			// load the text from file based on the display mode
			if (displayMode == 0) {
				loadText(textPath, 0);
				if (displayText != null)
					showText = true;
			} else {
				loadText(textPath, 1);
				if (textLines != null)
					showText = true;
			}
		}
		
		
		if (showText) {
			cfgStr = getParameter(decodeText("\017|\012U\036\013|\027E"));
			if (cfgStr == null)
				cfgStr = "";
			scrollStep = new Integer(cfgStr);
			cfgStr = getParameter(decodeText("\035v\034U"));
			if (cfgStr == null)
				cfgStr = decodeText("(x\034R>\036k\033G");
			String fontName = cfgStr;
			// The two style flags add 1 and 2, the values of Font.BOLD and Font.ITALIC, so both
			// together give 3.
			int fontType = 0;
			if (getParameter(decodeText("\031v\036E")).equalsIgnoreCase(
					decodeText("\002|\001")))
				fontType++;
			cfgStr = getParameter(decodeText("\022m\023M\004\030"));
			if (cfgStr == null)
				cfgStr = "";
			if (cfgStr.equalsIgnoreCase(decodeText("\002|\001")))
				fontType += 2;
			cfgStr = getParameter(decodeText("\035v\034U\036\022c\027"));
			if (cfgStr == null)
				cfgStr = "";
			int fontSize = (new Integer(cfgStr)).intValue();
			textFont = new Font(fontName, fontType, fontSize);
			if (getParameter(decodeText("\010q\023E\002\014")).equalsIgnoreCase(
					decodeText("\002|\001"))) 
				shadowText = true;			
			else
				shadowText = false;
			textColor = new Color(
					new Integer(getParameter(decodeText("\017|\012U\037\036}")))
							.intValue(), 
					(new Integer(getParameter(decodeText("\017|\012U\012\011|\027O")))).intValue(), 
					(new Integer(getParameter(decodeText("\017|\012U\017\027l\027")))).intValue());
			
			shadowColor = new Color(
					(new Integer(getParameter(decodeText("\010q\023E\002\014k\027E")))).intValue(), 
					(new Integer(getParameter(decodeText("\010q\023E\002\014~\000D\010\025")))).intValue(), 
					(new Integer(getParameter(decodeText("\010q\023E\002\014{\036T\010")))).intValue());

			// Text layout uses the applet's own size, even in frame mode.
			textAreaWidth = size().width;
			textAreaHeight = size().height;

			if (displayMode == 0) {
				cfgStr = getParameter(decodeText("\017|\012U\024"));
				if (cfgStr == null)
					cfgStr = "";
				textBaseY = (new Integer(cfgStr)).intValue();
				if (textBaseY < 0)
					textBaseY = 0;
				cfgStr = getParameter(decodeText("\031v\007O\016\036"));
				if (cfgStr == null)
					cfgStr = "";
				bounceAmplitude = (new Integer(cfgStr)).intValue();
				cfgStr = getParameter(decodeText("\031v\007O\016\036j\002D\010\037"));
				if (cfgStr == null)
					cfgStr = "";
				bounceStep = (new Integer(cfgStr)).intValue();
				cfgStr = getParameter(decodeText("\014x\004D"));
				if (cfgStr == null)
					cfgStr = "";
				wobbleAmplitude = (new Integer(cfgStr)).intValue();
				cfgStr = getParameter(decodeText("\014x\004D\036\013|\027E"));
				if (cfgStr == null)
					cfgStr = "";
				scrollSpeed = (new Integer(cfgStr)).intValue();
				cfgStr = getParameter(decodeText("\014x\004D\036\017|\002"));
				if (cfgStr == null)
					cfgStr = "";
				wobbleStep = (new Integer(cfgStr)).intValue();
				FontMetrics fm = getGraphics().getFontMetrics(textFont); 
				textWidth = fm.stringWidth(displayText);	
				fontHeight = fm.getHeight();
				fontMaxDescent = fm.getMaxDescent();
				textX = textAreaWidth;
				// Keeps the baseline low enough for the ascent and high enough for the descent, so
				// the whole line stays in the text area.
				if (textBaseY < fontHeight - fontMaxDescent)
					textBaseY = fontHeight - fontMaxDescent;
				else if (textBaseY > textAreaHeight - fontMaxDescent)
					textBaseY = textAreaHeight - fontMaxDescent;
				if (wobbleAmplitude != 0) {
					wobbleUp = new int[textAreaWidth + 360];
					wobbleDown = new int[textAreaWidth + 360];
					// Each entry is the band top for one column phase: a sine stepping wobbleStep
					// degrees per column, scaled by wobbleAmplitude and placed so the band sits
					// over textBaseY. Example: wobbleStep 2 at k 45 gives sin 90 degrees = 1, the
					// full amplitude.
					for (int k = 0; k < textAreaWidth + 360; k++) {
						wobbleUp[k] = (int) (wobbleAmplitude * Math
								.sin((double) wobbleStep * k * Math.PI / 180D))
								- fontHeight - fontMaxDescent + textBaseY;
						wobbleDown[k] = wobbleUp[k] - viewHeight;
					}

					// Starting at 360 and counting down keeps scrollIndex plus any column inside
					// the 360 + width entries.
					scrollIndex = 360;
					scrollBandHeight = fontHeight + fontMaxDescent + 1;
					scrollCopyHeight = scrollBandHeight - 1;
				}
			} else if (displayMode == 1) {
				cfgStr = getParameter(decodeText("\027p\034D\036\013x\021D"));
				if (cfgStr == null)
					cfgStr = "";
				int linePadding = (new Integer(cfgStr)).intValue();
				FontMetrics fm = getGraphics().getFontMetrics(textFont);
				lineSpacing = fm.getHeight() + linePadding;
				lineOffsetsX = new int[textLines.length];
				lineIndex = 0;
				do {
					if (lineIndex >= textLines.length)
						break;
					lineOffsetsX[lineIndex] = (textAreaWidth - fm
							.stringWidth(textLines[lineIndex])) / 2;
					lineIndex++;
				} while (true);
				// Starting at -lineSpacing puts the first line one spacing below the bottom edge.
				textOffsetY = -lineSpacing;
			} else if (displayMode >= 2) {
				cfgStr = getParameter(decodeText("\026p\034R\004\001|"));
				if (cfgStr == null)
					cfgStr = "";
				fontSizeMin = (new Integer(cfgStr)).intValue();
				cfgStr = getParameter(decodeText("\026x\012R\004\001|"));
				if (cfgStr == null)
					cfgStr = "";
				fontSizeMax = (new Integer(cfgStr)).intValue();
				// fontSizes covers sizes fontSizeMin up to fontSizeMax - 1. Example: 10 and 20
				// give ten fonts, sizes 10 to 19. Mode 3 starts at the largest font, mode 2 at the
				// smallest.
				fontCount = fontSizeMax - fontSizeMin;
				textFont = null;
				fontSizes = new Font[fontCount];
				int currSize = fontSizeMin;
				lineIndex = 0;
				do {
					if (lineIndex >= fontCount)
						break;
					fontSizes[lineIndex] = new Font(fontName, fontType, currSize++);
					lineIndex++;
				} while (true);
				scrollCenterX = textAreaWidth / 2.0F;
				scrollCenterY = textAreaHeight / 2.0F;
				if (displayMode == 3)
					fontIndex = fontCount - 1;
				else
					fontIndex = 0;
			}
		}
	}

	/**
	 * Dispatches to the effect for displayMode; modes 2 and 3 share drawFontCycle.
	 */
	public void drawCurrentMode(Graphics g) {
		switch (displayMode) {
		case 0:
			drawScrollText(g);
			break;

		case 1:
			drawLinesScroll(g);
			break;

		default:
			drawFontCycle(g);
			break;
		}
	}

	/**
	 * Creates a thread only when none is set, so repeated start calls add no extra threads; in
	 * frame mode the frame is sized and shown.
	 */
	public synchronized void start() {
		if (animationThread == null) {
			animationThread = new Thread(this);
			animationThread.start();
			if (useFrame) {
				resizeFrame();
				frame.show();
			}
		}
	}

	/**
	 * Hides the frame, clears animationThread so run's loop ends, and waits for the old thread to
	 * finish, unless stop is called from that thread, as run does after a failed load.
	 */
	public synchronized void stop() {
		Thread thread = animationThread;
		if (useFrame)
			frame.hide();
		animationThread = null;
		// the thread ends at run's check; wait releases the lock it may need till then
		while (thread != null && thread.isAlive() && thread != Thread.currentThread())
			try {
				wait(20L);
			} catch (InterruptedException _ex) {
			}
	}

	/**
	 * Draws the visible faces in reverse culling order, each from its hover table when it is the
	 * face under the pointer and from its normal table otherwise. The do-while reads an entry
	 * before testing index, so it relies on at least one face passing the cull.
	 */
	private final void drawFaces() {
		int index = visibleFaceCount;
		do {
			--index;
			int v = visibleFaces[index];
			int face = v >> 2;
			int faceNumber = face + 1;
			if (hoverFace == faceNumber)
				switch (face) {
				case 0:
					drawFace(v, hoverLut1);
					break;

				case 1:
					drawFace(v, hoverLut2);
					break;

				case 2:
					drawFace(v, hoverLut3);
					break;

				case 3:
					drawFace(v, hoverLut4);
					break;

				case 4:
					drawFace(v, hoverLut5);
					break;

				case 5:
					drawFace(v, hoverLut6);
					break;
				}
			else
				switch (face) {
				case 0:
					drawFace(v, faceLut1);
					break;

				case 1:
					drawFace(v, faceLut2);
					break;

				case 2:
					drawFace(v, faceLut3);
					break;

				case 3:
					drawFace(v, faceLut4);
					break;

				case 4:
					drawFace(v, faceLut5);
					break;

				case 5:
					drawFace(v, faceLut6);
					break;
				}
		} while (index > 0);
	}

	/**
	 * Skips the default clear before painting; the back buffer covers the whole view.
	 */
	public final void update(Graphics g) {
		paint(g);
	}

	/**
	 * Moves every line up by scrollStep per frame and draws line c at textAreaHeight - textOffsetY
	 * + c * lineSpacing. Once the offset passes the area height plus all lines, the last line has
	 * left the top and the block restarts below the bottom. Example: height 100, 5 lines and
	 * spacing 20 restart when the offset passes 200.
	 */
	public void drawLinesScroll(Graphics g) {
		g.setFont(textFont);
		textOffsetY += scrollStep;
		if (textOffsetY > textAreaHeight + textLines.length * lineSpacing)
			textOffsetY = -lineSpacing;
		if (shadowText) {
			for (int c = 0; c < textLines.length; c++) {
				String text = textLines[c];
				int x = lineOffsetsX[c];
				int y = textAreaHeight - textOffsetY + c * lineSpacing;
				g.setColor(shadowColor);
				g.drawString(text, x + 1, y + 1);
				g.setColor(textColor);
				g.drawString(text, x, y);
			}

		} else {
			g.setColor(textColor);
			for (int c = 0; c < textLines.length; c++)
				g.drawString(textLines[c], lineOffsetsX[c], textAreaHeight
						- textOffsetY + c * lineSpacing);

		}
	}

	/**
	 * Keeps frames at least 10 ms apart, sleeping 1 ms when the frame already took longer, then
	 * adds frameDelay. lastFrameTime is taken before the frameDelay sleep, so that sleep counts
	 * toward the next 10 ms. Example: a 4 ms frame with frameDelay 20 sleeps 6 then 20 ms, and the
	 * next check finds more than 10 ms gone and sleeps only 1.
	 */
	public synchronized void sleepFrame() {
		Thread.yield();
		toolkit.sync();
		long sleepTime = 10L - (System.currentTimeMillis() - lastFrameTime);
		if (sleepTime > 0L) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException _ex) {
			}
		}
		else {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException _ex) {
			}
		}
		lastFrameTime = System.currentTimeMillis();
		try {
			Thread.sleep(frameDelay);
		} catch (InterruptedException _ex) {
		}
	}

	/**
	 * Draws the current line centred in the current size, then steps fontIndex by scrollStep. Mode
	 * 2 counts up and wraps to 0 past the largest font; mode 3 counts down and wraps to the
	 * largest at 1. Each wrap moves to the next line, and after the last line back to the first.
	 */
	public void drawFontCycle(Graphics g) {
		String text = textLines[textLineIndex];
		g.setFont(fontSizes[fontIndex]);
		FontMetrics fm = g.getFontMetrics(fontSizes[fontIndex]);
		// Places the baseline a quarter of the font height below the area centre.
		int x = (int) (scrollCenterX - fm.stringWidth(text) / 2.0F);
		int y = (int) (scrollCenterY + fm.getHeight() / 4F);
		if (shadowText) {
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y + 1);
		}
		g.setColor(textColor);
		g.drawString(text, x, y);
		if (displayMode == 3) {
			fontIndex -= scrollStep;
			if (fontIndex <= 1) {
				fontIndex = fontCount - 1;
				textLineIndex++;
				if (textLineIndex >= textLines.length)
					textLineIndex = 0;
			}
		} else {
			fontIndex += scrollStep;
			if (fontIndex >= fontCount) {
				fontIndex = 0;
				textLineIndex++;
				if (textLineIndex >= textLines.length)
					textLineIndex = 0;
			}
		}
	}

	
	/**
	 * The key changes with every character, and since XOR undoes itself, running decodeText on its
	 * own output restores the input.
	 */
	private static String decodeText(String text) {
		// XOR with a repeating five-character key
		char chars[] = text.toCharArray();	
		int cnt = chars.length;
		char topkey = '{';
		char key1 = '\031';
		char key2 = 'r';
		char key3 = '!';
		char key4 = 'm';
		for (int k = 0, skip = 0;;) {
			chars[k] = (char) (topkey ^ chars[k]);
			if (cnt == ++k)
				break;
			switch (++skip) {
			case 1:
				topkey = key1;
				break;

			case 2:
				topkey = key2;
				break;

			case 3:
				topkey = key3;
				break;

			case 4:
				topkey = key4;
				break;

			case 5:
				skip = 0;
				topkey = '{';
				break;
			}
		}

		return new String(chars);
	}
}
