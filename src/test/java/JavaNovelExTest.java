/*
 * Tests the novel engine from the outside: each test writes a page of applet params and its
 * scenario files into a temporary folder, then opens the page through an AppletViewer whose
 * subclass records sound and page requests in asked. Input is posted as mouse and window events
 * through the system event queue, and flush waits until they are handled. The engine's private
 * fields (rows, flags, pictures, errors) are then read by reflection. open must run before any
 * other helper, and close runs before each reopen and after every test.
 */
import static org.junit.Assert.*;

import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test writes a page and its scenario, opens it as AppletViewer's main does and clicks through it. */
public class JavaNovelExTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	AppletViewer viewer;
	/**
	 * Filled by the viewer subclass in open, and never cleared, so a second open in one test would
	 * keep adding to the same list.
	 */
	List<String> asked = new ArrayList<String>(); // what the engine asked the host for

	/** params: "name=value ..."; files: file name beside the page, then its text (written as Shift_JIS) or bytes. */
	void open(String params, Object... files) throws Exception {
		// Disposes of any earlier viewer, so a test can open several pages in turn.
		close();
		StringBuilder page = new StringBuilder("<APPLET code=\"JavaNovelEx.class\" width=200 height=200>\n");
		// Params are split on spaces, so a value cannot contain one; each token splits at its
		// first '=', and a token with no '=' throws.
		for (String p : params.split(" "))
			if (p.length() > 0)
				page.append("<param name=\"" + p.substring(0, p.indexOf('=')) + "\" value=\"" + p.substring(p.indexOf('=') + 1) + "\">\n");
		write("game/index.html", page.append("</APPLET>\n").toString());
		// files is read in pairs, so an odd count throws; "../pictures/c.k99" resolves to a
		// pictures folder beside game, outside the code base.
		for (int i = 0; i < files.length; i += 2)
			write("game/" + files[i], files[i + 1]);
		// The page has no codebase attribute, so the code base is the game folder; each request is
		// recorded before the stub's own handling runs.
		viewer = new AppletViewer(new File(dir.getRoot(), "game/index.html").toURI().toURL()) {
			public AudioClip getAudioClip(URL url) {
				asked.add("sound " + url);
				return super.getAudioClip(url);
			}

			public void showDocument(URL url, String target) {
				asked.add(url + " " + target);
				super.showDocument(url, target);
			}
		};
		// init and start run here on the test thread; the flush then waits for any events they
		// queued.
		viewer.open();
		flush();
	}

	void write(String name, Object content) throws Exception {
		// Text is written as Shift_JIS so the Japanese scenario lines reach the engine in that
		// encoding.
		byte[] bytes = content instanceof String ? ((String) content).getBytes("Shift_JIS") : (byte[]) content;
		File file = new File(dir.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	@After
	public void close() {
		// isDisplayable is false once the window is disposed, so a test that already closed it
		// does not get stop and destroy a second time.
		if (viewer != null && viewer.frame.isDisplayable())
			viewer.close();
	}

	void flush() throws Exception {
		// The empty task returns only after every event posted before it has been dispatched.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {}
		});
	}

	/** Posts the event to the applet through the event queue, as the window does. */
	void post(AWTEvent e) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
		flush();
	}

	void mouse(int id, int mask, int button, int x, int y) throws Exception {
		// The source is the applet, with a click count of one and no popup trigger.
		post(new MouseEvent(viewer.applet, id, System.currentTimeMillis(), mask, x, y, 1, false, button));
	}

	void click(int x, int y) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, x, y);
		// The release carries an empty mask because no button is still held down.
		mouse(MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1, x, y);
	}

	void rightClick() throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, 10, 10);
		mouse(MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON3, 10, 10);
	}

	void click() throws Exception {
		click(10, 10);
	}

	Object get(String name) throws Exception {
		// getDeclaredField finds only fields declared on the applet's own class, not inherited
		// ones.
		Field f = viewer.applet.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(viewer.applet);
	}

	/** The rows shown, without the empty ones at the end. */
	List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>(Arrays.asList((String[]) get("crt_mes")));
		// Only trailing blanks are removed, so empty rows between shown text stay in the list.
		while (!rows.isEmpty() && rows.get(rows.size() - 1).length() == 0)
			rows.remove(rows.size() - 1);
		return rows;
	}

	boolean flag(int n) throws Exception {
		return ((boolean[]) get("flag"))[n];
	}

	Image image(String name) throws Exception {
		// assertSame relies on the Toolkit handing back the same Image for the same URL.
		return Toolkit.getDefaultToolkit().getImage(new URL(viewer.getCodeBase(), name));
	}

	@Test
	public void startShowsTheFirstPageWithThePageParams() throws Exception {
		// Lines starting with '*', '#' or '/' are expected to show nothing.
		open("start=s.txt font=20 line=6 messageline_y=30",
			"s.txt", "* comment\n# comment\n/ comment\n日本語の文です\n一二三四五六七八九十\n0123456789abcdefghijKLMNO\nWAIT\n");
		assertEquals(20, get("FONT"));
		assertEquals(30, get("MESSAGE_LINE_Y"));
		// The line param sets the row count: line=6 gives six rows.
		assertEquals(6, ((String[]) get("crt_mes")).length);
		// 200 pixels hold 10 characters of 20 pixels: a full row stays whole, a longer line is split
		assertEquals(Arrays.asList("日本語の文です", "一二三四五六七八九十", "0123456789", "abcdefghij", "KLMNO"), rows());
	}

	@Test
	public void clicksAdvanceThroughWAndWait() throws Exception {
		// After W the next click adds to the same page; after WAIT it starts a new one.
		open("start=s.txt", "s.txt", "one\nW\ntwo\n\n \t\nthree\nWAIT\nfour\nWAIT\n");
		assertEquals(Arrays.asList("one"), rows());
		click();
		// The empty scenario line is expected as a single space, and whitespace-only lines are
		// kept as they are.
		assertEquals(Arrays.asList("one", "two", " ", " \t", "three"), rows());
		click();
		assertEquals(Arrays.asList("four"), rows());
	}

	@Test
	public void messageWindowHidesAndShows() throws Exception {
		// A right click hides the message window, and a left click shows it again without
		// advancing.
		open("start=s.txt", "s.txt", "a\nWAIT\nb\nCREAK\nc\nCGWAIT\nd\nWAIT\n");
		rightClick();
		assertEquals(false, get("isMessage"));
		click();
		assertEquals(true, get("isMessage"));
		assertEquals(Arrays.asList("a"), rows());
		click();
		assertEquals(Arrays.asList("b"), rows());
		rightClick(); // ignored after CREAK
		assertEquals(false, get("isMessage"));
		click();
		assertEquals(Arrays.asList("c"), rows());
		assertEquals(false, get("isMessage"));
		// After CGWAIT the first click only shows the window again with the same text; the next
		// one advances.
		click();
		assertEquals(true, get("isMessage"));
		assertEquals(Arrays.asList("c"), rows());
		click();
		assertEquals(Arrays.asList("d"), rows());
	}

	@Test
	public void picturesAndTheirPositions() throws Exception {
		// "G2 none" empties only the second slot, and the other pictures stay.
		open("start=s.txt", "s.txt", "GB bg.png\nG1 c1.png 10 20\nG2 c2.png 30 40\nG3 c3.png 50 60\nx\nWAIT\nG2 none\ny\nWAIT\n");
		assertSame(image("bg.png"), get("backCG"));
		assertSame(image("c1.png"), get("charCG1"));
		assertSame(image("c2.png"), get("charCG2"));
		assertSame(image("c3.png"), get("charCG3"));
		assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60), Arrays.asList(get("cg1_x"), get("cg1_y"), get("cg2_x"), get("cg2_y"), get("cg3_x"), get("cg3_y")));
		click();
		assertNull(get("charCG2"));
		assertSame(image("c1.png"), get("charCG1"));

		open("start=s.txt wait=on", "s.txt", "GB missing.png\nx\nWAIT\n");
		// The failed load is reported later than open returns, so the test polls up to 50 times
		// 100 ms, five seconds, for the message.
		for (int i = 0; i < 50 && get("ErrorMes") == null; i++)
			Thread.sleep(100);
		assertEquals("指定されている画像が読めません", get("ErrorMes"));
	}

	/** A .k99 file: header, palette of 256 colours whose blue part is their index, 4 x 2 pixels. */
	static byte[] k99(String header) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(header);
		out.writeUTF("");
		out.writeInt(256);
		out.writeBoolean(false);
		out.writeInt(0);
		for (int i = 0; i < 256; i++)
			out.writeInt(0xFF000000 | i);
		out.writeInt(4);
		out.writeInt(2);
		// 250, a run of 2, a step of 10 that wraps to 4, a step of 1, a run of 3
		int[] code = {250, 0, 2, 10, 1, 0, 3};
		out.writeInt(code.length);
		for (int c : code)
			out.writeByte(c - 128);
		return bytes.toByteArray();
	}

	@Test
	public void k99PicturesAreDecoded() throws Exception {
		// a picture outside the code base's folder is no class resource and is read through its URL
		open("start=s.txt", "s.txt", "G1 sub.dir/a.k99\nG2 bad.k99\nG3 ../pictures/c.k99\nx\nWAIT\n",
			"sub.dir/a.k99", k99("BakuretuKen99"), "bad.k99", k99("Other"), "../pictures/c.k99", k99("BakuretuKen99"));
		int[] pixels = new int[8];
		new PixelGrabber((Image) get("charCG1"), 0, 0, 4, 2, pixels, 0, 4).grabPixels();
		for (int i = 0; i < 8; i++)
			pixels[i] &= 0xFF;
		assertArrayEquals(new int[] {250, 250, 250, 4, 5, 5, 5, 5}, pixels);
		// The header "Other" is expected to leave the slot empty, with no error shown.
		assertNull(get("charCG2"));
		assertNotNull(get("charCG3"));
		assertNull(get("ErrorMes"));
	}

	@Test
	public void cachePictureIsLoadedBeforeThePageShows() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An all-black 2 x 2 PNG, written in memory and saved beside the page as cache.png.
		javax.imageio.ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		open("start=s.txt", "s.txt", "GC cache.png\ntext\nWAIT\n", "cache.png", png.toByteArray());
		MediaTracker mt = (MediaTracker) get("mt");
		// Tracker ID 1 is complete as soon as open returns, before any click.
		assertEquals(MediaTracker.COMPLETE, mt.statusID(1, false));
		assertEquals(Arrays.asList("text"), rows());
	}

	@Test
	public void soundIsAskedForOnce() throws Exception {
		open("start=s.txt", "s.txt", "SD a.wav\none\nW\ntwo\nWAIT\n");
		String sound = "sound " + new URL(viewer.getCodeBase(), "a.wav");
		// The sound is asked for while the page loads, and the click that follows asks for nothing
		// more.
		assertEquals(Arrays.asList(sound), asked);
		click();
		assertEquals(Arrays.asList("one", "two"), rows());
		assertEquals(Arrays.asList(sound), asked);
	}

	@Test
	public void flagsDecideTheChoicesAndWhereTheyLead() throws Exception {
		// FR is expected to clear flag 5, and NF 2 to clear flag 2. Choice B needs flag 2 and
		// stays hidden, while C, with flag 1 set, leads to c.txt.
		open("start=s.txt", "s.txt", "FG 5\nFR\nFG 1\nFG 2\nNF 2\nIF A 1\n@ a.txt\nIF B 2\n@ a.txt\nIF C ^2:1\n^1 a.txt\n1 c.txt\n@ a.txt\nIF D @\n@ a.txt\nEND\n",
			"c.txt", "chose C\nEND\n");
		assertEquals(Arrays.asList(false, true, false), Arrays.asList(flag(5), flag(1), flag(2)));
		assertEquals(Arrays.asList("A", "C", "D"), rows());
		click(10, 25); // no choice is taken before the pointer has moved onto one
		assertEquals(Arrays.asList("A", "C", "D"), rows());
		mouse(MouseEvent.MOUSE_MOVED, 0, MouseEvent.NOBUTTON, 10, 25);
		click(10, 25);
		assertEquals(Arrays.asList("chose C"), rows());
	}

	@Test
	public void clicksAboveTheMessageAreaTakeNoChoice() throws Exception {
		// messageline_y=100 puts the choice rows at y 100 and below, so a press at y 90 is
		// ignored.
		open("start=s.txt messageline_y=100", "s.txt", "IF A\n@ a.txt\nEND\n", "a.txt", "chose A\nEND\n");
		mouse(MouseEvent.MOUSE_MOVED, 0, MouseEvent.NOBUTTON, 10, 105);
		click(10, 90);
		assertEquals(Arrays.asList("A"), rows());
		click(10, 105);
		assertEquals(Arrays.asList("chose A"), rows());
	}

	@Test
	public void goLoadsTheNextFileOnClick() throws Exception {
		open("start=s.txt", "s.txt", "first\nGO next.txt\nnot shown\n", "next.txt", "second\nEND\n");
		assertEquals(Arrays.asList("first"), rows());
		click();
		assertEquals(Arrays.asList("second"), rows());
	}

	@Test
	public void jpAsksTheHostToShowThePage() throws Exception {
		// JP needs no click: the request is made with target _self while the page opens.
		open("start=s.txt", "s.txt", "JP next.html\n");
		assertEquals(Arrays.asList(new URL(viewer.getCodeBase(), "next.html") + " _self"), asked);
	}

	@Test
	public void errorsAreShown() throws Exception {
		// A page with no start param.
		open("font=18");
		assertEquals("シーンの指定がありません", get("ErrorMes"));
		open("start=missing.txt");
		assertEquals("missing.txt:指定されたゲームファイルが読めません", get("ErrorMes"));
		open("start=s.txt", "s.txt", "text\nFG\n");
		assertEquals("s.txt 2行目でエラー", get("ErrorMes"));
		// an error on a later page of a file loaded later names that file
		open("start=s.txt", "s.txt", "GO b.txt\n", "b.txt", "x\nWAIT\nGB\n");
		click();
		click();
		assertEquals("b.txt 3行目でエラー", get("ErrorMes"));
		// a choice followed by a line that is no "condition file" pair
		open("start=s.txt", "s.txt", "IF A\nbroken\nEND\n");
		// y 5 lies on the first row, the choice A.
		mouse(MouseEvent.MOUSE_MOVED, 0, MouseEvent.NOBUTTON, 10, 5);
		click(10, 5);
		assertEquals("2行目でエラー broken", get("ErrorMes"));
	}

	/** Paints the applet now, on the event thread, into a picture of its size. */
	BufferedImage shot() throws Exception {
		// 200 x 200 matches the page's width and height.
		final BufferedImage shot = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				viewer.applet.paint(shot.getGraphics());
			}
		});
		return shot;
	}

	@Test
	public void stoppingAndStartingAgainAndClosing() throws Exception {
		open("start=s.txt maskframe=on", "s.txt", "text\nWAIT\n");
		rightClick();
		// With maskframe=on and the window hidden, the corner pixel is black.
		assertEquals(Color.black.getRGB(), shot().getRGB(0, 0));
		// the browser stops the applet when the page is left and starts it again on return
		viewer.applet.stop();
		viewer.applet.start();
		// The window's hidden state survives stop and start, so this right click shows it again
		// and the corner takes the frame's colour.
		rightClick();
		assertEquals(Color.white.getRGB(), shot().getRGB(0, 0)); // the message window's frame
		Thread thread = (Thread) get("thread");
		assertTrue(thread.isAlive());
		// The viewer's listener calls close, which stops and destroys the applet, and the engine
		// thread is expected to end within two seconds.
		post(new WindowEvent(viewer.frame, WindowEvent.WINDOW_CLOSING));
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
