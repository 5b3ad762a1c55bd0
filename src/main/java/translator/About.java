/*
 * A modal About dialog that shows the application icon, a title carrying the version read from the
 * package manifest, a license note, the running Java VM and operating system, a credit line, and a
 * clickable link label. While the dialog is being built, a remote version page is fetched and
 * compared with the local version to choose the link label's text. Clicking that label opens the
 * project site in the system browser. The Close button hides and disposes the dialog. main shows
 * the dialog on its own and exits the JVM when its window is closed.
 */
package translator;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class About extends JDialog {
	
	static final long serialVersionUID = 1710447645687634671L;
	/**
	 * Built once per dialog from standard system properties and shown together in jLabel4, VM
	 * details on the first line and the OS name, version and architecture on the second.
	 */
	private String javaInfo = System.getProperty("java.vm.name") + "; " + System.getProperty("java.version");
	private String osInfo = System.getProperty("os.name") + ", " + System.getProperty("os.version") + "; " + System.getProperty("os.arch");
	
	private JButton jButton1;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;

	public About(Frame parent, boolean modal) {
		super(parent, modal);
		// Called after super, so toolkit modality replaces whatever the modal argument asked for:
		// every window of the same toolkit is blocked while the dialog is visible.
		setModalityType(ModalityType.TOOLKIT_MODAL);
		setResizable(false);
		setType(Type.UTILITY);
		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		// The Implementation-Version attribute of the jar manifest. It is null when the classes
		// run without such an entry, for example straight from a build directory.
		Package p = this.getClass().getPackage();
		String version = p.getImplementationVersion();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jButton1 = new JButton();
		jLabel5 = new JLabel();
		jLabel6 = new JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		// The icon is loaded from the classpath, so the image must be packaged under this resource
		// path.
		jLabel1.setIcon(new ImageIcon(getClass().getResource("/translator/resources/images/translation.png"))); // NOI18N

		jLabel2.setFont(new Font("DejaVu Sans", Font.BOLD, 14)); // NOI18N
		jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel2.setText("SRT Translator v" + version);

		jLabel3.setFont(new Font("DejaVu Sans", Font.PLAIN, 12)); // NOI18N
		jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel3.setText("<html><center>This software is distributed<br>under GPL 3.0 license.</center></html>");
		
		jLabel4.setFont(new Font("DejaVu Sans", Font.PLAIN, 12)); // NOI18N
		jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
		// Swing renders the HTML text, so the br tag splits the VM line from the system line.
		jLabel4.setText("<html>" + javaInfo + "<br/>System: " + osInfo + "</html>");
		jLabel4.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jLabel4.setHorizontalTextPosition(SwingConstants.CENTER);
		
		jButton1.setText("Close");
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		jLabel5.setFont(new Font("DejaVu Sans", Font.PLAIN, 11)); // NOI18N
		jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel5.setText("<html>\u00a9 2013 Developed by Jane Doe</html>");
		jLabel5.setHorizontalTextPosition(SwingConstants.CENTER);

		jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
		
		jLabel6.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// A click passes the site address to the desktop's default browser.
		jLabel6.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("http://subtitle-app.example/"));
				} catch (URISyntaxException | IOException e1) { }
			}
		});
		
		// Horizontally, every component sits in one parallel column between container gaps,
		// centred except the link label, with the text labels held near 246 pixels wide.
		GroupLayout layout = new GroupLayout(getContentPane());
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(
						layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLabel2, GroupLayout.Alignment.CENTER)
								.addComponent(jLabel1, GroupLayout.Alignment.CENTER, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel5, GroupLayout.Alignment.CENTER, GroupLayout.PREFERRED_SIZE, 246, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel3, GroupLayout.Alignment.CENTER, GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE)
								.addComponent(jLabel4, GroupLayout.Alignment.CENTER, GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE)
								.addComponent(jButton1, GroupLayout.Alignment.CENTER)
								.addComponent(jLabel6, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 246, GroupLayout.PREFERRED_SIZE)
								)
								.addContainerGap()));
		// Vertically, the components are stacked in order: icon (113 tall), title, credit, link, a
		// stretchable gap that absorbs any extra height, license (52), system info (63), and the
		// button.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 113, GroupLayout.PREFERRED_SIZE)
						.addGap(1)
						.addComponent(jLabel2)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jLabel5)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jLabel6)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
						.addGap(18)
						.addComponent(jButton1)
						.addGap(12)
						));

		getContentPane().setLayout(layout);
		
		// The check runs synchronously inside the constructor, before pack. The dialog therefore
		// appears only after the page has been read or a timeout or error has ended the attempt.
		String addr = "http://subtitle-app.example/version.html";
		HttpURLConnection conn = null;
		String ver = "";
		String buffer = "";
		try {
			URL url = new URL(addr);
			conn = (HttpURLConnection) url.openConnection();
			// a slow or silent server must not hold the window for long
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream in = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// Lines are appended with no separator, so a page spread over several lines becomes
			// one string.
			while ((buffer = reader.readLine()) != null) {
				ver += buffer;
			}
			// The reluctant pattern removes each tag on its own, so "<p>1.3</p>" becomes "1.3".
			ver = ver.trim().replaceAll("\\<.*?\\>", "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Both stay 0 when parsing fails. The remote value is parsed first, so if it fails the
		// local one is never parsed.
		double dVer = 0;
		double dImVer = 0;
		// an unreachable server or missing manifest version leaves nothing to compare
		try {
			dVer = Double.parseDouble(ver);
			dImVer = Double.parseDouble(version);
		} catch (NumberFormatException | NullPointerException ex) { }
		// The update text is shown only if the strings differ and the remote number is larger. For
		// example, remote "1.3" and local "1.2" give 1.3 > 1.2, which means "New version 1.3". A
		// failed fetch leaves ver empty, both numbers 0, and the "newest" text.
		if (!ver.equals(version) && !(dVer <= dImVer))
			jLabel6.setText("<html><center><font color=\"blue\"><u>" + "New version " + ver + " is here.</u></font></center></html>");
		else 
			jLabel6.setText("<html><center><font color=\"blue\"><u>" + 
			"This is the newest version." + "</u></font></center></html>");
		
		// Packing happens after the link text is chosen, so the preferred sizes include the final
		// label content.
		pack();
	}                        

	/**
	 * Hides, then disposes, releasing the dialog's native resources. This path does not go through
	 * windowClosing.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) {                                         
		setVisible(false);
		dispose();
	}                                        

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// The dialog is created on the event dispatch thread, with an unshown JFrame as its owner.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				About dialog = new About(new JFrame(), true);
				// Only a close request from the window frame reaches windowClosing and ends the
				// JVM. The Close button only disposes the dialog.
				dialog.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}


}
