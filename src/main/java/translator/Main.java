/*
 * Starts the application on the Swing event thread, builds the main window, centres it on the
 * screen and shows it.
 */
package translator;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;

public class Main {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				launchApp();
			}
        });
    }
    
    /**
     * Centres using integer halves of the leftover space: a 1920x1080 screen and an 800x600 window
     * give the location (560, 240).
     */
    public static void launchApp() {
		MainView mainView = null;
		try {
			mainView = new MainView(null);
		} catch (Exception ex) {
			System.out.println(ex.getLocalizedMessage());
		}
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle bounds = mainView.getBounds();
        mainView.setLocation((dim.width - bounds.width) / 2, (dim.height - bounds.height) / 2);
        mainView.setVisible(true);
        mainView.requestFocus();
	}
}
