/*
 * Runs translation, spelling, version and dictionary jobs against a local server process started
 * from stubs/WebStandIn.java, which logs every request it answers to target/standin.log. The test
 * JVM's HTTP and HTTPS proxy properties and the program's own proxy preferences both point at that
 * server's port, so each job's requests reach it. Each test resets the program through Gui, puts
 * its preferences, launches the main window, starts a job from the window and waits for its thread
 * or dialog to finish before checking text, buttons, files or the log.
 */
package translator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that reach the web services, through the stand-in in stubs/ that the README starts. */
public class WebJobsTest {

	/**
	 * The server prints one line when it listens and then one line per request, method and URL;
	 * tests read it to see which requests were made.
	 */
	private static final File LOG = new File("target/standin.log");
	private static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nHello wrld.\n\n"
			+ "2\n00:00:03,000 --> 00:00:04,000\nGood morning, my friend!\n";
	/**
	 * The expected output ends each block with a blank line, unlike SRT's last block, and has
	 * "Hello wrld." as "Hallo Welt.", so the spelling suggestion is applied before translation.
	 */
	private static final String GERMAN = "1\n00:00:01,000 --> 00:00:02,500\nHallo Welt.\n\n"
			+ "2\n00:00:03,000 --> 00:00:04,000\nGut Morgen, mein Freund!\n\n";
	private static Process standIn;
	private static int port;
	private final Preferences prefs = Preferences.userNodeForPackage(Main.class);

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which is closed again and handed to the server.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The .java file is run by the java launcher as a single source file; the test class path
		// gives it the dictionary resources it serves.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", Gui.CLASS_PATH,
				"stubs/WebStandIn.java", "" + port).redirectErrorStream(true).redirectOutput(LOG).start();
		// The first line is printed only after the server socket is bound, so any output means it
		// accepts connections.
		Gui.waitFor(() -> LOG.length() > 0);
		// The program runs in this JVM, so these properties send its HTTPS connections through the
		// server; stopStandIn clears them.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + port);
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	@Before
	public void setUp() throws Exception {
		Gui.reset();
	}

	/** Translates text from the source language to German through Options' proxy, as the user would. */
	private MainView translate(String text, String source, String socksProxy, boolean spellType1) throws Exception {
		prefs.put("useProxy", "1");
		prefs.put("proxyHost", "127.0.0.1");
		prefs.put("proxyPort", "" + port);
		prefs.put("socksProxy", socksProxy);
		MainView view = Gui.launch();
		Gui.onEdt(() -> {
			Gui.<JTextArea>field(view, "textArea1").setText(text);
			Gui.<JComboBox>field(view, "comboBox1").setSelectedItem(source);
			Gui.<AbstractButton>field(view, "spellTypeMenuItem1").setSelected(spellType1);
			return null;
		});
		Gui.click(Gui.field(view, "translateButton"));
		// ended stays false until the translator field holds a thread, so the wait cannot pass
		// before the run starts.
		Gui.waitFor(() -> ended(view));
		return view;
	}

	private static boolean ended(MainView view) {
		try {
			Thread translator = Gui.field(view, "translator");
			return translator != null && !translator.isAlive();
		} catch (Exception ex) {
			// BooleanSupplier cannot throw checked exceptions, so a reflection failure is rethrown
			// unchecked and fails the wait.
			throw new AssertionError(ex);
		}
	}

	private static String translation(MainView view) throws Exception {
		return Gui.<JTextArea>field(view, "textArea2").getText();
	}

	@Test
	public void translatesOverHttpProxyWithTheSearchServicesSuggestion() throws Exception {
		MainView view = translate(SRT, "English", "2", false);
		assertEquals(GERMAN, translation(view));
		assertTrue(Gui.<AbstractButton>field(view, "translateButton").isEnabled());
		// The elapsed time is expected as two digits each of hours, minutes and seconds.
		assertTrue(view.getTitle(), view.getTitle().matches("SRT Translator - elapsed time: \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void translatesTheTranslationPagesSuggestion() throws Exception {
		assertEquals(GERMAN, translation(translate(SRT, "English", "2", true)));
	}

	@Test
	public void translatesOverSocksProxy() throws Exception {
		assertEquals(GERMAN, translation(translate(SRT, "English", "1", false)));
	}

	@Test
	public void asksNoSpellingForGreek() throws Exception {
		// The log length before the run marks where this test's requests begin in the log.
		long before = LOG.length();
		translate("1\n00:00:01,000 --> 00:00:02,000\nKalimera.\n", "Greek", "2", false);
		String requests = new String(Files.readAllBytes(LOG.toPath())).substring((int) before);
		assertTrue(requests, requests.contains("POST http://translate.google.com"));
		assertFalse(requests, requests.contains("/search"));
	}

	@Test
	public void stopEndsTheRun() throws Exception {
		StringBuilder srt = new StringBuilder();
		// 300 blocks make the run long enough for Stop to be pressed while it is still going.
		for (int i = 1; i <= 300; i++) {
			srt.append(i).append("\n00:00:01,000 --> 00:00:02,000\nHello world.\n\n");
		}
		prefs.put("useProxy", "1");
		prefs.put("proxyPort", "" + port);
		prefs.put("socksProxy", "2");
		MainView view = Gui.launch();
		Gui.<JTextArea>field(view, "textArea1").setText(srt.toString());
		AbstractButton translate = Gui.field(view, "translateButton");
		Gui.click(translate);
		// The button turning disabled shows that the run has started.
		Gui.waitFor(() -> !translate.isEnabled());
		Gui.click(Gui.field(view, "stopButton"));
		Gui.waitFor(() -> ended(view));
		assertTrue(translate.isEnabled());
		assertEquals(0, Gui.<JProgressBar>field(view, "progressBar").getValue());
		assertTrue(translation(view).split("\n\n").length < 300);
	}

	@Test
	public void installsADictionary() throws Exception {
		MainView view = Gui.launch();
		Gui.menu(view, "Options");
		Options options = Gui.window(Options.class);
		Gui.onEdt(() -> { Gui.<JList>field(options, "jList2").setSelectedValue("German", false); return null; });
		Gui.click(Gui.button(options, "<--"));
		// Index 1, after English, which stays at index 0.
		assertEquals("German", Gui.<JList>field(options, "jList1").getModel().getElementAt(1));
		assertEquals("languages=en,de", Files.readAllLines(new File(Gui.APP, "dic/dictionaries.cnf").toPath()).get(1));
		// The same dictionary resource on the class path that the server sends, so the downloaded
		// file must match it byte for byte.
		try (InputStream jar = ClassLoader.getSystemResourceAsStream("dictionary_de.ortho")) {
			assertArrayEquals(jar.readAllBytes(), Files.readAllBytes(new File(Gui.APP, "dic/dictionary_de.ortho").toPath()));
		}

		// the stand-in, like the download site, has no Afrikaans dictionary
		Gui.onEdt(() -> { Gui.<JList>field(options, "jList2").setSelectedValue("Afrikaans", false); return null; });
		Gui.click(Gui.button(options, "<--"));
		// The list keeps its two entries and no file is written when the download gives 404.
		assertEquals(2, Gui.<JList>field(options, "jList1").getModel().getSize());
		String languages = Files.readAllLines(new File(Gui.APP, "dic/dictionaries.cnf").toPath()).get(1);
		assertTrue(languages, languages.matches("languages=en,de,?"));
		assertFalse(new File(Gui.APP, "dic/dictionary_af.ortho").exists());
	}

	@Test(timeout = 60000)
	public void aboutTellsOfANewerVersion() throws Exception {
		MainView view = Gui.launch();
		// This socket is bound, so connections to it are accepted by the system, but nothing ever
		// reads or answers them.
		try (ServerSocket silent = new ServerSocket(0)) {
			// Version requests are plain HTTP, so these properties are set only in this test and
			// cleared in finally so later tests are unaffected.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + port);
			assertTrue(aboutVersionText(view).contains("New version 1.1 is here."));
			// a version page that never answers
			System.setProperty("http.proxyPort", "" + silent.getLocalPort());
			// With no answer, the expected text is the one for the newest version; the 60-second
			// timeout fails the test if the request never gives up.
			assertTrue(aboutVersionText(view).contains("This is the newest version."));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private static String aboutVersionText(MainView view) throws Exception {
		Gui.menu(view, "About");
		About about = Gui.window(About.class);
		String text = Gui.<JLabel>field(about, "jLabel6").getText();
		Gui.click(Gui.button(about, "Close"));
		// Waiting for the dialog to close keeps the next Gui.window call from finding this old
		// About window.
		Gui.waitFor(() -> !about.isShowing());
		return text;
	}
}
