/*
 * Builds the main window of a subtitle translator, with the source text on the left, the
 * translation on the right, two language pickers, Translate and Stop buttons and a progress bar.
 * Translate passes the left text, the two chosen language codes and the right text area, progress
 * bar, button, spell-check item, spell type and tray icon to a new Translator, started with
 * start(); Stop shuts it down while it is alive. Files are read into the left area and saved from
 * the right area, using the charsets stored in user preferences under inputCharset and
 * outputCharset, with UTF-8 as the default. Spell checking is attached only to the right area.
 */
package translator;

import io.github.geniot.jortho.SpellChecker;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MainView extends JFrame {

	static final long serialVersionUID = 1710447645687634671L;
	/**
	 * Starts as the JVM's full class path string; the constructor cuts it back to its directory
	 * part so the dictionary folder can be found beside it.
	 */
	private String appPath = ManagementFactory.getRuntimeMXBean()
			.getClassPath();
	/**
	 * Per-user preference node for this class's package; only the two charset keys are read here.
	 */
	Preferences prefs = Preferences.userNodeForPackage(getClass());
	/**
	 * Maps each display name to its language code; insertion order is kept, so the combo boxes
	 * list names in the order of the array.
	 */
	private LinkedHashMap<String, String> languages = null;
	private JTextArea textArea1;
	private JTextArea textArea2;
	private JComboBox comboBox1;
	private JComboBox comboBox2;
	private JButton translateButton;
	private JButton stopButton;
	private JProgressBar progressBar;
	private JCheckBoxMenuItem spellCheckMenuItem;
	private JRadioButtonMenuItem spellTypeMenuItem1;
	private TrayIcon trayIcon;
	private Translator translator;

	/**
	 * Create the frame, opening fileName (an .srt file) when it is not null.
	 */
	public MainView(String fileName) throws Exception {
		setTitle("SRT Translator");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 800, 600);
		Image icon = new ImageIcon(getClass().getResource(
				"/translator/resources/images/translation.png")).getImage();
		setIconImage(icon);

		// Must run before the combo boxes are built, since they read the map's keys and the map is
		// null until now.
		fillLanguagesMap();

		textArea1 = new JTextArea();
		JScrollPane scrollPane1 = new JScrollPane(textArea1);
		textArea2 = new JTextArea();
		JScrollPane scrollPane2 = new JScrollPane(textArea2);

		// The items are the display names; startTranslation turns the selected name back into a
		// code through the map.
		comboBox1 = new JComboBox(languages.keySet().toArray());
		comboBox1.setSelectedItem("English");
		comboBox1.addItemListener(new ItemChangeListener(textArea1));
		comboBox2 = new JComboBox(languages.keySet().toArray());
		comboBox2.setSelectedItem("German");
		comboBox2.addItemListener(new ItemChangeListener(textArea2));

		translateButton = new JButton("Translate");
		translateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				startTranslation(evt);
			}
		});

		stopButton = new JButton("Stop");
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				stopTranslation(evt);
			}
		});

		progressBar = new JProgressBar();

		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setAutoCreateContainerGaps(true);
		// Top row: both combo boxes are fixed at 175 px and a stretchable gap pushes the buttons
		// to the right. Middle row: the two scroll panes share the extra width. Last row: the
		// progress bar spans the full width.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(comboBox1, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(comboBox2, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(translateButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(stopButton))
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(scrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane2, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
				.addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 766, Short.MAX_VALUE)
		);
		// The scroll panes take the extra height, while the top row and the progress bar keep
		// their preferred heights.
		groupLayout.setVerticalGroup(
			groupLayout.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
					.addComponent(comboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(comboBox2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(translateButton)
					.addComponent(stopButton))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
					.addComponent(scrollPane1, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
					.addComponent(scrollPane2, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		);
		getContentPane().setLayout(groupLayout);

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		JMenuItem openMenuItem = new JMenuItem("Open");
		openMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				openFileChooser(evt);
			}
		});
		JMenuItem saveMenuItem = new JMenuItem("Save");
		saveMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveFileChooser(evt);
			}
		});
		JMenuItem exitMenuItem = new JMenuItem("Exit");
		exitMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				System.exit(0);
			}
		});
		fileMenu.add(openMenuItem);
		fileMenu.add(saveMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(exitMenuItem);

		JMenu editMenu = new JMenu("Edit");
		JMenuItem searchMenuItem = new JMenuItem("Find / Replace");
		searchMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showDialog(new Search(textArea2));
			}
		});
		editMenu.add(searchMenuItem);

		JMenu toolsMenu = new JMenu("Tools");
		// Ticked at start; each toggle turns auto spell on textArea2 on or off at once.
		spellCheckMenuItem = new JCheckBoxMenuItem("Spell Check", true);
		spellCheckMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				SpellChecker.enableAutoSpell(textArea2, spellCheckMenuItem.isSelected());
			}
		});
		// spellType "1": the suggestion of the translation page, else of the search service
		spellTypeMenuItem1 = new JRadioButtonMenuItem("Suggestions from the Translation Page");
		JRadioButtonMenuItem spellTypeMenuItem2 = new JRadioButtonMenuItem("Suggestions from the Search Service", true);
		// The group makes the two choices exclusive, so startTranslation needs to check only the
		// first item.
		ButtonGroup spellTypeGroup = new ButtonGroup();
		spellTypeGroup.add(spellTypeMenuItem1);
		spellTypeGroup.add(spellTypeMenuItem2);
		JMenuItem optionsMenuItem = new JMenuItem("Options");
		optionsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showDialog(new Options());
			}
		});
		toolsMenu.add(spellCheckMenuItem);
		toolsMenu.addSeparator();
		toolsMenu.add(spellTypeMenuItem1);
		toolsMenu.add(spellTypeMenuItem2);
		toolsMenu.addSeparator();
		toolsMenu.add(optionsMenuItem);

		JMenu helpMenu = new JMenu("Help");
		JMenuItem aboutMenuItem = new JMenuItem("About");
		aboutMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showDialog(new About(MainView.this, true));
			}
		});
		helpMenu.add(aboutMenuItem);

		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(toolsMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		// Keeps everything up to and including the last separator, so "/opt/app/translator.jar"
		// becomes "/opt/app/". With no separator, lastIndexOf gives -1, the result is an empty
		// string, and "dic/" resolves against the working directory.
		appPath = appPath.substring(0,
				appPath.lastIndexOf(File.separator) + 1);
		SpellChecker.registerDictionaries(new File(appPath + "dic/").toURI().toURL(), null);
		SpellChecker.register(textArea2);

		// Without tray support, trayIcon stays null and that null is what the Translator receives.
		if (SystemTray.isSupported()) {
			trayIcon = new TrayIcon(icon, "SRT Translator");
			trayIcon.setImageAutoSize(true);
			SystemTray.getSystemTray().add(trayIcon);
		}

		// Runs last so the text areas already exist. A read error here propagates out of the
		// constructor.
		if (fileName != null) {
			openFile(new File(fileName));
		}
	}

	/**
	 * The array holds name/code pairs, so a step of 2 puts, for example, "Afrikaans" to "af" at x
	 * = 0. An odd array length would overrun at names[x + 1].
	 */
	private void fillLanguagesMap() {
		String[] names = new String[] {"Afrikaans", "af", "Arabic", "ar", "Belarusian", "be",
				"Bulgarian", "bg", "Croatian", "hr", "Czech", "cs", "Danish", "da", "Dutch", "nl",
				"English", "en", "Estonian", "et", "Finnish", "fi", "French", "fr", "German", "de",
				"Greek", "el", "Hebrew", "iw", "Hungarian", "hu", "Indonesian", "id", "Irish", "ga",
				"Italian", "it", "Latvian", "lv", "Lithuanian", "lt", "Malay", "ms", "Norwegian", "no",
				"Persian", "fa", "Polish", "pl", "Portuguese", "pt", "Romanian", "ro", "Russian", "ru",
				"Serbian", "sr", "Slovak", "sk", "Slovenian", "sl", "Spanish", "es", "Swedish", "sv",
				"Turkish", "tr", "Ukrainian", "uk", "Urdu", "ur", "Yiddish", "yi"};
		languages = new LinkedHashMap<String, String>();
		for (int x = 0; x < names.length; x += 2) {
			languages.put(names[x], names[x + 1]);
		}
	}

	/**
	 * Centres the dialog on this frame before showing it; whether the call blocks depends on the
	 * dialog's modality.
	 */
	private void showDialog(java.awt.Dialog dialog) {
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	private void startTranslation(ActionEvent evt) {
		// the spell check runs again at the end of the translation, when it is ticked
		SpellChecker.enableAutoSpell(textArea2, false);
		// A new Translator replaces the field on every click. With the defaults, the codes passed
		// are "en" and "de", and the spell type is "2" unless the translation-page item is
		// selected.
		translator = new Translator(textArea1.getText(),
				languages.get(comboBox1.getSelectedItem()),
				languages.get(comboBox2.getSelectedItem()), textArea2,
				progressBar, translateButton, spellCheckMenuItem,
				spellTypeMenuItem1.isSelected() ? "1" : "2", trayIcon, this);
		translator.start();
	}

	private void stopTranslation(ActionEvent evt) {
		// Clicking Stop before any translation, or after one has finished, does nothing.
		if (translator != null && translator.isAlive()) {
			translator.shutdown();
		}
	}

	private void openFileChooser(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("SubRip Subtitles (*.srt)", "srt"));
		// Cancelling the dialog leaves the text untouched. A read failure is shown as a message
		// rather than thrown.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				openFile(chooser.getSelectedFile());
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this, ex.toString());
			}
		}
	}

	private void openFile(File file) throws IOException {
		// Reads the whole file and decodes it with the stored input charset. An unsupported
		// charset name throws UnsupportedEncodingException, a kind of IOException, so it reaches
		// the same handlers as a read error.
		textArea1.setText(new String(Files.readAllBytes(file.toPath()),
				prefs.get("inputCharset", "UTF-8")));
		// Moves the caret to the start so the view shows the first subtitle rather than the end of
		// the text.
		textArea1.setCaretPosition(0);
	}

	private void saveFileChooser(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("SubRip Subtitles (*.srt)", "srt"));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				// Encodes the right area with the stored output charset. Files.write creates the
				// file or truncates an existing one, and the chosen name is used as typed, with no
				// .srt added.
				Files.write(chooser.getSelectedFile().toPath(), textArea2.getText()
						.getBytes(prefs.get("outputCharset", "UTF-8")));
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this, ex.toString());
			}
		}
	}
}
