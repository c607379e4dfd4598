// Stand-in for the browser's applet host (the Java plug-in), which no longer runs on today's JDK.
// It reads a page's first <applet> tag and does the host's part for it, no more: usage
// java -cp target/classes AppletViewer PAGE.html
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
	static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)(</applet\\s*>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	URL documentBase;
	URL codeBase;
	String code;
	int width, height;
	List<URL> archives = new ArrayList<URL>();
	Map<String, String> params = new HashMap<String, String>();

	Applet applet;
	Frame frame;
	Label status = new Label();
	boolean active;

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -cp target/classes AppletViewer PAGE.html");
			System.exit(2);
		}
		new AppletViewer(new File(args[0]).toURI().toURL()).open();
	}

	/** Reads the page's first applet tag and its params. */
	public AppletViewer(URL page) throws Exception {
		documentBase = page;
		InputStream in = page.openStream();
		String html = new String(in.readAllBytes(), "ISO-8859-1");
		in.close();
		Matcher m = APPLET.matcher(html);
		if (!m.find())
			throw new IllegalArgumentException(page + ": no <applet> tag");
		Map<String, String> attrs = attributes(m.group(1));
		code = attrs.get("code");
		if (code == null)
			throw new IllegalArgumentException(page + ": <applet> has no code");
		if (code.endsWith(".class"))
			code = code.substring(0, code.length() - 6);
		width = Integer.parseInt(attrs.get("width"));
		height = Integer.parseInt(attrs.get("height"));
		String base = attrs.get("codebase");
		codeBase = new URL(page, base == null ? "." : base.endsWith("/") ? base : base + "/");
		String archive = attrs.get("archive");
		if (archive != null)
			for (String jar : archive.split(","))
				archives.add(new URL(codeBase, jar.trim()));
		Matcher p = PARAM.matcher(m.group(2));
		while (p.find()) {
			Map<String, String> param = attributes(p.group(1));
			if (param.get("name") != null)
				params.put(param.get("name").toLowerCase(), param.get("value"));
		}
	}

	static Map<String, String> attributes(String tag) {
		Map<String, String> attrs = new HashMap<String, String>();
		Matcher a = ATTR.matcher(tag);
		while (a.find()) {
			String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
			attrs.put(a.group(1).toLowerCase(), value);
		}
		return attrs;
	}

	/** Loads the applet from the code base, shows it in a window and runs init and start. */
	public void open() throws Exception {
		// The code base and archives are searched first, then the class path that holds the built
		// engine, so that the applet's getResourceAsStream finds files beside the page.
		List<URL> urls = new ArrayList<URL>();
		urls.add(codeBase);
		urls.addAll(archives);
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		applet = (Applet) loader.loadClass(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);

		frame = new Frame(code);
		frame.add(applet, BorderLayout.CENTER);
		frame.add(status, BorderLayout.SOUTH);
		applet.setPreferredSize(new Dimension(width, height));
		frame.setResizable(false);
		frame.pack(); // displayable and laid out, not yet on screen
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		// hidden until init has ended: setBackground paints a visible applet at once
		applet.setVisible(false);
		applet.init();
		applet.setVisible(true);
		frame.setVisible(true);
		active = true;
		applet.start();
	}

	/** Stops and destroys the applet and closes its window. */
	public void close() {
		active = false;
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	/*** AppletStub ***/
	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {}

	/*** AppletContext ***/
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public void showStatus(String text) {
		status.setText(text);
	}

	/** The stand-in does not browse: it prints where the applet sends the browser. */
	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return null;
	}

	public void setStream(String key, InputStream stream) {}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
