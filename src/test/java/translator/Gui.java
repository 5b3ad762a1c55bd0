/*
 * Drives the program's Swing windows from a JUnit test thread. reset prepares a fresh program
 * folder and empty preferences, launch starts the program on the event dispatch thread and returns
 * its main window, and the other helpers find components by type or text, click them and answer
 * file choosers. Work that must run on the event thread goes through invokeAndWait, either in
 * onEdt or directly, while waitFor polls conditions from the test thread. Private fields of the
 * windows are read by reflection in field. Tests call reset before launch so that each starts from
 * the same files and preferences.
 */
package translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/** Starts the program as Main does and works its windows as a user would. */
class Gui {

	/** The class path the tests were started with, before appPath is pointed at target/test-app/. */
	static final String CLASS_PATH = System.getProperty("java.class.path");
	/**
	 * Relative to the working directory, so the tests must run from the project root.
	 */
	static final File APP = new File("target/test-app");

	/** Points appPath at target/test-app/, whose dic/ holds the build's, and clears the prefs. */
	static void reset() throws Exception {
		// Windows left over from an earlier test are disposed one at a time on the event thread,
		// each waited for before the next.
		for (Window w : Window.getWindows()) {
			onEdt(() -> { w.dispose(); return null; });
		}
		new File(APP, "dic").mkdirs();
		// listFiles gives null when target/dic is not a directory, so this loop needs the build to
		// have made that folder first.
		for (File f : new File("target/dic").listFiles()) {
			Files.copy(f.toPath(), new File(APP, "dic/" + f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// CLASS_PATH was read when Gui was first loaded, which is before this static method runs,
		// so it still holds the original class path after this line replaces it.
		System.setProperty("java.class.path", new File(APP, "srt-translator.jar").getAbsolutePath());
		// Clearing the whole node means any preference a test needs must be put after reset and
		// before launch.
		Preferences.userNodeForPackage(Main.class).clear();
	}

	static MainView launch() throws Exception {
		// Frame.getFrames also lists frames disposed by earlier tests, so only a MainView that is
		// showing counts.
		SwingUtilities.invokeAndWait(Main::launchApp);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MainView && f.isShowing()) {
				return (MainView) f;
			}
		}
		throw new AssertionError("no main window");
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		// One-element arrays let the lambda pass back a result and an exception, since captured
		// locals must be effectively final.
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception ex) {
				// The exception is kept and thrown again on the test thread, so a failing task
				// fails the test instead of being lost on the event thread.
				error[0] = ex;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass is not found and throws NoSuchFieldException.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls at most 600 times, 100 ms apart, so a condition gets about 60 seconds.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// Checked once more after the loop, so a condition that became true during the last sleep
		// still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Clicks a button or menu item, without waiting for a modal dialog it opens. */
	static void click(AbstractButton button) throws Exception {
		// invokeLater keeps the test thread free if the click opens a modal dialog; the empty
		// onEdt task that follows still runs, because a modal dialog keeps pumping events, and so
		// it returns once the click has been handled or its dialog is up.
		SwingUtilities.invokeLater(button::doClick);
		onEdt(() -> null);
	}

	static void menu(MainView view, String text) throws Exception {
		for (int i = 0; i < view.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = view.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++) {
				// getItem gives null for separators; only direct items of top-level menus are
				// searched, not items of submenus.
				if (menu.getItem(j) != null && menu.getItem(j).getText().equals(text)) {
					click(menu.getItem(j));
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	static <T extends Window> T window(Class<T> type) throws Exception {
		waitFor(() -> find(type) != null);
		return find(type);
	}

	private static <T extends Window> T find(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		return null;
	}

	static Component component(Container container, Predicate<Component> test) {
		for (Component c : container.getComponents()) {
			// Depth first: a component is tested before its children, and the first match in
			// container order wins.
			Component found = test.test(c) ? c : c instanceof Container ? component((Container) c, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static AbstractButton button(Container container, String text) {
		// Gives null when no button has exactly that text.
		return (AbstractButton) component(container, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	/** Answers the file chooser that the last click opened with the given file. */
	static void choose(File file) throws Exception {
		waitFor(() -> chooser() != null);
		onEdt(() -> {
			JFileChooser chooser = chooser();
			// approveSelection closes the chooser as if its approve button had been pressed.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	private static JFileChooser chooser() {
		for (Window w : Window.getWindows()) {
			Component c = w.isShowing() ? component(w, JFileChooser.class::isInstance) : null;
			if (c != null) {
				return (JFileChooser) c;
			}
		}
		return null;
	}
}
