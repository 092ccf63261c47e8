/*
 * Runs CacheCleanerDlgJava end to end. start hex-encodes an option string, calls main and picks
 * out the frame it opened. The tests then read that frame's private fields by reflection, send
 * clicks and close requests on the event thread and poll until the expected state appears. Each
 * test gets a fresh temporary home. tearDown stops any countdown thread, disposes every window and
 * kills the browsers.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of the window, started through main as the web page starts it. Needs a display
 * (xvfb-run) and stubs/ on the PATH, as the pom sets it.
 */
public class CacheCleanerDlgJavaTest {

	private static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";
	/**
	 * Options are name="value"; pairs, which start hex-encodes. The tests that follow
	 * iCountTimeout start with this pair.
	 */
	private static final String TIMEOUT = "cMacLinuxCleanerCleanTimeout=\"ON\";dMacLinuxCleanerCleanTimeout=\"1\";";

	private File home;
	private CacheCleanerDlgJava dlg;

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		// The window looks up browser profiles and the translation file under user.home, so each
		// test works in its own empty directory.
		System.setProperty("user.home", home.getPath());
	}

	@After
	public void tearDown() throws Exception {
		for(Frame frame : Frame.getFrames()) {
			if(frame instanceof CacheCleanerDlgJava && frame.isDisplayable()) {
				// get reads from dlg, so dlg is pointed at each open window before that window's
				// fTimer thread is stopped.
				dlg = (CacheCleanerDlgJava) frame;
				if(get("fTimer") != null) ((Thread) get("fTimer")).stop();
			}
		}
		for(Window window : Window.getWindows()) window.dispose();
		Runtime.getRuntime().exec(new String[] {"killall", "firefox-bin"}).waitFor();
	}

	@Test
	public void startLogsArgumentsAndPlacesButtons() throws Exception {
		write(new File("/tmp/cachecleaner.log"), "earlier run");
		start(TIMEOUT + "cMacLinuxCleanerResetTimeout=\"ON\";", FIREFOX);
		String log = new String(Files.readAllBytes(Paths.get("/tmp/cachecleaner.log")));
		assertFalse(log.contains("earlier run"));
		assertTrue(log.contains("args[1] = \"" + FIREFOX + "\"") && log.contains("OS = Linux"));
		assertEquals(new Dimension(415, 200), dlg.getSize());
		assertSame(dlg, ((Component) get("buttonReset")).getParent());
		assertEquals(new Point(110, 165), ((Component) get("buttonLaunch")).getLocation());

		// Without the reset option there is no Reset button, and Launch takes its place.
		start(TIMEOUT, FIREFOX);
		// The second start leaves the new frame in dlg. That frame's Reset button was never added,
		// so it has no parent.
		assertNull(((Component) get("buttonReset")).getParent());
		assertEquals(new Point(15, 165), ((Component) get("buttonLaunch")).getLocation());

		// A link at the log path is not followed.
		File linked = new File(home, "linked.txt");
		write(linked, "kept");
		Files.delete(Paths.get("/tmp/cachecleaner.log"));
		// The log path is now a link to a file in home, and the start below must leave that file
		// as it was.
		Files.createSymbolicLink(Paths.get("/tmp/cachecleaner.log"), linked.toPath());
		start(TIMEOUT, FIREFOX);
		Files.delete(Paths.get("/tmp/cachecleaner.log"));
		assertEquals("kept", new String(Files.readAllBytes(linked.toPath())));
	}

	@Test
	public void countdownStartsCleaningWhenItRunsOut() throws Exception {
		start(TIMEOUT, FIREFOX);
		waitFor(() -> dlg.iCountTimeout >= 2);
		// Once the count is past 2, the limit is lowered to 4, so the count reaches it while
		// waitForStatus is still polling.
		dlg.iCleanTimeout = 4;
		waitForStatus("CLEANING_DONE");
	}

	@Test
	public void resetPutsCountdownBack() throws Exception {
		start(TIMEOUT + "cMacLinuxCleanerResetTimeout=\"ON\";", FIREFOX);
		waitFor(() -> dlg.iCountTimeout >= 2);
		click("buttonReset");
		waitFor(() -> dlg.iCountTimeout < 2);
	}

	@Test
	public void launchAsksNoLeavesAllAndYesCleansNow() throws Exception {
		start(TIMEOUT, FIREFOX);
		click("buttonLaunch");
		answer("Confirm Launch", "No");
		int count = dlg.iCountTimeout;
		waitFor(() -> dlg.iCountTimeout > count);
		assertEquals(get("CLEANING_NULL"), get("cleaningStatus"));

		click("buttonLaunch");
		answer("Confirm Launch", "Yes");
		waitForStatus("CLEANING_DONE");
		int stopped = dlg.iCountTimeout;
		Thread.sleep(1500);
		assertEquals(stopped, dlg.iCountTimeout);
	}

	@Test
	public void closingTheBrowserStartsCleaning() throws Exception {
		Process browser = new ProcessBuilder("firefox-bin").start();
		start("cMacLinuxCleanerCleanClosing=\"ON\";", FIREFOX);
		// While the browser runs, cleaning must not start; ending the browser's process must start
		// it.
		Thread.sleep(2000);
		assertEquals(get("CLEANING_NULL"), get("cleaningStatus"));
		browser.destroy();
		waitForStatus("CLEANING_DONE");
	}

	@Test
	public void cleaningKillsBrowserAndDeletesProfileFiles() throws Exception {
		File profile = new File(home, ".mozilla/firefox/abc.default");
		new File(profile, "Cache").mkdirs();
		// The listed files must be deleted and logged, prefs.js must survive, and Cache must be
		// emptied but kept.
		String[] listed = {"Cache/1A2B3C", "cookies.txt", "history.dat", "urls.s"};
		for(String name : listed) write(new File(profile, name), "trace");
		write(new File(profile, "prefs.js"), "kept");
		Process browser = new ProcessBuilder("firefox-bin").start();

		start("dMacLinuxCleanerSecureDeletePass=\"1\";", FIREFOX);
		dlg.LaunchCleaning();
		assertTrue(browser.waitFor(5, TimeUnit.SECONDS));
		waitForStatus("CLEANING_DONE");
		String log = new String(Files.readAllBytes(Paths.get("/tmp/cachecleaner.log")));
		for(String name : listed) {
			assertFalse(name, new File(profile, name).exists());
			assertTrue(log.contains("deleted: " + new File(profile, name).getPath()));
		}
		assertTrue(new File(profile, "prefs.js").exists());
		assertEquals(0, new File(profile, "Cache").list().length);
		// Every overwrite stream is closed.
		for(File fd : new File("/proc/self/fd").listFiles()) {
			// Each entry in /proc/self/fd links to a file this process holds open. None may name a
			// file containing .g2rm.tmp once cleaning is done.
			if(Files.isSymbolicLink(fd.toPath())) assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains(".g2rm.tmp"));
		}
	}

	@Test
	public void msieAgentCleansItsList() throws Exception {
		File cache = new File(home, "Library/Caches/MS Internet Cache");
		cache.mkdirs();
		write(new File(cache, "IE Cache.waf"), "trace");
		start("", "Mozilla/4.0 (compatible; MSIE 5.23; Mac_PowerPC)");
		dlg.LaunchCleaning();
		waitForStatus("CLEANING_DONE");
		assertEquals(0, cache.list().length);
	}

	@Test
	public void unknownAgentIsUnsupported() throws Exception {
		start(TIMEOUT + "cMacLinuxCleanerResetTimeout=\"ON\";", "Lynx/2.8.9rel.1 libwww-FM/2.14");
		assertEquals(get("CLEANING_UNSUPPORTED"), get("cleaningStatus"));
		assertNull(get("fTimer"));
		// There is no timer thread and only one component: even with the reset option, an
		// unsupported browser gets no buttons.
		assertEquals(1, dlg.getComponentCount());
	}

	@Test
	public void closingAsksWithCancelOnAndStaysWithItOff() throws Exception {
		start(TIMEOUT + "cMacLinuxCleanerCleanCancel=\"ON\";", FIREFOX);
		// With the cancel option, closing asks first and No keeps the window. Without the option,
		// the test waits 500 ms, sees no box and finds the window still shown.
		close();
		answer("Confirm Close", "No");
		assertTrue(dlg.isShowing());

		start(TIMEOUT, FIREFOX);
		close();
		Thread.sleep(500);
		assertNull(box());
		assertTrue(dlg.isShowing());
	}

	@Test
	public void translationFileTranslatesBoxAndItsAnswer() throws Exception {
		write(new File(home, ".cachedlgl.po"), "msgid \"\"\nmsgstr \"Content-Type: text/plain; charset=UTF-8\\n\"\n\n"
				+ "msgid \"Yes\"\nmsgstr \"Oui\"\n\nmsgid \"Confirm Launch\"\nmsgstr \"\"\n\"Confirmer \"\n\"le lancement\"\n");
		start("", FIREFOX);
		click("buttonLaunch");
		assertNotNull(choice("No"));
		answer("Confirmer le lancement", "Oui");
		waitForStatus("CLEANING_DONE");
	}

	@Test
	public void dashAgentStartsDefaultBrowserAsFirefox() throws Exception {
		start("", "-");
		assertEquals("mozilla gecko firefox", dlg.stBrowser);
		waitFor(() -> dlg.ProcessExists("firefox-bin"));
	}

	private void start(String options, String agent) throws Exception {
		StringBuffer hex = new StringBuffer();
		// Each character becomes two lowercase hex digits of its code: c (0x63) gives 63. The
		// options here are ASCII, so two digits always suffice.
		for(char c : options.toCharArray()) hex.append(String.format("%02x", (int) c));
		CacheCleanerDlgJava.main(new String[] {hex.toString(), agent, "http://localhost/", "en_US"});
		for(Frame frame : Frame.getFrames()) {
			// A displayable frame other than the current dlg is the one this call opened, so one
			// test can start several windows in turn.
			if(frame instanceof CacheCleanerDlgJava && frame.isDisplayable() && frame != dlg) dlg = (CacheCleanerDlgJava) frame;
		}
	}

	private Object get(String name) throws Exception {
		Field field = CacheCleanerDlgJava.class.getDeclaredField(name);
		// Reads a private field of dlg by name, including the status constants that waitForStatus
		// compares.
		field.setAccessible(true);
		return field.get(dlg);
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms, at most 100 times (about 10 s). The final assert makes a timeout
		// fail.
		for(int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
		assertTrue(condition.call());
	}

	private void waitForStatus(String status) throws Exception {
		waitFor(() -> get(status).equals(get("cleaningStatus")));
	}

	private void click(String button) throws Exception {
		Component c = (Component) get(button);
		// invokeLater sends a one-click MOUSE_CLICKED at (5,5) on the event thread and returns at
		// once, so callers wait for its effect afterwards.
		EventQueue.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
	}

	private void close() {
		Window window = dlg;
		EventQueue.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
	}

	private MessageBox box() {
		for(Window window : Window.getWindows()) {
			if(window instanceof MessageBox && window.isShowing()) return (MessageBox) window;
		}
		return null;
	}

	private Button choice(String label) throws Exception {
		waitFor(() -> box() != null);
		// Component 1 of the box is the choices panel, because MessageBox.ask adds the question
		// label first and the panel second.
		for(Component c : ((Container) box().getComponent(1)).getComponents()) {
			if(((Button) c).getLabel().equals(label)) return (Button) c;
		}
		return null;
	}

	private void answer(String title, String label) throws Exception {
		Button button = choice(label);
		assertEquals(title, box().getTitle());
		// The ActionEvent reaches MessageBox.actionPerformed through the button. The box then
		// disposes itself, which the wait below checks.
		EventQueue.invokeLater(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label)));
		waitFor(() -> box() == null);
	}

	private static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
