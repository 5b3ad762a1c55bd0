/*
 * A Find/Replace dialog that runs regular-expression searches over a text area it is given. The
 * pattern field, the case checkbox and three search buttons share one compiled pattern and
 * matcher. The pattern is recompiled whenever the search text or the checkbox changes, and
 * compiled lazily by a button if it is still null. Each action rebuilds the matcher from the
 * current text, so edits made in the area between actions are seen. Matches are shown by selecting
 * them in the area, and replacements insert the replacement field's text literally.
 */
package translator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Search extends JDialog {

	static final long serialVersionUID = 1710447645687634671L;
	private JTextField jText1;
	private JTextField jText2;
	private JCheckBox jCheckBox1;
	private JTextArea textArea;
	
	/**
	 * State shared by every action. pattern holds the compiled search text with the current case
	 * flags. m is rebuilt from the area text before it is used.
	 */
	private Pattern pattern = null;
	private Matcher m = null;
	
	/**
	 * @wbp.parser.constructor
	 */
	public Search(JTextArea textArea) {
		this.textArea = textArea;
		
		setType(Type.UTILITY);
		setResizable(false);
		setTitle("Find / Replace");
		setBounds(100, 100, 486, 150);
		
		jText1 = new JTextField();
		jText1.setHorizontalAlignment(SwingConstants.LEFT);
		jText1.setColumns(10);
		// All three document notifications recompile, so pattern always follows the field's text
		// after the first edit.
		jText1.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent evt) {
				jText1Changed(evt);
			}

			@Override
			public void removeUpdate(DocumentEvent evt) {
				jText1Changed(evt);
			}

			@Override
			public void insertUpdate(DocumentEvent evt) {
				jText1Changed(evt);
			}
		});
		
		jText2 = new JTextField();
		jText2.setHorizontalAlignment(SwingConstants.LEFT);
		jText2.setColumns(10);
		
		JLabel jLabel1 = new JLabel("Find what:");
		JLabel jLabel2 = new JLabel("Replace with:");
		
		JButton jButton1 = new JButton("Find");
		jButton1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				textFinder(e);
			}
		});
		
		JButton jButton2 = new JButton("Replace");
		jButton2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				textReplacer(e);
			}
		});
		
		JButton jButton3 = new JButton("Replace All");
		jButton3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				textReplacerForAll(e);
			}
		});
		
		JButton jButton4 = new JButton("Close");
		jButton4.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeFinder(e);
			}
		});
		
		jCheckBox1 = new JCheckBox("Case sensitive");
		jCheckBox1.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				jCheckBox1ActionPerformed(evt);
			}
		});
		
		// The labels, fields and buttons form three columns, with the checkbox and Close button
		// under the fields.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jLabel2)
						.addComponent(jLabel1))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jText1, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
						.addComponent(jText2, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(jCheckBox1)
							.addGap(18)
							.addComponent(jButton4, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(jButton3, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
						.addComponent(jButton1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
						.addComponent(jButton2, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jText1, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
						.addComponent(jButton1)
						.addComponent(jLabel1))
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(18)
							.addComponent(jLabel2))
						.addGroup(groupLayout.createSequentialGroup()
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jText2, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
								.addComponent(jButton2))))
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jButton3)
						.addComponent(jButton4)
						.addComponent(jCheckBox1))
					.addContainerGap(14, Short.MAX_VALUE))
		);
		getContentPane().setLayout(groupLayout);
	}
	
	private void closeFinder(ActionEvent evt) {
		dispose();
	}

	/**
	 * Finds the next match at or after the end of the current selection and selects it, so
	 * pressing Find again steps forward. Nothing changes when no later match exists: the search
	 * does not wrap to the start.
	 */
	private void textFinder(ActionEvent evt) {
		if (pattern == null ) {
			// With the box cleared, matching ignores case, Unicode letters included, and ^ and $
			// match at line breaks. With it ticked, no flags are set.
			pattern = Pattern.compile(jText1.getText(), (jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE));
		}
		m = pattern.matcher(textArea.getText());
		int startPos,endPos;
		endPos = textArea.getSelectionEnd();
		startPos = -1;
		// find(int) resets the matcher and scans from the given index.
		if (m.find(endPos)) {
			startPos = m.start();
			endPos = m.end();
		}
		if (startPos > -1 ) {
			textArea.setSelectionStart(startPos);
			textArea.setSelectionEnd(endPos);
		}
	}
	
	/**
	 * Replaces the current selection, then selects the next match after the inserted text. With no
	 * selection it behaves as Find.
	 */
	private void textReplacer(ActionEvent evt) {
		// On first use the pattern is compiled here, and textFinder selects the first match after
		// the caret before replacement is tried.
		if (pattern == null) {
			pattern = Pattern.compile(jText1.getText(), (jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE));
			m = pattern.matcher(textArea.getText());
			textFinder(evt);
		}
		String selectedText = textArea.getSelectedText();
		// A null or empty selection counts as no match.
		int selFlag = selectedText == null ? 0 : selectedText.length();
		if (selFlag > 0) { // trap the empty text find - next execution not needed then
			int startPos = textArea.getSelectionStart();
			// The replacement is inserted literally, so group references such as $1 are not
			// expanded.
			textArea.replaceSelection(jText2.getText());
			// Example: "cat" selected at 4..7 and replaced by "dog!" gives a search start of 4 + 4
			// = 8, just after the new text.
			startPos += jText2.getText().length();
			m = pattern.matcher(textArea.getText());
			int endPos = startPos;
			if (m.find(startPos)) {
				startPos = m.start();
				endPos = m.end();
			} else {
				startPos = -1;
			}
			if (startPos > -1) {
				textArea.setSelectionStart(startPos);
				textArea.setSelectionEnd(endPos);
			}
		} else {
			textFinder(evt);
		}
	}
	
	/**
	 * Replaces every match from the start of the text, one at a time through the selection,
	 * rescanning the changed text after each replacement.
	 */
	private void textReplacerForAll(ActionEvent evt) {
		int startPos, endPos;
		// Moving the caret to 0 clears any selection first.
		textArea.setCaretPosition(0);
		if (pattern == null) {
			pattern = Pattern.compile(jText1.getText(), (jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE));
		}
		m = pattern.matcher(textArea.getText());
		startPos = -1;
		endPos = -1;
		int from = 0;
		// The length guard keeps find(int) from being called with an index past the end, which it
		// rejects with an exception.
		while (from <= textArea.getText().length() && m.find(from)) {
			startPos = m.start();
			endPos = m.end();
			if (startPos > -1) {
				textArea.setSelectionStart(startPos);
				textArea.setSelectionEnd(endPos);
				textArea.replaceSelection(jText2.getText());
				// Example: pattern "a" with replacement "bb" on "aXa" gives "bbXa" with from 2,
				// then "bbXbb" with from 5, which finds nothing. An empty match adds one: pattern
				// "" with replacement "-" on "ab" ends as "-a-b-".
				m = pattern.matcher(textArea.getText());
				// continue after the inserted text so it is not matched again
				from = startPos + jText2.getText().length() + (endPos == startPos ? 1 : 0);
			}
		}
	}
	
	/**
	 * Recompiles with the new case setting as soon as the box is toggled.
	 */
	private void jCheckBox1ActionPerformed(ItemEvent evt) {                                         
		try {
			pattern = Pattern.compile(jText1.getText(), (jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE));
		} catch (PatternSyntaxException ex) {
			// a search text that is not yet a whole expression finds nothing
			pattern = Pattern.compile("(?!)");
		}
		m = pattern.matcher(textArea.getText());
	}                                        

	/**
	 * Recompiles on every edit of the search field, so an invalid partial expression never leaves
	 * a stale pattern behind.
	 */
	private void jText1Changed(DocumentEvent evt) {                                     
		try {
			pattern =  Pattern.compile(jText1.getText(), (jCheckBox1.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE));
		} catch (PatternSyntaxException ex) {
			// a search text that is not yet a whole expression finds nothing
			pattern = Pattern.compile("(?!)");
		}
		m = pattern.matcher(textArea.getText());
	}                                    

}
