import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Stand-in for the browser, its Java plug-in and the page, not a real host: it gives the applet
 * its stub and context, prints the page's JavaScript calls, and plays the page's buttons with
 * commands read from standard input.
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
    static {
        // As the browser's plug-in does, so that the applet can build its javascript: URLs.
        URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("A script is run through showDocument, not opened: " + url);
            }
        });
    }

    private final PrintStream page;

    /** The page's calls, such as soundDetected("1"), are printed on page. */
    public AppletHost(PrintStream page) {
        this.page = page;
    }

    public static void main(String[] args) throws IOException {
        SoundDetectorApplet applet = SoundDetectorApplet.getInstance();
        if (applet == null) {
            System.err.println("No microphone line could be opened");
            System.exit(1);
        }
        applet.setStub(new AppletHost(System.out));

        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = commands.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "start" -> applet.startListening();
                case "stop" -> applet.stopListening();
                case "abort" -> applet.abort();
                case "sensitivity" -> {
                    try {
                        applet.setSoundDetectorSensitivity(Double.parseDouble(words.length > 1 ? words[1] : ""));
                    } catch (NumberFormatException e) {
                        System.err.println("The sensitivity must be a number: " + line);
                    }
                }
                case "heard" -> System.out.println(applet.didHear());
                case "quit" -> applet.killJava();
                default -> System.err.println("Unknown command: " + line
                        + " (start, stop, abort, sensitivity N, heard, quit)");
            }
        }
        applet.killJava();
    }

    /**
     * The script is printed on page and never run, and any URL that is not javascript: is dropped,
     * where a browser would run the script or load the page.
     */
    public void showDocument(URL url) {
        if ("javascript".equals(url.getProtocol())) {
            page.println(url.getFile());
        }
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public boolean isActive() {
        return true;
    }

    /**
     * Null here, where a browser's plug-in gives the page's URL; getCodeBase is null too.
     */
    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    /**
     * Every parameter is null, as if the page's applet tag set none.
     */
    public String getParameter(String name) {
        return null;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
