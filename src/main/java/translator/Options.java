/*
 * Shows a settings dialog in which input and output charsets and proxy options are kept in user
 * Preferences, and a two-list picker manages which language dictionaries are listed in
 * dic/dictionaries.cnf beside the application. Widget listeners stage edits under tmp-prefixed
 * preference keys, which saveOptions copies onto the real keys when OK is pressed; Cancel only
 * disposes, and the constructor clears the staged keys first. Moving a language between the lists
 * rewrites the config file, rebuilds both lists from it through fillLangAvailableMap, and then
 * downloads or deletes that language's dictionary file. The "..." button starts Main in a new JVM
 * and exits this one.
 */
package translator;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Options extends JDialog {

	/**
	 * Starts as the full runtime class path; the constructor cuts it down to the directory prefix
	 * that the dic/ paths are appended to.
	 */
	private String appPath = ManagementFactory.getRuntimeMXBean()
			.getClassPath();
	/**
	 * Idle image for the loader label; loadingIcon replaces it while a dictionary is downloaded or
	 * removed.
	 */
	private final ImageIcon staticIcon = new ImageIcon(getClass()
			.getResource("/translator/resources/images/loader52.gif"));
	private final ImageIcon loadingIcon = new ImageIcon(getClass()
			.getResource("/translator/resources/images/loader5.gif"));
	/**
	 * Maps each display name to its language code, in insertion order; rebuilt on every
	 * fillLangAvailableMap call.
	 */
	private HashMap<String, String> lngAvailable = null;
	/**
	 * Maps each language code back to its display name, used to turn codes read from the config
	 * file into list entries.
	 */
	private HashMap<String, String> lngInstalled = null;
	/**
	 * Language codes from the most recent languages= line read from the config file; stays an
	 * empty array until a read succeeds.
	 */
	private String cnfLang[] = new String[] {};
	static final long serialVersionUID = 1710447645687634671L;
	/**
	 * Shared preference node holding both the saved settings and the tmp-prefixed staged edits.
	 */
	Preferences prefs = Preferences.userNodeForPackage(getClass());
	private JComboBox comboBox1;
	private JLabel lblLabel2;
	private JComboBox comboBox2;
	private JButton okButton;
	private JButton cancelButton;
	private JTextField jTextField1;
	private JTextField jTextField2;
	private JLabel jLabelPort;
	private JLabel jLabelHost;
	private JCheckBox jCheckBox2;
	private JScrollPane scrollPane2;
	private JList jList2;
	private JList jList1;
	private JScrollPane scrollPane1;
	private DefaultListModel listModel1;
	private DefaultListModel listModel2;
	private JButton btnApply;
	/**
	 * Shows staticIcon when idle and loadingIcon while dictionary files are being changed.
	 */
	private JLabel jLabelLoader;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Opens the dialog on its own, disposing it when it is closed.
		try {
			Options dialog = new Options();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public Options() {
		// Builds every widget and loads its initial value from the saved preferences, lays them
		// out, then fills the dictionary lists from the config file.
		setType(Window.Type.UTILITY);
		setResizable(false);
		setTitle("Options");
		setBounds(100, 100, 446, 371);
		// changes made in an earlier dialog that was not saved are not this one's
		for (String key : new String[] {"tmpInputCharset", "tmpOutputCharset", "tmpUseProxy", "tmpProxyHost", "tmpProxyPort", "tmpSocksProxy"}) {
			prefs.remove(key);
		}

		JLabel lblLabel1 = new JLabel("Default Input Charset");

		// The combo holds Charset objects rather than names, so the selection must be set with a
		// Charset and the listener can cast getSelectedItem back to one.
		comboBox1 = new JComboBox(Charset.availableCharsets().values()
				.toArray());
		comboBox1.setSelectedItem(Charset.forName(prefs.get("inputCharset",
				"UTF-8")));
		// Fires for both the deselected and the newly selected item; each call stores the current
		// selection, so the staged name ends up as the final choice.
		comboBox1.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				Charset selInputCharset = (Charset) comboBox1
						.getSelectedItem();
				prefs.put("tmpInputCharset", selInputCharset.name());
			}
		});
		lblLabel2 = new JLabel("Default Output Charset");

		comboBox2 = new JComboBox(Charset.availableCharsets().values()
				.toArray());
		comboBox2.setSelectedItem(Charset.forName(prefs.get("outputCharset",
				"UTF-8")));
		comboBox2.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				Charset selOutputCharset = (Charset) comboBox2.getSelectedItem();
				prefs.put("tmpOutputCharset", selOutputCharset.name());
			}
		});

		okButton = new JButton("OK");
		okButton.setPreferredSize(new Dimension(90, 23));
		okButton.setMaximumSize(new Dimension(75, 23));
		okButton.setMinimumSize(new Dimension(75, 23));
		okButton.setActionCommand("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveOptions(evt);
			}
		});
		getRootPane().setDefaultButton(okButton);

		cancelButton = new JButton("Cancel");
		cancelButton.setPreferredSize(new Dimension(90, 23));
		cancelButton.setMaximumSize(new Dimension(75, 23));
		cancelButton.setMinimumSize(new Dimension(75, 23));
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelUpdate(evt);
			}
		});

		final JCheckBox jCheckBox1 = new JCheckBox("Use Proxy");
		// "1" means checked, matching the value stored from ItemEvent.getStateChange, and the
		// default "2" leaves the proxy off.
		if (prefs.get("useProxy", "2").equals("1")) {
			jCheckBox1.setSelected(true);
		} else {
			jCheckBox1.setSelected(false);
		}

		jCheckBox1.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// getStateChange gives 1 for SELECTED and 2 for DESELECTED, so ticking the box
				// stages "1" and unticking it stages "2".
				prefs.put("tmpUseProxy", Integer.toString(e.getStateChange()));
			}
		});

		jTextField1 = new JTextField();
		jTextField1.setColumns(10);
		jTextField1.setText(prefs.get("proxyHost", "127.0.0.1"));
		// Every insert or removal stages the whole current text, so the staged host always equals
		// the field's contents.
		jTextField1.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				prefs.put("tmpProxyHost", jTextField1.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				prefs.put("tmpProxyHost", jTextField1.getText());
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				prefs.put("tmpProxyHost", jTextField1.getText());
			}
		});

		jTextField2 = new JTextField();
		jTextField2.setColumns(10);
		jTextField2.setText(prefs.get("proxyPort", "9050"));
		jTextField2.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				prefs.put("tmpProxyPort", jTextField2.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				prefs.put("tmpProxyPort", jTextField2.getText());
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				prefs.put("tmpProxyPort", jTextField2.getText());
			}
		});

		jLabelPort = new JLabel("Port");

		jLabelHost = new JLabel("Host");

		jCheckBox2 = new JCheckBox("Socks Proxy");
		// Unlike useProxy, the default here is "1", so the box starts ticked when nothing has been
		// saved.
		if (prefs.get("socksProxy", "1").equals("1")) {
			jCheckBox2.setSelected(true);
		} else {
			jCheckBox2.setSelected(false);
		}

		jCheckBox2.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				prefs.put("tmpSocksProxy", Integer.toString(e.getStateChange()));
			}
		});

		// Moves the selected language from the available list on the right to the installed list
		// on the left and fetches its dictionary.
		JButton btnAdd = new JButton("<--");
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					addDict(evt);
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			}
		});

		// Moves the selected installed language back to the available list and removes its
		// dictionary file.
		JButton btnDel = new JButton("-->");
		btnDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				delDict(evt);
			}
		});

		JLabel jLabelInst = new JLabel("Installed Dictionaries");
		JLabel jLabelDel = new JLabel("Available Dictionaries");

		scrollPane2 = new JScrollPane();
		scrollPane2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		scrollPane1 = new JScrollPane();
		scrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// Restarts the application through appRestart.
		btnApply = new JButton("...");
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				appRestart(evt);
			}
		});

		jLabelLoader = new JLabel("", staticIcon, SwingConstants.CENTER);
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
									.addComponent(lblLabel1)
									.addGroup(groupLayout.createSequentialGroup()
										.addComponent(jCheckBox1)
										.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jLabelHost))
									.addComponent(comboBox1, 0, 175, Short.MAX_VALUE))
								.addComponent(jTextField1, 175, 175, Short.MAX_VALUE)
								.addComponent(scrollPane1, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(btnDel, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
								.addComponent(btnApply, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
								.addComponent(btnAdd, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
								.addComponent(jLabelLoader, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)))
						.addComponent(jLabelInst, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane2, GroupLayout.DEFAULT_SIZE, 178, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(okButton, GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE))
						.addComponent(jTextField2, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 178, Short.MAX_VALUE)
						.addComponent(lblLabel2)
						.addComponent(comboBox2, Alignment.TRAILING, 0, 178, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(jLabelPort)
							.addPreferredGap(ComponentPlacement.RELATED, 75, Short.MAX_VALUE)
							.addComponent(jCheckBox2))
						.addComponent(jLabelDel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 178, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(20)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblLabel1)
						.addComponent(lblLabel2))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(comboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(comboBox2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(jCheckBox1)
							.addComponent(jLabelHost))
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(jLabelPort)
								.addComponent(jCheckBox2, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(jLabelLoader)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
									.addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
									.addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(10)
							.addComponent(jLabelDel, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(scrollPane2, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(okButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(11)
							.addComponent(jLabelInst, GroupLayout.PREFERRED_SIZE, 13, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(44)
							.addComponent(btnAdd)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(btnDel)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(btnApply))
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(30)
							.addComponent(scrollPane1, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(36, Short.MAX_VALUE))
		);
		
		// The lists are created after the layout but must exist before fillLangAvailableMap, which
		// sets their models.
		jList1 = new JList();
		
		scrollPane1.setViewportView(jList1);
		
		jList2 = new JList();
		jList2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane2.setViewportView(jList2);
		getContentPane().setLayout(groupLayout);

		// Keeps everything up to and including the last separator, e.g. "/opt/app/translator.jar"
		// becomes "/opt/app/"; with no separator lastIndexOf gives -1, so the prefix becomes ""
		// and dic/ paths resolve against the working directory.
		appPath = appPath.substring(0,
				appPath.lastIndexOf(File.separator) + 1);
		
		// Must come after appPath is trimmed and both lists exist, since it reads the config file
		// under appPath and replaces the lists' models.
		fillLangAvailableMap();

	}

	/**
	 * Rebuilds both lookup maps and both list models from scratch, then moves every language named
	 * in the config file from the available list to the installed list; addDict and delDict call
	 * it again after rewriting the file so the lists follow the file.
	 */
	private void fillLangAvailableMap() {
		
		lngAvailable = new LinkedHashMap<String, String>();
		lngAvailable.put("Afrikaans", "af");
		lngAvailable.put("Belarusian", "be");
		lngAvailable.put("Bulgarian", "bg");
		lngAvailable.put("Croatian", "hr");
		lngAvailable.put("Czech", "cs");
		lngAvailable.put("Danish", "da");
		lngAvailable.put("Dutch", "nl");
		lngAvailable.put("English", "en");
		lngAvailable.put("Estonian", "et");
		lngAvailable.put("Finnish", "fi");
		lngAvailable.put("French", "fr");
		lngAvailable.put("Hebrew", "iw");
		lngAvailable.put("German", "de");
		lngAvailable.put("Greek", "el");
		lngAvailable.put("Hungarian", "hu");
		lngAvailable.put("Indonesian", "id");
		lngAvailable.put("Irish", "ga");
		lngAvailable.put("Italian", "it");
		lngAvailable.put("Latvian", "lv");
		lngAvailable.put("Lithuanian", "lt");
		lngAvailable.put("Malay", "ms");
		lngAvailable.put("Norwegian", "no");
		lngAvailable.put("Polish", "pl");
		lngAvailable.put("Portuguese", "pt");
		lngAvailable.put("Romanian", "ro");
		lngAvailable.put("Russian", "ru");
		lngAvailable.put("Serbian", "sr");
		lngAvailable.put("Slovak", "sk");
		lngAvailable.put("Slovenian", "sl");
		lngAvailable.put("Spanish", "es");
		lngAvailable.put("Swedish", "sv");
		lngAvailable.put("Turkish", "tr");
		lngAvailable.put("Ukrainian", "uk");
		
		lngInstalled = new LinkedHashMap<String, String>();
		lngInstalled.put("af", "Afrikaans");
		lngInstalled.put("be", "Belarusian");
		lngInstalled.put("bg", "Bulgarian");
		lngInstalled.put("hr", "Croatian");
		lngInstalled.put("cs", "Czech");
		lngInstalled.put("da", "Danish");
		lngInstalled.put("nl", "Dutch");
		lngInstalled.put("en", "English");
		lngInstalled.put("et", "Estonian");
		lngInstalled.put("fi", "Finnish");
		lngInstalled.put("fr", "French");
		lngInstalled.put("iw", "Hebrew");
		lngInstalled.put("de", "German");
		lngInstalled.put("el", "Greek");
		lngInstalled.put("hu", "Hungarian");
		lngInstalled.put("id", "Indonesian");
		lngInstalled.put("ga", "Irish");
		lngInstalled.put("it", "Italian");
		lngInstalled.put("lv", "Latvian");
		lngInstalled.put("lt", "Lithuanian");
		lngInstalled.put("ms", "Malay");
		lngInstalled.put("no", "Norwegian");
		lngInstalled.put("pl", "Polish");
		lngInstalled.put("pt", "Portuguese");
		lngInstalled.put("ro", "Romanian");
		lngInstalled.put("ru", "Russian");
		lngInstalled.put("sr", "Serbian");
		lngInstalled.put("sk", "Slovak");
		lngInstalled.put("sl", "Slovenian");
		lngInstalled.put("es", "Spanish");
		lngInstalled.put("sv", "Swedish");
		lngInstalled.put("tr", "Turkish");
		lngInstalled.put("uk", "Ukrainian");
		
		// Starts the available list with every known language in map order, before the installed
		// ones are taken out.
		Iterator<String> it = lngAvailable.keySet().iterator();

		listModel1 = new DefaultListModel();
		listModel2 = new DefaultListModel();
		
		while (it.hasNext()) {
			String value = it.next();
			listModel2.addElement(value);
		}
		jList2.setModel(listModel2);
		
		try {
			// A missing or unreadable file is only printed, and cnfLang then keeps its earlier
			// value, initially an empty array.
			BufferedReader input = new BufferedReader(new FileReader(new File(appPath +
					"dic/dictionaries.cnf")));
			try {
				String line = null;
				while ((line = input.readLine()) != null) {
					// Any line containing languages= is taken, and if several are present the last
					// one wins.
					int pos = line.indexOf("languages=");
					if (pos > -1) {
						line = line.replaceFirst("languages=", "");
						// Splits on commas, so "languages=en,de" gives {"en", "de"}.
						cnfLang = line.split("\\,");
					}
				}
			}
			finally {
				input.close();
			}
		} 
		catch (IOException ex) {
			ex.printStackTrace();
		}

		// Each code is turned into its display name; with {"en", "de"} the installed list shows
		// English and German and the available list loses both.
		for (int y = 0; y < cnfLang.length; y++) {
			String lngVal = lngInstalled.get(cnfLang[y]);
			listModel1.addElement(lngVal);
			listModel2.removeElement(lngVal);

		}
		jList1.setModel(listModel1);
		jList2.setModel(listModel2);
	}

	private void cancelUpdate(ActionEvent evt) {
		this.dispose();
	}

	private void saveOptions(ActionEvent evt) {
		// The staged value wins; without one, the current saved value, or failing that the
		// default, is written back, so settings that were not touched stay as they were.
		prefs.put("inputCharset", prefs.get("tmpInputCharset", prefs.get("inputCharset", "UTF-8")));
		prefs.put("outputCharset", prefs.get("tmpOutputCharset", prefs.get("outputCharset", "UTF-8")));
		prefs.put("useProxy", prefs.get("tmpUseProxy", prefs.get("useProxy", "2")));
		prefs.put("proxyHost", prefs.get("tmpProxyHost", prefs.get("proxyHost", "127.0.0.1")));
		prefs.put("proxyPort", prefs.get("tmpProxyPort", prefs.get("proxyPort", "9050")));
		prefs.put("socksProxy", prefs.get("tmpSocksProxy", prefs.get("socksProxy", "1")));

		// The tmp keys stay stored after saving; the next dialog's constructor clears them.
		this.dispose();

	}

	/**
	 * Installs the language selected in the available list: it moves the entry, appends the
	 * language's code to the config file, reloads the lists, then downloads the dictionary file
	 * and rolls the addition back if the download fails with an I/O error.
	 */
	private void addDict(ActionEvent evt) throws GeneralSecurityException {
		
		String selVal = (String) jList2.getSelectedValue();
		// Does nothing when no available language is selected.
		if (selVal != null && !selVal.equals("")) {
			
			listModel1.addElement(selVal);
			listModel2.removeElement(selVal);
			jList1.setModel(listModel1);
			Object[] modelList1 = listModel1.toArray();
			Arrays.sort(modelList1);
			jList1.setListData(modelList1);
			jList2.setModel(listModel2);
			Object[] modelList2 = listModel2.toArray();
			Arrays.sort(modelList2);
			jList2.setListData(modelList2);

			// Converts the display name to its code, e.g. "French" to "fr".
			String currVal = lngAvailable.get(selVal);

			String cnfLangList = "";
			for (int x = 0; x < cnfLang.length; x++) {
				cnfLangList += cnfLang[x] + ",";
			}

			// Keeps the codes read earlier and appends the new one, e.g. {"en", "de"} plus "fr"
			// gives "languages=en,de,fr".
			cnfLangList = "languages=" + cnfLangList + currVal;
			try {
				// FileWriter truncates the file, so both lines are written out again in full.
				BufferedWriter cnfOut = new BufferedWriter(new FileWriter(appPath +
						"dic/dictionaries.cnf"));
				try {
					cnfOut.write("extension=.ortho");
					cnfOut.newLine();
					cnfOut.write(cnfLangList);
				}
				finally {
					cnfOut.close();
				}
			} 
			catch (IOException ex) {
				ex.printStackTrace();
			}

			// Rereads the file just written, which replaces the models that were sorted above.
			fillLangAvailableMap();

			try {

				URL url = new URL(
						"https://netcologne.dl.sourceforge.net/project/srt-tran/dic/dictionary_"
								+ currVal + ".ortho");

				url.openConnection();
				InputStream reader = url.openStream();
				FileOutputStream writer = new FileOutputStream(appPath +
						"dic/dictionary_" + currVal + ".ortho");
				// Reads up to 150 KiB per call; the loop ends when read returns -1 at the end of
				// the stream.
				byte[] buffer = new byte[153600];
				int totalBytesRead = 0;
				int bytesRead = 0;

				while ((bytesRead = reader.read(buffer)) > 0) {
					// show the animated loader while downloading
					jLabelLoader.setIcon(loadingIcon);
					jLabelLoader.revalidate();
					// The download runs on the event thread, which blocks normal repaints, so the
					// label is painted directly to show the animated icon.
					jLabelLoader.paint(jLabelLoader.getGraphics());

					writer.write(buffer, 0, bytesRead);
					buffer = new byte[153600];
					totalBytesRead += bytesRead;

				}

				writer.close();
				reader.close();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// take back the language whose dictionary could not be downloaded
				jList1.setSelectedValue(selVal, false);
				// Uses delDict's own path, which needs the language selected in the installed
				// list, to remove the code from the config file and delete any partly written
				// file.
				delDict(evt);
			}
			// Reached after success and after either caught exception, so the loader returns to
			// its idle icon.
			jLabelLoader.setIcon(staticIcon);
			jLabelLoader.revalidate();
			jLabelLoader.paint(jLabelLoader.getGraphics());

		}

	}

	/**
	 * Uninstalls the language selected in the installed list: it moves the entry back, rewrites
	 * the config file without that code, reloads the lists, and deletes the dictionary file.
	 */
	private void delDict(ActionEvent evt) {
		final String selVal = (String) jList1.getSelectedValue();
		// English cannot be removed, and nothing happens without a selection.
		if (selVal != null && !selVal.equals("") && !selVal.equals("English")) {

			// Painted directly because this runs on the event thread and would otherwise not show
			// until the method returns.
			jLabelLoader.setIcon(loadingIcon);
			jLabelLoader.revalidate();
			jLabelLoader.paint(jLabelLoader.getGraphics());

			listModel2.addElement(selVal);
			listModel1.removeElement(selVal);
			jList1.setModel(listModel1);
			Object[] modelList1 = listModel1.toArray();
			Arrays.sort(modelList1);
			jList1.setListData(modelList1);
			jList2.setModel(listModel2);
			Object[] modelList2 = listModel2.toArray();
			Arrays.sort(modelList2);
			jList2.setListData(modelList2);
			String currVal = lngAvailable.get(selVal);

			String cnfLangList = "";
			for (int x = 0; x < cnfLang.length; x++) {
				if (!cnfLang[x].equals(currVal)) {
					// No comma goes after the entry at the last index, so removing "de" from
					// {"en", "de", "fr"} gives "en,fr".
					String sepComma = (cnfLang.length - 1 == x) ? "" : ",";
					cnfLangList += (cnfLang[x] + sepComma);
				}
			}

			cnfLangList = "languages=" + cnfLangList;

			try {
				BufferedWriter cnfOut = new BufferedWriter(new FileWriter(appPath +
						"dic/dictionaries.cnf"));
				try {
					cnfOut.write("extension=.ortho");
					cnfOut.newLine();
					cnfOut.write(cnfLangList);
				}
				finally {
					cnfOut.close();
				}
			} 
			catch (IOException ex) {
				ex.printStackTrace();
			}

			// Reloads the lists from the file just written, as addDict does.
			fillLangAvailableMap();

			String fileName = appPath + "dic/dictionary_" + currVal + ".ortho";
			File fileDict = new File(fileName);
			if (fileDict.exists()) {
				// Clears a read-only flag first so that delete can remove the file; a missing file
				// is skipped.
				fileDict.setWritable(true);
				fileDict.delete();
			}

			jLabelLoader.setIcon(staticIcon);
			jLabelLoader.revalidate();
			jLabelLoader.paint(jLabelLoader.getGraphics());

		}
	}
	
	/**
	 * Starts a new JVM with the same java binary, JVM arguments and class path running Main, and
	 * ends this process only once the launch call has returned without an exception; if exec
	 * fails, the error is printed and the current process keeps running.
	 */
	private void appRestart(ActionEvent evt) {
		
		List<String> cmd = new ArrayList<String>();
        // Uses the java executable under the running JVM's own home directory.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Repeats this JVM's startup options such as -Xmx or -D settings so the new process runs
        // under the same settings.
        for (String jvmArg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
           cmd.add(jvmArg);
        }
        cmd.add("-cp");
        cmd.add(ManagementFactory.getRuntimeMXBean().getClassPath());
        cmd.add(Main.class.getName());
        try {
			Runtime.getRuntime().exec(cmd.toArray(new String[0]));
			// The new process was started before this call, so exiting here hands control over to
			// it.
			System.exit(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
