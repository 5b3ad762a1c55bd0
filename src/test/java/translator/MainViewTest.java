/*
 * Tests of the main window and its dialogs, run in the same JVM as the program: each resets the
 * program folder and preferences, puts any preferences it needs, launches the program through Gui
 * and then works menus, buttons and private fields as a user would. Results are checked against
 * the window's state, the preference node and the files the program writes under Gui.APP. Two
 * tests start extra JVMs or processes and look for them through ProcessHandle.
 */
package translator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.geniot.jortho.SpellChecker;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Optional;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

public class MainViewTest {

	/**
	 * The same node that Gui.reset clears, so values put here after setUp are the only ones
	 * present when the program starts.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(Main.class);

	@Before
	public void setUp() throws Exception {
		Gui.reset();
	}

	@Test
	public void startOpensTheWindowCentred() throws Exception {
		MainView view = Gui.launch();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals("SRT Translator", view.getTitle());
		// Integer division, as for a centred window: a 1920-pixel-wide screen and an 800-pixel
		// window give x = 560.
		assertEquals((screen.width - view.getWidth()) / 2, view.getX());
		assertEquals((screen.height - view.getHeight()) / 2, view.getY());
	}

	@Test
	public void opensAndSavesInTheChosenCharsets() throws Exception {
		// Both are put before launch so that they are present when the program starts; ö and ß are
		// single bytes in ISO-8859-1, so reading the file in another charset would not give back
		// the same text.
		prefs.put("inputCharset", "ISO-8859-1");
		prefs.put("outputCharset", "UTF-16LE");
		String text = "1\n00:00:01,000 --> 00:00:02,000\nGr\u00f6\u00dfe \u00e7a\n";
		File srt = new File(Gui.APP, "in.srt");
		Files.write(srt.toPath(), text.getBytes("ISO-8859-1"));
		MainView view = Gui.launch();
		Gui.menu(view, "Open");
		Gui.choose(srt);
		JTextArea original = Gui.field(view, "textArea1");
		// The text area fills after the chooser closes, so the test waits until it is no longer
		// empty.
		Gui.waitFor(() -> !"".equals(original.getText()));
		assertEquals(text, Gui.onEdt(original::getText));

		Gui.onEdt(() -> { Gui.<JTextArea>field(view, "textArea2").setText(text); return null; });
		File saved = new File(Gui.APP, "out.srt");
		// Deleted first so that the length check below cannot pass on a file from an earlier run.
		saved.delete();
		Gui.menu(view, "Save");
		Gui.choose(saved);
		Gui.waitFor(() -> saved.length() > 0);
		// UTF-16LE encodes without a byte order mark, so the file must hold exactly these bytes.
		assertArrayEquals(text.getBytes(Charset.forName("UTF-16LE")), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void rightToLeftSourceLanguages() throws Exception {
		MainView view = Gui.launch();
		JComboBox source = Gui.field(view, "comboBox1");
		JTextArea original = Gui.field(view, "textArea1");
		Gui.onEdt(() -> { source.setSelectedItem("Arabic"); return null; });
		// Read right after onEdt returns, so the orientation must change while the selection
		// change is handled on the event thread.
		assertEquals(ComponentOrientation.RIGHT_TO_LEFT, original.getComponentOrientation());
		Gui.onEdt(() -> { source.setSelectedItem("English"); return null; });
		assertEquals(ComponentOrientation.LEFT_TO_RIGHT, original.getComponentOrientation());
	}

	@Test
	public void findReplaceAndReplaceAll() throws Exception {
		MainView view = Gui.launch();
		JTextArea translation = Gui.field(view, "textArea2");
		Gui.onEdt(() -> { translation.setText("Cat cat cat"); translation.setCaretPosition(0); return null; });
		Gui.menu(view, "Find / Replace");
		Search search = Gui.window(Search.class);
		Gui.<JTextField>field(search, "jText1").setText("cat");
		Gui.<JTextField>field(search, "jText2").setText("dog");
		// With case sensitivity on, "Cat" at 0 is skipped and the first match is "cat" at index 4.
		Gui.click(Gui.button(search, "Case sensitive"));
		Gui.click(Gui.button(search, "Find"));
		assertEquals(4, translation.getSelectionStart());
		Gui.click(Gui.button(search, "Replace"));
		assertEquals("Cat dog cat", translation.getText());
		// Turned off again, so Replace All also matches "Cat" and all three words become "dog".
		Gui.click(Gui.button(search, "Case sensitive"));
		Gui.click(Gui.button(search, "Replace All"));
		assertEquals("dog dog dog", translation.getText());

		// the text edited after the search text was typed, then a search text that is not yet a whole expression
		Gui.onEdt(() -> { translation.setText("a cat"); translation.setCaretPosition(0); return null; });
		Gui.click(Gui.button(search, "Find"));
		assertEquals(2, translation.getSelectionStart());
		// "cat(" has an unclosed group as a regular expression; a selection end of 0 means the
		// caret, put at 0 here, did not move and Find raised nothing.
		Gui.onEdt(() -> { Gui.<JTextField>field(search, "jText1").setText("cat("); translation.setCaretPosition(0); return null; });
		Gui.click(Gui.button(search, "Find"));
		assertEquals(0, translation.getSelectionEnd());
	}

	@Test
	public void optionsOkStoresWhatChangedAndCancelDrops() throws Exception {
		// outputCharset and proxyHost are not put here, so the values expected for them after OK
		// are the ones the dialog stores by default.
		prefs.put("inputCharset", "ISO-8859-1");
		prefs.put("useProxy", "1");
		MainView view = Gui.launch();
		Gui.menu(view, "Options");
		Options options = Gui.window(Options.class);
		// Text fields are set on the event thread, while the buttons are pressed through
		// Gui.click.
		Gui.onEdt(() -> { Gui.<JTextField>field(options, "jTextField2").setText("8118"); return null; });
		Gui.click(Gui.button(options, "Socks Proxy"));
		Gui.click(Gui.button(options, "OK"));
		assertEquals("ISO-8859-1", prefs.get("inputCharset", null));
		assertEquals("UTF-8", prefs.get("outputCharset", null));
		assertEquals("1", prefs.get("useProxy", null));
		assertEquals("127.0.0.1", prefs.get("proxyHost", null));
		assertEquals("8118", prefs.get("proxyPort", null));
		assertEquals("2", prefs.get("socksProxy", null));

		Gui.menu(view, "Options");
		Options cancelled = Gui.window(Options.class);
		Gui.onEdt(() -> {
			Gui.<JComboBox>field(cancelled, "comboBox2").setSelectedItem(Charset.forName("UTF-16LE"));
			Gui.<JTextField>field(cancelled, "jTextField1").setText("127.0.0.2");
			return null;
		});
		Gui.click(Gui.button(cancelled, "Use Proxy"));
		// The dialog is opened again and closed with OK, so the old values below show that Cancel
		// stored none of its changes.
		Gui.click(Gui.button(cancelled, "Cancel"));
		Gui.menu(view, "Options");
		Gui.click(Gui.button(Gui.window(Options.class), "OK"));
		assertEquals("UTF-8", prefs.get("outputCharset", null));
		assertEquals("1", prefs.get("useProxy", null));
		assertEquals("127.0.0.1", prefs.get("proxyHost", null));
	}

	@Test
	public void removesADictionaryButNeverEnglish() throws Exception {
		File cnf = new File(Gui.APP, "dic/dictionaries.cnf");
		File german = new File(Gui.APP, "dic/dictionary_de.ortho");
		// A configuration listing English and German, and a one-byte German dictionary file for
		// the removal to delete.
		Files.write(cnf.toPath(), "extension=.ortho\nlanguages=en,de".getBytes());
		Files.write(german.toPath(), new byte[] {1});
		MainView view = Gui.launch();
		Gui.menu(view, "Options");
		Options options = Gui.window(Options.class);
		JList installed = Gui.field(options, "jList1");
		// English is tried after German; the test expects it to stay listed and in the
		// configuration.
		for (String language : new String[] {"German", "English"}) {
			Gui.onEdt(() -> { installed.setSelectedValue(language, false); return null; });
			Gui.click(Gui.button(options, "-->"));
		}
		String languages = Files.readAllLines(cnf.toPath()).get(1);
		// The pattern allows a trailing comma after "en".
		assertTrue(languages, languages.matches("languages=en,?"));
		assertFalse(german.exists());
		assertEquals(1, installed.getModel().getSize());
		assertEquals("English", installed.getModel().getElementAt(0));
	}

	/** Run by restartsFromAFolderWithASpace in a JVM of its own: presses Options' "..." button. */
	public static void main(String[] args) {
		// Starts with the test class path plus the spaced folder, which
		// restartsFromAFolderWithASpace puts first.
		Gui.button(new Options(), "...").doClick();
	}

	@Test
	public void restartsFromAFolderWithASpace() throws Exception {
		File folder = new File("target/test app");
		folder.mkdirs();
		// The folder with a space is first on the class path, and preferences go under
		// target/prefs so this JVM's node is not touched; output is discarded.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.util.prefs.userRoot=target/prefs",
				"-cp", folder.getAbsolutePath() + File.pathSeparator + Gui.CLASS_PATH, MainViewTest.class.getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Passes once any process whose command line contains the spaced folder and ends with
		// translator.Main appears; only that process is destroyed.
		Gui.waitFor(() -> restarted().isPresent());
		restarted().get().destroy();
	}

	private static Optional<ProcessHandle> restarted() {
		// commandLine is empty where the system does not expose it, and "" never matches, so such
		// processes are skipped.
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").matches(".*test app.* translator\\.Main")).findFirst();
	}

	@Test
	public void spellCheckMarksMisspelledWordsWhileTicked() throws Exception {
		MainView view = Gui.launch();
		JTextArea translation = Gui.field(view, "textArea2");
		// Text set before the dictionary loads might not be checked, so the test waits for it
		// first.
		Gui.waitFor(SpellChecker::isDictionaryLoaded);
		Gui.onEdt(() -> { translation.setText("Hello wrlod"); return null; });
		// "wrlod" is expected to be the only highlighted word; unticking the menu item must remove
		// the highlight.
		Gui.waitFor(() -> translation.getHighlighter().getHighlights().length == 1);
		Gui.click(Gui.<JCheckBoxMenuItem>field(view, "spellCheckMenuItem"));
		Gui.waitFor(() -> translation.getHighlighter().getHighlights().length == 0);
	}
}
