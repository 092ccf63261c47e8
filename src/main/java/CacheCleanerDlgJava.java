/*
 * A fixed-size AWT window that, once a trigger fires, stops the browser process and securely
 * erases that browser's cache, history, cookie and download files. The constructor reads
 * hex-encoded options and the browser's user agent from the arguments, loads translations, maps
 * the user agent to a process name and builds the buttons. There are three triggers: a countdown
 * timer thread, the browser no longer running, or a confirmed Launch click. Each trigger calls
 * LaunchCleaning, which starts a cleaning thread. That thread queues paths into fList through
 * doAllBrowsers, then overwrites and deletes each one while moving the progress bar. The field
 * cleaningStatus is shared between these threads, paint and windowClosing, and every step is
 * echoed to stdout and a log file.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.Vector;

import net.roydesign.mac.MRJAdapter;

/**
 * Window that erases the browser's cache, history and cookies.
 */
public class CacheCleanerDlgJava extends Frame implements ActionListener, WindowListener {

	/**
	 * Started only when timeout cleaning or close-watch cleaning is on, and null otherwise;
	 * actionPerformed tests the same two flags before stopping it.
	 */
	private Thread			fTimer;
	/**
	 * Timeout in seconds, because processArguments multiplies the minute option by 60.
	 */
	public int iCleanTimeout;
	/**
	 * Seconds elapsed; the timer thread advances it once per second and the Reset button sets it
	 * back to 0, which restarts the full countdown.
	 */
	public int iCountTimeout;
	/**
	 * Each flag is true only when its decoded option value is exactly "ON"; a missing option
	 * yields "0", which leaves it false.
	 */
	public boolean bCleanTimeout;
	public boolean bResetTimeout;
	public boolean bCleanClosing;
	public boolean bCleanCancel;
	/**
	 * Set in initializeVariables; macosx and macos9 can only be true when macos is.
	 */
	private boolean macos, macosx, macos9, linux;

	//fields passed as arguments
	public String			stBrowser = "";
	/**
	 * Third program argument, empty when fewer than three arguments are given.
	 */
	public String			stBaseUrl;
	public String			stLocalization;

	//Process Information
	private String stProcess;

	private ImageButton buttonReset;
	private ImageButton buttonLaunch;
	private ImageLabel ciscoBanner;
	private ProgressBar progressBar;
	/**
	 * Files and folders queued for deletion in discovery order; deleteList handles them in the
	 * same order, which lets a folder come after its own contents.
	 */
	private Vector fList;
	/**
	 * Tells actionPerformed which question a "Yes" answer belongs to, since both dialogs report to
	 * the same listener.
	 */
	private int inputBoxType;
	private final int INPUT_BOX_NONE = 0;
	private final int INPUT_BOX_LAUNCH = 1;
	private final int INPUT_BOX_CLOSE = 2;
	/**
	 * Moves NULL, then PREPARATION, then IN_PROGRESS, then DONE during a cleaning, or is set to
	 * UNSUPPORTED by the constructor; paint and windowClosing both branch on it.
	 */
	private int cleaningStatus;
	private final int CLEANING_NULL = 0;
	private final int CLEANING_PREPARATION = 1;
	private final int CLEANING_IN_PROGRESS = 2;
	private final int CLEANING_DONE = 3;
	private final int CLEANING_UNSUPPORTED	= 4;
	/**
	 * Default of 3, replaced by the pass option; processArguments turns any value below 1 back
	 * into 3.
	 */
	private int iCleanPasses = 3;

	// Log File Path
	private static final String LOGFILE = "/tmp/cachecleaner.log";

	// constants

	private final String TEMP_EXTENSION = ".g2rm.tmp";

	/**
	 * Read once when the object is built; os and osVersion feed the platform flags, home and
	 * fileSeparator build the browser paths.
	 */
	private final String os = System.getProperty("os.name");
	private final String osVersion = System.getProperty("os.version");
	private final String home = System.getProperty("user.home");
	private final String fileSeparator = System.getProperty("file.separator");

	private final String FRAME_TITLE = "Cisco Cache Cleaner";
	private final Color FRAME_BG_COLOR = new Color(212, 208, 200);
	private final int FRAME_WIDTH = 415;
	private final int FRAME_HEIGHT = 200;
	private final int FONT_SIZE = 11;

	/**
	 * Components are hidden by moving them to (210, 210) rather than removing them; with a
	 * 200-pixel-high frame that y value lies below the bottom edge.
	 */
	private final int OUT_OF_SIGHT = 210;

	private final int MESSAGE_X = 15;
	private final int MESSAGE_Y = 80;
	/**
	 * Each further message line is drawn 20 pixels below the previous one, starting at y = 80.
	 */
	private final int MESSAGE_Y_DISTANCE = 20;

	private final int PROGRESS_BAR_WIDTH = 385;
	private final int PROGRESS_BAR_HEIGHT = 20;
	private final int PROGRESS_BAR_X = 15;
	private final int PROGRESS_BAR_Y = 100;
	private final Color PROGRESS_BAR_FG = new Color(165, 34, 43);
	private final Color PROGRESS_BAR_BG = Color.white;

	private final String BANNER_IMAGE = "message.gif";
	private final int BANNER_X = 0;
	private final int BANNER_Y = 23;

	private final String RESET_BUTTON_IMAGE = "reset.gif";
	private final int RESET_BUTTON_X = 15;
	private final int RESET_BUTTON_Y = 165;
	private final int RESET_BUTTON_WIDTH = 82;
	private final int RESET_BUTTON_HEIGHT = 24;

	private final String LAUNCH_BUTTON_IMAGE = "launch.gif";
	/**
	 * Launch sits at x = 110 beside the Reset button when Reset is shown, and otherwise takes the
	 * Reset slot at x = 15.
	 */
	private final int LAUNCH_BUTTON_X1 = 110;
	private final int LAUNCH_BUTTON_X2 = 15;
	private final int LAUNCH_BUTTON_Y = 165;
	private final int LAUNCH_BUTTON_WIDTH = 82;
	private final int LAUNCH_BUTTON_HEIGHT = 24;

	/**
	 * Repaint region for the countdown line: a full-width band from y = 78 to 102 that covers the
	 * second message line.
	 */
	private final int COUNTDOWN_X = 0;
	private final int COUNTDOWN_Y = 78;
	private final int COUNTDOWN_WIDTH = 415;
	private final int COUNTDOWN_HEIGHT = 24;

	/* Texts below are looked up in the translation files. */

	private final String IN = "in";
	private final String MINUTE = "minute(s)";
	private final String SECOND = "second(s)";
	private final String YES = "Yes";
	private final String NO = "No";
	private final String LAUNCH = "Launch";
	private final String RESET = "Reset";
	private final String CANCEL_CLEANING_TITLEBAR = "Confirm Close";
	private final String CANCEL_CLEANING_QUESTION = "Are you sure you want to close and cancel the cleaning process?";
	private final String LAUNCH_CLEANING_TITLEBAR = "Confirm Launch";
	private final String LAUNCH_CLEANING_QUESTION = "Are you sure you want to launch the cleaning process now?";
	private final String YOU_HIT_THE_LAUNCH_BUTTON_JUST_BELOW = "you hit the Launch button below";
	private final String YOU_CLOSE_ALL_EXISTING_BROWSER_WINDOWS = "you close all browser windows";
	private final String NOTE_THAT_YOU_CAN_RESET_THE_TIMEOUT = "note that you can reset the timeout";
	private final String CONGRATULATIONS = "The cleaning process has completed.";
	private final String UNSUPPORTED_BROWSER = "This browser is not supported.";
	private final String CLEANING_UNDER_PROGRESS_PLEASE_WAIT = "The cleaning is underway, please wait...";
	private final String PREPARING_CLEANING_PLEASE_WAIT = "Preparing cleaning, please wait...";
	private final String YOU_CAN_CLOSE_THIS_WINDOW = "You can close this window.";
	private final String ALL_TRACES_WILL_BE_ERASED_IF_ANY_OF_FOLLOWING_OCCURS = "Cleaning will begin when any of the following occurs:";

	/**
	 * Looks for the pattern key="value"; in the decoded option string and returns the text between
	 * the quotes. For example, with options dA="5";cB="ON"; and key dA, i points at dA, j at the
	 * next ";, and the substring starting i + 2 + 2 yields "5". A null argument or an absent key
	 * gives "0", so numeric options then read as 0 and switches as off.
	 */
	public String ExtractValue(String stValues, String stKey)
	{
		if (stValues != null)
		{
			if (stKey != null)
			{
				int i;
				int j;

				i = stValues.indexOf(stKey + "=\"");
				if (i != -1)
				{
					j = stValues.indexOf("\";", i);
					return stValues.substring(i + stKey.length() + 2, j);
				}
				else
				{
					return "0";
				}
			}
			else
			{
				return "0";
			}
		}
		else
		{
			return "0";
		}
	}

	/**
	 * Logging Errors to the terminal and the log file.
	 * @param e Exception
	 * 
	 */
	public static void handleException(Exception e){
		// The trace is printed to standard error first, so it still appears if the log cannot be
		// opened; in that case the second failure is printed too.
		e.printStackTrace();
		PrintWriter lw = null;
		try {
			// The log is opened in append mode, so traces from earlier errors in the same run are
			// kept. LogReset empties it at startup. A link at the log path is not followed.
			lw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(LOGFILE), StandardOpenOption.CREATE, StandardOpenOption.APPEND, LinkOption.NOFOLLOW_LINKS))));
			e.printStackTrace(lw);
			lw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reset the log file
	 */
	public static void LogReset() {
		// Truncates the log, creating it if needed, so each run starts with an empty file; main
		// calls this before anything else logs.
		try {
			OutputStream fw = Files.newOutputStream(Paths.get(LOGFILE), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS);
			fw.close();
		} catch (IOException f) {
			f.printStackTrace();
		}
	}

	/**
	 * Logging information like file deletion
	 * @param s to be added info string
	 */
	public static void LogInfo(String s) {
		try {
			// Each call opens the log, appends one line and closes it again, so lines from
			// different threads reach the file in call order.
			Writer lw = new OutputStreamWriter(Files.newOutputStream(Paths.get(LOGFILE), StandardOpenOption.CREATE, StandardOpenOption.APPEND, LinkOption.NOFOLLOW_LINKS));
			lw.write(s);
			lw.write("\n");
			lw.close();
		} catch (IOException f) {
			f.printStackTrace();
		}
	}

	/**
	 * Every status line goes both to the console and to the log, in that order.
	 */
	private void updateMessage(String message)
	{
		// Log to Standard Output
		System.out.println( message );
		// Log to File
		LogInfo (message);
	}

	/**
	 * Maps the lowercased user agent to the name that killall and ps are given; an empty result
	 * marks the browser as unsupported. The checks run in order and the first match wins, so the
	 * generic token is tested only after the more specific ones.
	 */
	public String getProcessName(String stUserAgent)
	{
		/* Get the name of the process to be killed */
		/*   - the process name is contained in the UserAgent of the browser */

		if (stUserAgent.equals("-"))
		{
			// "-" means no user agent was given; stBrowser is replaced with a made-up user agent
			// for the platform's default browser so that doAllBrowsers later picks the matching
			// routine.
			if (macos)
			{
				stBrowser="mozilla gecko safari";
				return "Safari";
			}
			else
			{
			stBrowser="mozilla gecko firefox";
			return "firefox-bin";
		}
		}
		else if (stUserAgent.indexOf("firefox") != -1)
		{
			return "firefox-bin";
		}
		else if (stUserAgent.indexOf("safari") != -1)
		{
			return "Safari";
		}
		else if (stUserAgent.indexOf("netscape6") != -1)
		{
			return "mozilla-bin";
		}
		else if (stUserAgent.indexOf("netscape/7") != -1)
		{
			return "netscape-bin";
		}
		else if (stUserAgent.indexOf("mozilla") != -1)
		{
			return "mozilla-bin";
		}
		else if (stUserAgent.indexOf("internet explorer") != -1)
		{
			return "Internet Explorer";
		}
		else
		{
			return "";
		}
	}

	/**
	 * Routes the application's Quit command to windowClosing, so quitting follows the same
	 * confirm-or-refocus rule as closing the window. windowClosing never reads its event, so
	 * passing null is fine. Failures during registration are only logged.
	 */
	public void disableGuiExit() {
		try {
			MRJAdapter.addQuitApplicationListener( new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					windowClosing( null );
				}
			} );
		} catch( Exception e ) {
			handleException( e );
		}
	}

	/**
	 * Needs at least two arguments; with fewer, every field keeps its default and stBrowser stays
	 * empty, which later makes the browser count as unsupported. The third and fourth arguments
	 * become "" when absent. A non-numeric timeout or pass value makes Integer.parseInt throw, and
	 * that exception leaves the constructor.
	 */
	public void processArguments (String[] args) {

		int indexSubString;

		if (args.length >= 2)
		{
			String s[] = new String[4];
			s[0] = args[0];
			s[1] = args[1];
			s[2] = (args.length > 2) ? args[2] : "";
			s[3] = (args.length > 3) ? args[3] : "";
			updateMessage( "args[0] = " + s[0] );
			updateMessage( "args[1] = \"" + s[1] + "\"" );
			updateMessage( "args[2] = " + s[2] );
			updateMessage( "args[3] = " + s[3] );

			String sOptions = "";
			// args[0] is hex text where each pair of digits is one character; for example "413D"
			// decodes to "A=". A trailing odd digit is dropped because the loop needs two digits
			// left.
			for (indexSubString = 0; indexSubString + 1 < s[0].length(); indexSubString+=2)
				sOptions = sOptions + (char) Integer.parseInt(s[0].substring(indexSubString,indexSubString+2),16);

			// An option value of "5" gives 300 seconds; a missing option gives 0.
			iCleanTimeout = 60 * Integer.parseInt(ExtractValue(sOptions, "dMacLinuxCleanerCleanTimeout"));
			bCleanTimeout = (ExtractValue(sOptions, "cMacLinuxCleanerCleanTimeout").compareTo("ON")==0);
			bResetTimeout = (ExtractValue(sOptions, "cMacLinuxCleanerResetTimeout").compareTo("ON")==0);
			bCleanClosing = (ExtractValue(sOptions, "cMacLinuxCleanerCleanClosing").compareTo("ON")==0);
			bCleanCancel = (ExtractValue(sOptions, "cMacLinuxCleanerCleanCancel").compareTo("ON")==0);
			iCleanPasses=Integer.parseInt(ExtractValue(sOptions, "dMacLinuxCleanerSecureDeletePass"));
			if (iCleanPasses < 1) iCleanPasses = 3;

			stBrowser = s[1];
			// Lowercased because every substring test in getProcessName and doAllBrowsers uses
			// lowercase literals.
			stBrowser = stBrowser.toLowerCase();
			updateMessage( "Browser = " + stBrowser );

			stBaseUrl = s[2];
			updateMessage( "URL = " + stBaseUrl );

			stLocalization = s[3];
			updateMessage( "Locale = " + stLocalization );
		}
	}

	/**
	 * The button is always built, but it is only placed in the window when both the timeout and
	 * its reset are enabled. Its AWT action handler sets the counter to 0 and repaints only the
	 * countdown band.
	 */
	public void addResetButton() {
		try {
			buttonReset = new ImageButton(getImage(RESET_BUTTON_IMAGE), Localization.gettext(RESET)) {
				public boolean action(Event e, Object arg) {
					if(bCleanTimeout && bResetTimeout) {
						iCountTimeout = 0;
						repaint(COUNTDOWN_X, COUNTDOWN_Y, COUNTDOWN_WIDTH, COUNTDOWN_HEIGHT);
					}

					return true;
				}

			};

			buttonReset.waitForImage(false);
			buttonReset.setLocation(RESET_BUTTON_X, RESET_BUTTON_Y);
			buttonReset.setBorder(0);
			buttonReset.setSize(RESET_BUTTON_WIDTH, RESET_BUTTON_HEIGHT);
			if(bCleanTimeout && bResetTimeout) {
				add(buttonReset);
			}
		} catch(Exception e) {
			handleException(e);
		}
	}

	/**
	 * A click opens a yes/no dialog whose answer goes to the given listener; inputBoxType is set
	 * first so actionPerformed knows the answer is about launching.
	 */
	public void addLaunchButton(final ActionListener actionListener) {
		try {
			buttonLaunch = new ImageButton(getImage(LAUNCH_BUTTON_IMAGE), Localization.gettext(LAUNCH)) {
				public boolean action(Event e, Object arg) {
					inputBoxType = INPUT_BOX_LAUNCH;

					MessageBox testbox = new MessageBox(actionListener);
					testbox.addChoice(Localization.gettext(YES));
					testbox.addChoice(Localization.gettext(NO));
					testbox.setTitle(Localization.gettext(LAUNCH_CLEANING_TITLEBAR));
					testbox.ask(Localization.gettext(LAUNCH_CLEANING_QUESTION));

					return true;
				}

			};

			buttonLaunch.waitForImage(false);
			if(bCleanTimeout && bResetTimeout) {
				buttonLaunch.setLocation(LAUNCH_BUTTON_X1, LAUNCH_BUTTON_Y);
			} else {
				buttonLaunch.setLocation(LAUNCH_BUTTON_X2, LAUNCH_BUTTON_Y);
			}
			buttonLaunch.setBorder(0);
			buttonLaunch.setSize(LAUNCH_BUTTON_WIDTH, LAUNCH_BUTTON_HEIGHT);
			add(buttonLaunch);
		} catch(Exception e) {
			handleException(e);
		}
	}

	public void addProgressBar() {
		//progress bar initialization
		progressBar = new ProgressBar(
						PROGRESS_BAR_WIDTH,
						PROGRESS_BAR_HEIGHT,
						PROGRESS_BAR_FG,
						PROGRESS_BAR_BG,
						false
						);

		//progress bar kept out of sight until the cleaning starts
		progressBar.setLocation(OUT_OF_SIGHT, OUT_OF_SIGHT);
		// Added now but left off-screen; the cleaning thread moves it into view while files are
		// deleted and hides it again afterwards.
		add(progressBar);
	}

	public void addBanner() {
		try {
			ciscoBanner = new ImageLabel(getImage(BANNER_IMAGE));
			ciscoBanner.waitForImage(false);
			ciscoBanner.setLocation(BANNER_X, BANNER_Y);
			add(ciscoBanner);
		} catch(Exception e) {
			handleException(e);
		}
	}

	/**
	 * Must run before processArguments and getProcessName: it creates fList and sets the platform
	 * flags that getProcessName reads for the "-" case.
	 */
	public void initializeVariables() {
		fList = new Vector();
		cleaningStatus = CLEANING_NULL;
		inputBoxType = INPUT_BOX_NONE;
		stProcess = "";

		macos = os.startsWith("Mac OS");
		macosx = macos && osVersion.startsWith("10");
		macos9 = macos && osVersion.startsWith("9");
		linux = os.startsWith("Linux");

		updateMessage( "OS = " + os );

		//specific window properties
		setSize(FRAME_WIDTH, FRAME_HEIGHT);
		setResizable(false);
		// With no layout manager, every component keeps exactly the position and size set on it,
		// which the off-screen hiding relies on.
		setLayout(null);
		setTitle(FRAME_TITLE);
		addWindowListener(this);
	}

	protected void spawnDefaultBrowser(String name) {
		try {
			// On MacOS the default browser is opened through com.apple.eio.FileManager
			if (macos) {
				// Explicitly do a forName to get proper error handling.
				Class fmgrclass = Class.forName("com.apple.eio.FileManager");
				// The file-manager class is found by reflection, so the code compiles on platforms
				// that lack it; its openURL is called with a blank page to bring up the default
				// browser. If the class cannot be loaded, Class.forName throws, the outer catch
				// prints the error and no browser starts.
				if (fmgrclass != null) {
					Method openurl = fmgrclass.getDeclaredMethod("openURL", new Class[]{String.class});
					try {
					openurl.invoke(null, new String[]{"about:blank"});
					}
					catch (Exception e) {
						System.err.println("Error spawning browser: " + e.toString());
					}
				} else {
					// Start the browser by its native application name
					Runtime.getRuntime().exec(new String[]{name});
				}
			} else {
				// Off Mac OS, the browser is started by its command name; errors only go to
				// standard error, not to the log.
				Runtime.getRuntime().exec(new String[]{name});
			}
		} catch (Exception e) {
			System.err.println("Error spawning browser: " + e.toString());
		}
	}

	public CacheCleanerDlgJava(String[] args)
	{
		// Initialize Objects
		initializeVariables();

		// disable Mac-OSX gui exit
		disableGuiExit();

		// Interpret arguments passed to the program
		processArguments (args);

		// Translations
		Localization.getLocalization((home != null ? home : "") + File.separator + ".cachedlgl.po");

		// Start browser if argument passed is "-"
		boolean fStartBrowser = false;
		// Captured before getProcessName rewrites stBrowser, because after that call it no longer
		// equals "-".
		if (stBrowser.equals("-"))
		{
			fStartBrowser = true;
		}

		// Get default process to kill
		stProcess = getProcessName(stBrowser);
		updateMessage( "ProcessName = " + stProcess);

		// An empty process name skips the timer, the buttons and the progress bar, so only the
		// banner and the unsupported message show, and closing the window exits at once.
		if(stProcess.equals(""))
		{
			cleaningStatus = CLEANING_UNSUPPORTED;
			repaint();
		}
		else
		{
			if (fStartBrowser)
			{
				if (macos)
				{
					spawnDefaultBrowser("Safari");
				}
				else
				{
					spawnDefaultBrowser("firefox");
				}
			}

			//adding elements to the windows
			if (bCleanTimeout || bCleanClosing)
			{
				// The timer thread only runs when one of its two triggers needs it.
				fTimer = new CacheCleanerDlgTimerJava();
				fTimer.start();
				iCountTimeout = 0;
			}
			addResetButton();
			// The frame itself receives the dialog answer through actionPerformed.
			addLaunchButton(this);
			addProgressBar();
		}
		// The banner is added in both branches, and the window is shown only once every component
		// is in place.
		addBanner();
		setVisible(true);
	}

	/**
	 * Loads the image from a resource beside this class, and MediaTracker blocks until it is fully
	 * loaded so the widgets get complete images. If the wait is interrupted, the image is still
	 * returned after logging.
	 */
	private Image getImage(String imagePath) {
		URL imgURL = getClass().getResource(imagePath);
		Toolkit kit = Toolkit.getDefaultToolkit();
		Image image = null;
		try {
			MediaTracker  tracker = new MediaTracker(this);
			image = kit.getImage(imgURL);
			tracker.addImage(image, 0);
			tracker.waitForAll();
		} catch(Exception e) {
			handleException(e);
		}
		return image;
	}

	/**
	 * Only "Yes" acts; "No" leaves everything as it was. For Launch, the timer thread is stopped
	 * first so it cannot start a second cleaning, and LaunchCleaning then runs on the event
	 * thread. Confirming close exits without cleaning.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		if(actionEvent.getActionCommand() == Localization.gettext(YES)) {
			if(inputBoxType == INPUT_BOX_LAUNCH) {
				if (bCleanTimeout || bCleanClosing)
					fTimer.stop();
				LaunchCleaning();
			} else if(inputBoxType == INPUT_BOX_CLOSE) {
				System.exit(0);
			}
		}
	}

	public void paint(Graphics g) {
		g.setFont(new Font(g.getFont().getName(), Font.PLAIN, FONT_SIZE));
		g.setColor(FRAME_BG_COLOR);
		g.fill3DRect(0, 0, getSize().width - 1, getSize().height - 1, true);
		g.setColor(Color.black);
		// The whole background is refilled on every call, so each repaint redraws all the text for
		// the current status.
		int msgy = MESSAGE_Y;
		//Messages displays depend on the status of the cleaning.
		if(cleaningStatus == CLEANING_PREPARATION) {
			g.drawString(Localization.gettext(PREPARING_CLEANING_PLEASE_WAIT), MESSAGE_X, msgy);
		} else if(cleaningStatus == CLEANING_IN_PROGRESS) {
			g.drawString(Localization.gettext(CLEANING_UNDER_PROGRESS_PLEASE_WAIT), MESSAGE_X, msgy);
		} else if(cleaningStatus == CLEANING_DONE) {
			g.drawString(Localization.gettext(CONGRATULATIONS), MESSAGE_X, msgy);
			msgy += MESSAGE_Y_DISTANCE;
			g.drawString(Localization.gettext(YOU_CAN_CLOSE_THIS_WINDOW), MESSAGE_X, msgy);
		} else if(cleaningStatus == CLEANING_UNSUPPORTED) {
			g.drawString(Localization.gettext(UNSUPPORTED_BROWSER), MESSAGE_X, msgy);
			msgy += MESSAGE_Y_DISTANCE;
			g.drawString(Localization.gettext(YOU_CAN_CLOSE_THIS_WINDOW), MESSAGE_X, msgy);
		} else {
			g.drawString(Localization.gettext(ALL_TRACES_WILL_BE_ERASED_IF_ANY_OF_FOLLOWING_OCCURS), MESSAGE_X, msgy);
			msgy += MESSAGE_Y_DISTANCE;
			if(bCleanTimeout) {
				// Example: with a timeout of 300 seconds and a count of 75, 225 seconds remain,
				// shown as "in 3 minute(s) 45 second(s)". With exactly 120 seconds left, the
				// seconds part is omitted because the remainder is 0.
				int timeout = iCleanTimeout - iCountTimeout;
				String messageTimeout = "- " + Localization.gettext(IN);
				if(timeout >= 60)
				{
					messageTimeout += " " + timeout / 60 + " " + Localization.gettext(MINUTE);
					timeout %= 60;
				}
				if(timeout != 0)
				{
					messageTimeout += " " + timeout + " " + Localization.gettext(SECOND);
				}
				if(bResetTimeout)
				{
					messageTimeout += " (" + Localization.gettext(NOTE_THAT_YOU_CAN_RESET_THE_TIMEOUT) + ")";
				}
				messageTimeout += ",";
				g.drawString(messageTimeout, MESSAGE_X, msgy);
				msgy += MESSAGE_Y_DISTANCE;
			}
			if(bCleanClosing)
			{
				g.drawString("- " + Localization.gettext(YOU_CLOSE_ALL_EXISTING_BROWSER_WINDOWS) + ",", MESSAGE_X, msgy);
				msgy += MESSAGE_Y_DISTANCE;
			}
			g.drawString("- " + Localization.gettext(YOU_HIT_THE_LAUNCH_BUTTON_JUST_BELOW) + ".", MESSAGE_X, msgy);
		}
	}

	public void LaunchCleaning()
	{
		// Disconnect the VPN and kill the browser process using killall
		if (ProcessExists(stProcess))
		{
			// Called from the timer thread or the event thread. When the browser is running, a VPN
			// disconnect command is started without waiting for it and its errors are ignored.
			// Then killall is run and awaited, so the browser has exited before its files are
			// overwritten.
			Process pMyProcess=null;
			try {
				pMyProcess = Runtime.getRuntime().exec("/opt/cisco/vpn/bin/vpn disconnect");
			} catch (Exception e2) {
			}
			try {
				String[] cmd = new String[2];
				cmd[0] = "killall";
				cmd[1] = stProcess;
				// The reference is reset so that the finally block only destroys the killall
				// process.
				pMyProcess=null;
				pMyProcess = Runtime.getRuntime().exec(cmd,	null);
				pMyProcess.waitFor();
			}
			catch (Exception e)
			{
				handleException(e);
			} finally {
				if (pMyProcess != null)
					pMyProcess.destroy();
			}
		}

		// The cleaning thread first waits one second, so the "preparing" text is visible before
		// the work starts.
		cleaningStatus = CLEANING_PREPARATION;
		repaint();
		new CacheCleanerDlgCleaningJava().start();
	}

	public boolean ProcessExists(String stProcess)
	{
		// Exit function in case the passed stProcess argument is null
		if (null == stProcess)
		 return false;

		// "ps acx" lists every process by its command name only. All lines are joined without
		// separators and searched as one string, so any command name containing the target also
		// counts as a match. If ps fails, the string stays empty and the result is false.
		String cmd[] = new String[2];
		cmd[0] = "ps";
		cmd[1] = "acx";
		String strLine = "";
		String str = "";
		Process pMyProcess=null;

		try {
			pMyProcess = Runtime.getRuntime().exec(cmd,	null);
			InputStream is = pMyProcess.getInputStream();
			BufferedReader dis = new BufferedReader(new InputStreamReader(is));
			while((strLine = dis.readLine()) != null){
				str = str + strLine;
			}
		} catch (Exception e) {
			handleException(e);
		} finally {
			if (pMyProcess != null)
				pMyProcess.destroy();
		}
		if(str.length() > 0)
		{
			if (str.indexOf(stProcess) != -1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * After a finished or unsupported run, closing exits immediately. Otherwise the window can
	 * only be closed through the confirmation dialog, and only when the cancel option is on;
	 * without it the window is just brought back to the front.
	 */
	public void windowClosing(WindowEvent e) {
		if(cleaningStatus == CLEANING_DONE || cleaningStatus == CLEANING_UNSUPPORTED) {
			System.exit(0);
		} else {
			if(bCleanCancel) {
				inputBoxType = INPUT_BOX_CLOSE;

				MessageBox testbox = new MessageBox(this);
				testbox.addChoice(Localization.gettext(YES));
				testbox.addChoice(Localization.gettext(NO));
				testbox.setTitle(Localization.gettext(CANCEL_CLEANING_TITLEBAR));
				testbox.ask(Localization.gettext(CANCEL_CLEANING_QUESTION));
			} else {
				toFront();
			}
		}
	}

	public void windowActivated(WindowEvent e) {
		// Runs on every activation, keeping the window above others whenever it gains focus.
		toFront();
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) { }
	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }
	public void windowDeactivated(WindowEvent e) { }

	public static void main(String[] args) {
		// The log is emptied before the constructor writes its first message.
		LogReset();
		new CacheCleanerDlgJava(args);
	}

	class CacheCleanerDlgTimerJava extends Thread {
		public void run() {
			// With timeout cleaning off, the condition always holds, so the loop ends only through
			// the close-watch break. With a 60-second timeout, the count reaches 59 on the last
			// pass, the display last shows 1 second, and the loop ends after that pass's
			// one-second sleep. A timeout of 0 ends the loop at once. Cleaning then runs on this
			// thread.
			while((!(bCleanTimeout)) || (iCountTimeout + 1 < iCleanTimeout))
			{
				if(bCleanTimeout)
				{
					iCountTimeout = iCountTimeout + 1;
					repaint(COUNTDOWN_X, COUNTDOWN_Y, COUNTDOWN_WIDTH, COUNTDOWN_HEIGHT);
				}
				if(bCleanClosing)
				{
					// Once the browser process is gone, the loop breaks without sleeping, so
					// cleaning starts right away, even on the first pass if the browser was never
					// running.
					if (!(ProcessExists(stProcess)))
					{
						break;
					}
				}
				try {
					sleep(1000);
				} catch(InterruptedException e) { handleException(e); }
			}
			LaunchCleaning();
		}
	}

	class CacheCleanerDlgCleaningJava extends Thread {
		public void run() {
			try {
				// The pause leaves the "preparing" message on screen before the progress view
				// replaces it.
				sleep(1000);
			} catch(InterruptedException e) { handleException(e); }
			cleaningStatus = CLEANING_IN_PROGRESS;
			progressBar.setLocation(PROGRESS_BAR_X, PROGRESS_BAR_Y);
			buttonReset.setLocation(OUT_OF_SIGHT, OUT_OF_SIGHT);
			buttonLaunch.setLocation(OUT_OF_SIGHT, OUT_OF_SIGHT);
			repaint();
			// If the browser or platform is not handled, this throws and ends the thread, so
			// cleaningStatus stays IN_PROGRESS and the progress bar stays visible.
			doAllBrowsers();
			deleteList();
			try {
				sleep(1000);
			} catch(InterruptedException e) { handleException(e); }
			cleaningStatus = CLEANING_DONE;
			progressBar.setLocation(OUT_OF_SIGHT, OUT_OF_SIGHT);
			repaint();
		}
	}

	// Adds cache, user history and file download info to deletion list.
	private void eraseMozilla(String start) {
		// Profile roots are scanned for folders whose names start with "Cache". A folder named
		// Cache can be found one, two or three levels below the start, because eraseSubFolder
		// descends twice more from depth 2. Each folder holding such a cache gets its named
		// history, cookie and download files queued, plus every ".s" file. Names are queued
		// whether or not the file exists, because BlankDelete skips missing paths.
		updateMessage("eraseMozilla :" + start);
		File dir = new File(start);
		if (!dir.isDirectory()) {
			return;
		}
		Vector folderList = new Vector();
		eraseSubFolder(dir, "Cache", 2, folderList);
		Enumeration elements = folderList.elements();
		while (elements.hasMoreElements()) {
			File file = (File) elements.nextElement();
			addToList(new File(file, "history.dat"));
			addToList(new File(file, "localstore.rdf"));
			addToList(new File(file, "history.mab"));
			addToList(new File(file, "cookies.txt"));
			addToList(new File(file, "downloads.rdf"));
			String names[] = file.list();
			for (int j = 0; j < names.length; j++) {
				if (names[j].endsWith(".s")) {
					addToList(new File(file, names[j]));
				}
			}

		}

	}

	// Empties every subfolder whose name starts with folderName, searching
	// up to depth levels down, and adds each folder that contains one
	// to the passed folderList vector.
	private void eraseSubFolder(File baseFolder, String folderName, int depth, Vector folderList) {
		// A matching folder is emptied but not searched further, and its parent is recorded once
		// thanks to the contains check. Because emptyFolder gets depth 0 here, only the cache
		// folder's direct files are queued, not its subfolders.
		updateMessage("eraseSubFolder ( " + depth + " ) : " + baseFolder.getAbsolutePath() + " folderName=" + folderName);
		String names[] = baseFolder.list();
		for (int i = 0; i < names.length; i++) {
			File file = new File(baseFolder, names[i]);
			if (file.isDirectory()) {
				if (file.getName().startsWith(folderName)) {
					emptyFolder(file, 0);
					if (folderList != null && !folderList.contains(baseFolder)) {
						folderList.insertElementAt(baseFolder, folderList.size());
					}
				} else if (depth > 0) {
					eraseSubFolder(file, folderName, depth - 1, folderList);
				}
			}
		}

	}

	// Empties out a folder (empty files in passed directory and it's sub directories)
	private void emptyFolder(File baseFolder, int depth) {
		// Each subfolder's contents are queued before the subfolder itself, so by the time
		// deleteList reaches a folder it is already empty. baseFolder itself is never queued, and
		// depth 0 queues only plain files.
		updateMessage("emptyFolder ( " + depth + " ) : " + baseFolder.getAbsolutePath());
		String names[] = baseFolder.list();
		for (int i = 0; i < names.length; i++) {
			File file = new File(baseFolder, names[i]);
			if (file.isFile()) {
				addToList(file);
			} else if (depth > 0 && file.isDirectory()) {
				emptyFolder(file, depth - 1);
				updateMessage("deleting " + file.getAbsolutePath() + fileSeparator + file.getName());
				addToList(file);
			}
		}

	}

	// Erases all files in the passed directory, or the passed file itself.
	private void eraseGeneric(String start, int depth) {
		// A path that does not exist queues nothing.
		updateMessage("eraseGeneric (" + depth + "): " + start);
		File dir = new File(start);
		if (dir.isDirectory()) {
			emptyFolder(dir, depth);
		} else if (dir.isFile()) {
			addToList(dir);
		}
	}

	// Checks OS and performs cleaning operations.
	private void doMozilla() {
		// Only Mac OS X, Mac OS 9 and Linux are handled; anything else throws, which ends the
		// cleaning thread before deletion begins. The Mac OS 9 path is relative to the working
		// directory.
		updateMessage( "In doMozilla()" );
		if (macosx) {
			eraseMozilla(home + fileSeparator + "Library" + fileSeparator + "Mozilla" + fileSeparator + "Profiles");
		} else if (macos9) {
			eraseMozilla("Documents" + fileSeparator + "Mozilla");
		} else if (linux) {
			eraseMozilla(home + fileSeparator + ".mozilla");
		} else {
			throw new RuntimeException("Unsupported platform for Mozilla: " + stBrowser);
		}
	}

	// Checks OS and performs cleaning operations.
	private void doFirefox() {
		// Uses the same profile scan as the other gecko browsers; only the starting folder differs
		// per platform.
		updateMessage( "In doFirefox()" );
	if (macosx) {
			eraseMozilla(home + fileSeparator + "Library" + fileSeparator + "Application Support" + fileSeparator + "Firefox");
		} else if (macos9) {
			eraseMozilla("Documents" + fileSeparator + "Mozilla");
		} else if (linux) {
			eraseMozilla(home + fileSeparator + ".mozilla");
		} else {
			throw new RuntimeException("Unsupported platform for Firefox: " + stBrowser);
		}
	}

	// Checks OS and performs cleaning operations.
	private void doNetscape() {
		// On Linux this uses the same root as the other gecko routines.
		updateMessage( "doNetscape" );
		if (macosx) {
			eraseMozilla(home + fileSeparator + "Library" + fileSeparator + "Netscape" + fileSeparator + "Profiles");
		} else if (macos9) {
			eraseMozilla("Documents" + fileSeparator + "Netscape");
		} else if (linux) {
			eraseMozilla(home + fileSeparator + ".mozilla");
		} else {
			throw new RuntimeException("Unsupported platform for Netscape: " + stBrowser);
		}
	}

	// Checks OS and performs cleaning operations.
	private void doMSIE() {
		// No platform check is made: both the home-folder paths and the working-directory-relative
		// "System Folder" paths are tried, and any that are missing are simply skipped.
		// History.html is queued directly since only a single file is expected.
		updateMessage( "doMSIE" );
		// MacOSX
		eraseGeneric(home + fileSeparator + "Library" + fileSeparator + "Caches" + fileSeparator + "MS Internet Cache", 0);
		addToList(new File(home + fileSeparator + "Library" + fileSeparator + "Preferences" + fileSeparator + "Explorer" + fileSeparator + "History.html"));
		eraseGeneric(home + fileSeparator + "Library" + fileSeparator + "Preferences" + fileSeparator + "Explorer" + fileSeparator + "Downloads.html", 0);
		eraseGeneric(home + fileSeparator + "Library" + fileSeparator + "Preferences" + fileSeparator + "Explorer" + fileSeparator + "Download Cache", 0);

		// System Folder
		eraseGeneric("System Folder" + fileSeparator + "Preferences" + fileSeparator + "MS Internet Cache", 0);
		addToList(new File("System Folder" + fileSeparator + "Preferences" + fileSeparator + "Explorer" + fileSeparator + "History.html"));
		eraseGeneric("System Folder" + fileSeparator + "Preferences" + fileSeparator + "Explorer" + fileSeparator + "Downloads.html", 0);
		eraseGeneric("System Folder" + fileSeparator + "Preferences" + fileSeparator + "Explorer" + fileSeparator + "Download Cache", 0);
	}

	// Placeholder.
	private void doKonqueror() {
		// Each of these three routines only throws, so a matching user agent ends the cleaning
		// thread before anything is deleted.
		throw new RuntimeException("Konqueror is not supported.");
	}

	// Placeholder.
	private void doOpera() {
		throw new RuntimeException("Opera not supported.");
	}

	// Placeholder.
	private void doGaleon() {
		throw new RuntimeException("Galeon not supported.");
	}

	// Checks OS and performs cleaning operations.
	private void doSafari()
	{
		// The cache folder is emptied two levels deep, so its subfolders and their subfolders are
		// removed too; other platforms throw.
		updateMessage( "doSafari" );
		// MacOSX
		if (macosx)
		{
			eraseGeneric(home + fileSeparator + "Library" + fileSeparator + "Caches" + fileSeparator + "Safari", 2);
			eraseGeneric(home + fileSeparator + "Library" + fileSeparator + "Safari" + fileSeparator + "Downloads.plist", 0);
			addToList(new File(home + fileSeparator + "Library" + fileSeparator + "Safari" + fileSeparator + "History.plist"));
			eraseGeneric(home + fileSeparator + "Library" + fileSeparator + "Cookies" + fileSeparator + "Cookies.plist", 0);
		} else {
			throw new RuntimeException("Unsupported platform for Safari: " + stBrowser);
		}
	}

	// Checks which browser was passed to determine which to clean.
	private void doAllBrowsers() {
		// Mozilla, Netscape, Opera, Microsoft Internet Explorer, Galeon, Safari.

		if (stBrowser.indexOf("mozilla") == 0) {
			// "mozilla" must start the user agent, and inside the gecko branch the first matching
			// token wins, so the made-up agent from getProcessName picks the routine named in it.
			// A user agent containing "appletviewer" does nothing, and any other one throws.
			if (stBrowser.indexOf("gecko") >= 0) {
				if (stBrowser.indexOf("netscape") >= 0) {
					doNetscape();
				} else if (stBrowser.indexOf("safari") >= 0) {
					doSafari();
				} else if (stBrowser.indexOf("galeon") >= 0) {
					doGaleon();
				} else if (stBrowser.indexOf("firefox") >= 0) {
					doFirefox();
				} else {
					doMozilla();
				}
			} else if (stBrowser.indexOf("msie") >= 0) {
				if (stBrowser.indexOf("opera") >= 0) {
					doOpera();
				} else {
					doMSIE();
				}
			} else if (stBrowser.indexOf("konqueror") >= 0) {
				doKonqueror();
			} else {
				throw new RuntimeException("Unknown browser: " + stBrowser);
			}
		} else if (stBrowser.indexOf("opera") == 0) {
			doOpera();
		} else if (stBrowser.indexOf("appletviewer") >= 0) {
		} else { // Nothing matched, so throw exception.
			throw new RuntimeException("Unknown browser: " + stBrowser);
		}
	}

	// Adds item to list that will be processed for deletion.
	private void addToList(File item) {
		// Appends at the end, keeping discovery order.
		updateMessage( "adding to list: " + item.getAbsolutePath() );
		fList.insertElementAt(item, fList.size());
	}

	// Deletes the contents list.
	private void deleteList() {
		// The progress is set to (i+1)/n before each deletion; with n = 4 it shows 25, 50, 75 and
		// 100. An empty list leaves the bar untouched.
		updateMessage( "Deleting files..." );
		for (int i = 0, n = fList.size(); i < n; i++) {
			updateMessage("percentage = " + getPercent(i+1,n));
			progressBar.setPercentage(getPercent(i+1, n));
			BlankDelete((File) fList.elementAt(i));
		}
	}

	/**
	 * Each file is first renamed with the TEMP_EXTENSION suffix and overwritten under that name;
	 * if the rename fails, the original is overwritten in place. A folder is only asked to delete
	 * itself, and File.delete removes only empty folders.
	 */
	private void BlankDelete(File file)
	{
		// Paths that no longer exist are skipped. A folder is listed by emptyFolder after its files,
		// so it is empty when it is deleted here.
		if (file.isFile())
		{
			File newfile;
			repaint();
			newfile = new File(file.getAbsolutePath() + TEMP_EXTENSION);
			if (file.renameTo(newfile)) {
				RandomizeFile(newfile);
				newfile.delete();
			} else {
				RandomizeFile(file);
				file.delete();
			}
			updateMessage( "deleted: " + file.getAbsolutePath() );
		}
		else if (file.isDirectory())
		{
			file.delete();
		}
	}

	/**
	 * The size is measured once and each rewrite opens a new stream, which truncates the file,
	 * then writes whole 1024-byte blocks and the tail, so the file returns to its original length.
	 * For example, 2500 bytes gives 2 blocks and a 452-byte tail, and 3 passes of 3 patterns make
	 * 9 rewrites. An empty file gets nothing written.
	 */
	private void RandomizeFile(File file)
	{
		// body can obviously be longer than int, so first pass through the body
		// will be performing repeted actions in a loop.  Then the remaining
		// bytes (less than one block) will be written for the tail.
		final int BLOCK_SIZE = 1024;

		final int tailLength;
		final long blocks;
		long filesize = file.length();
		blocks = filesize/BLOCK_SIZE;
		tailLength = (int)(filesize - blocks*BLOCK_SIZE);

		final byte[] fill0x00 = new byte[BLOCK_SIZE];
		for( int i = 0; i < BLOCK_SIZE; i++) fill0x00[i] = 0x00;

		final byte[] fill0xFF = new byte[BLOCK_SIZE];
		for( int i = 0; i < BLOCK_SIZE; i++) fill0xFF[i] = (byte)0xFF;

		final byte[] fill0xRand = new byte[BLOCK_SIZE];
		// The third pattern is filled once here, so every third rewrite of every file writes the
		// same block.
		for( int i = 0; i < BLOCK_SIZE; i++) fill0xRand[i] = (byte)((int)(2.0*Math.random()));

		FileOutputStream s = null;
		try
		{

			for(int x = 0; x < iCleanPasses; x++)
			{
				for(int p = 0; p < 3; p++)
				{
					// p selects the pattern: 0 writes zeros, 1 writes 0xFF bytes and 2 writes the
					// third block.
					s = new FileOutputStream(file);
					// overwrite the whole blocks with this pass's pattern
					for( long i = 0; i < blocks; i++) {
						switch(p) {
							case 0: s.write(fill0x00); break;
							case 1: s.write(fill0xFF); break;
							case 2: s.write(fill0xRand); break;
						}
					}

					s.flush();
					switch(p) {
							case 0: s.write(fill0x00, 0, tailLength); break;
							case 1: s.write(fill0xFF, 0, tailLength); break;
							case 2: s.write(fill0xRand, 0, tailLength); break;
					}
					s.flush();
					s.close();
				}
			}
		}
		catch( IOException e ) {
			handleException(e);
		}
		finally {
			// Closes the stream left open if a write failed partway; closing an already closed
			// stream again has no effect.
			if(s != null) {
				try {
					s.close();
				}
				catch(IOException ioe) {
					handleException(ioe);
				}
			}
		}
		updateMessage( "blanked: " + file.getAbsolutePath() );
	}

	private int getPercent(int step, int total) {
		// Float division truncated to an int, so 1 of 3 gives 33. deleteList only calls this when
		// total is at least 1.
		return (int)(((float)step / total) * 100);
	}

}
