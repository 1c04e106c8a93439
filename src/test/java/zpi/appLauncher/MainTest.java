/*
 * Runs the launcher end to end through Main.main against an embedded LauncherServerStub on a free
 * local port, with user.home pointed at a fresh directory under target so that downloaded files,
 * command output and the launcher log land where the tests can read them. startServer writes the
 * served files and an application properties file, then starts the server. Each test writes a
 * CODE.ini naming the servlet URL and the code, launches, and checks files on disk, messages the
 * server received, or the text of windows titled Chyba. disposeErrorWindows closes leftover error
 * windows so their text cannot show up in the next launchWithError.
 */
package zpi.appLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zpi.netballWebStartClient.ClientMessageComPack;
import zpi.server.LauncherServerStub;

/**
 * Ulohy spustaca cez Main.main proti zastupnemu serveru zo stubs/, s domovskym adresarom v target/
 */
public class MainTest {

	/**
	 * Home directory shared by every test; it is set in the static block so that it exists before
	 * Main is first touched.
	 */
	private static final File HOME;
	private static final File FILES = new File("target/stub-files").getAbsoluteFile();
	private static final File APPS = new File("target/stub-apps.properties").getAbsoluteFile();
	/**
	 * Exact title of the splash frame; splashVisible matches frame titles against it with equals.
	 */
	private static final String SPLASH_TITLE = "Aktualizuj\u00fa sa s\u00fabory...";

	private static LauncherServerStub server;
	private static String servletURL;

	static {// Main cita user.home iba raz, pri nacitani triedy
		try {
			// A new directory per run means files left by an earlier run cannot satisfy
			// first-launch checks.
			HOME = Files.createTempDirectory(Paths.get("target"), "home").toFile().getAbsoluteFile();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		// ini() writes the CODE.ini files into HOME/.zpi, where the launcher looks for them, so
		// the directory must exist first.
		new File(HOME, ".zpi").mkdirs();
		System.setProperty("user.home", HOME.getPath());
	}

	@BeforeClass
	public static void startServer() throws Exception {
		int port = freePort();
		servletURL = "http://127.0.0.1:" + port + "/servlet";
		String files = "http://127.0.0.1:" + port + "/files/";
		FILES.mkdirs();
		for (String name : new String[] { "desk", "u1", "u2", "r" })
			write(new File(FILES, name + ".txt"), name);
		Properties apps = new Properties();
		apps.setProperty("DESK.srcRemoteFiles", files + "desk.txt");
		apps.setProperty("DESK.destLocalFiles", "%USER_HOME%/desk/desk.txt");
		// The script echoes $0, which is the argument after the script, into ran.txt; the test
		// expects NO there, so a /i launch replaces this last argument.
		apps.setProperty("DESK.commandDesktop", "/bin/sh<>-c<>echo $0 > %USER_HOME%/desk/ran.txt<>YES");
		// %ZPTOKEN% is expected to become the token given in the web+zpi link, for example tok123.
		apps.setProperty("WEB.command", "/bin/sh<>-c<>echo $0 > %USER_HOME%/web.txt<>%ZPTOKEN%");
		// Sources and destinations are paired by position across the two semicolon lists, so
		// u1.txt is fetched to two places.
		apps.setProperty("UPD.srcRemoteFiles", files + "u1.txt;" + files + "u2.txt;" + files + "u1.txt");
		apps.setProperty("UPD.destLocalFiles", "%USER_HOME%/u1.txt;%USER_HOME%/upd/u2.txt;%USER_HOME%/upd1/u1.txt");
		apps.setProperty("UPD.commandDesktop", "/bin/true");
		apps.setProperty("RST.srcRemoteFiles", files + "r.txt");
		// The <APP_RESTART> prefix marks a file whose download relaunches the launcher instead of
		// running commandDesktop.
		apps.setProperty("RST.destLocalFiles", "<APP_RESTART>%USER_HOME%/rst/r.txt");
		apps.setProperty("RST.commandDesktop", "/bin/sh<>-c<>echo ran > %USER_HOME%/rst-ran.txt");
		// Text between the tags is URL-encoded as one argument, so its inner <> is not split: "a
		// b<>c" becomes a%20b%3C%3Ec.
		apps.setProperty("ENC.commandDesktop", "/bin/sh<>-c<>echo $0 > %USER_HOME%/enc.txt<><URL_ENCODE>a b<>c</URL_ENCODE>");
		apps.setProperty("OUT.commandDesktop", "/bin/sh<>-c<>echo console-output");
		apps.setProperty("MISS.commandDesktop", "/no/such/program<>x");
		apps.setProperty("LATE.commandDesktop", "/bin/sh<>-c<>echo $0 > %USER_HOME%/late.txt<>late");
		// An opening tag with no closing tag, which must stop the launch.
		apps.setProperty("NOEND.commandDesktop", "/bin/sh<>-c<>echo <URL_ENCODE>a");
		// Two sources but one destination, which must fail on the length check.
		apps.setProperty("LEN.srcRemoteFiles", files + "u1.txt;" + files + "u2.txt");
		apps.setProperty("LEN.destLocalFiles", "%USER_HOME%/len/u1.txt");
		apps.setProperty("LEN.commandDesktop", "/bin/true");
		FileWriter fw = new FileWriter(APPS);
		apps.store(fw, null);
		fw.close();
		// The server reads APPS once, in its constructor, so the file has to be stored before this
		// line.
		server = new LauncherServerStub(port, APPS, FILES);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@After
	public void disposeErrorWindows() {
		readAndDispose("Chyba");
	}

	@Test
	public void desktopLaunchDownloadsFilesAndRunsCommandWithNo() throws Exception {
		Main.main(new String[] { "/i " + ini("DESK") });
		assertEquals("desk", read(new File(HOME, "desk/desk.txt")));
		assertEquals("NO", waitForFile(new File(HOME, "desk/ran.txt")));
	}

	@Test
	public void webLaunchRunsCommandWithTokenFromTrustedServerOnly() throws Exception {
		// localhost reaches the same server, but the URL string matches no servletURL in any ini
		// file, so the launcher refuses it.
		String other = servletURL.replace("127.0.0.1", "localhost");// ziadny ini subor ho neuvadza
		String text = launchWithError("web+zpi://" + URLEncoder.encode(other + ";WEB;cudzi", "UTF-8"));
		assertTrue(text.contains("Server " + other + " nie je dovereny!"));
		assertFalse(new File(HOME, "web.txt").exists());
		// Writing WEB.ini is what makes servletURL known to the launcher for the second launch.
		ini("WEB");
		Main.main(new String[] { "web+zpi://" + URLEncoder.encode(servletURL + ";WEB;tok123", "UTF-8") });
		assertEquals("tok123", waitForFile(new File(HOME, "web.txt")));
	}

	@Test
	public void secondLaunchKeepsUpToDateFileAndFetchesResizedOne() throws Exception {
		Main.main(new String[] { "/i " + ini("UPD") });
		File local1 = new File(HOME, "u1.txt");
		File local2 = new File(HOME, "upd/u2.txt");
		assertEquals("u2", read(local2));
		// "xx" has the same 2 bytes as the remote "u1" and a newer time, so the second launch must
		// keep it.
		write(local1, "xx");// rovnaka velkost, novsi ako na serveri
		File remote2 = new File(FILES, "u2.txt");
		long modified = remote2.lastModified();
		write(remote2, "u2 zmeneny");
		// Restoring the old time leaves the size, 2 against 10 bytes, as the only difference,
		// which must trigger a new download.
		remote2.setLastModified(modified);// lisi sa iba velkost
		File local3 = new File(HOME, "upd1/u1.txt");
		local3.delete();
		local3.getParentFile().delete();// priecinok sa musi vytvorit aj za existujucim suborom
		Main.main(new String[] { "/i " + ini("UPD") });
		assertEquals("xx", read(local1));
		assertEquals("u2 zmeneny", read(local2));
		assertEquals("u1", read(local3));
	}

	@Test
	public void restartTaggedFileRelaunchesLauncherInsteadOfCommand() throws Exception {
		// A child JVM gets its own home because Main in this JVM has already read user.home.
		File home = Files.createTempDirectory(Paths.get("target"), "home").toFile().getAbsoluteFile();
		new File(home, ".zpi").mkdirs();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process child = new ProcessBuilder(java, "-cp", "target/classes", "-Duser.home=" + home, Main.class.getName(),
				"/i/l " + ini(home, "RST", servletURL)).inheritIO().start();
		boolean exited = child.waitFor(60, TimeUnit.SECONDS);
		child.destroyForcibly();// okno chyby by inac drzalo proces
		assertTrue(exited);
		assertEquals("r", read(new File(home, "rst/r.txt")));
		// The log must record the relaunch of "ZPI launcher.exe" in the child's .zpi with the same
		// "/i/l RST.ini" argument.
		assertTrue(read(new File(home, ".zpi/zpi_app_launcher.log"))
				.contains("Program sa restartuje! Prikaz: \"" + home + "/.zpi/ZPI launcher.exe\" \"/i/l RST.ini\""));
		assertFalse(new File(home, "rst-ran.txt").exists());
	}

	@Test
	public void commandArgumentIsUrlEncoded() throws Exception {
		Main.main(new String[] { "/i " + ini("ENC") });
		assertEquals("a%20b%3C%3Ec", waitForFile(new File(HOME, "enc.txt")));
	}

	@Test
	public void debugLaunchLogsRunAndReportsConsoleOutput() throws Exception {
		Main.main(new String[] { "/i/l " + ini("OUT") });
		assertTrue(read(new File(HOME, ".zpi/zpi_app_launcher.log")).contains("Running command=/bin/sh<>-c<>echo console-output"));
		// Output the command prints is expected to reach the server as a message whose title
		// starts with WARNING.
		assertTrue(received("WARNING", "console-output\n"));
	}

	@Test
	public void errorsShowWindowAndReachServer() throws Exception {
		assertTrue(launchWithError("/i " + ini("NOPE")).contains("java.lang.Exception: Neznamy applIdentCode: NOPE"));
		String text = launchWithError("/i " + ini("MISS"));
		assertTrue(text.contains("Nepodarilo sa spusti\u0165 aplik\u00e1ciu!"));
		assertTrue(text.contains("Neexistuje subor: /no/such/program!"));
		assertTrue(received("Chyba", "Nepodarilo sa spusti\u0165 aplik\u00e1ciu! Chybu nahl\u00e1ste pros\u00edm administr\u00e1torovi"));
		int port = freePort();
		// The server answers with a Date instead of the expected object, and the error window must
		// name java.util.Date in an InvalidClassException.
		LauncherServerStub other = new LauncherServerStub(port, APPS, FILES) {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				ObjectOutputStream oos = new ObjectOutputStream(resp.getOutputStream());// odpovie objektom inej triedy
				oos.writeObject(new Date());
				oos.close();
			}
		};
		other.start();
		try {
			String url = "http://127.0.0.1:" + port + "/servlet";
			assertTrue(launchWithError("/i " + ini(HOME, "DATE", url)).contains("InvalidClassException: java.util.Date;"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void lateServerStillServesLaunchWhileSplashShows() throws Exception {
		int port = freePort();
		LauncherServerStub late = new LauncherServerStub(port, APPS, FILES);
		final String iniName = ini(HOME, "LATE", "http://127.0.0.1:" + port + "/servlet");
		Thread launch = new Thread(() -> Main.main(new String[] { "/i " + iniName }));
		launch.start();
		// For these 3 seconds nothing listens on the port; the launcher must keep trying with the
		// splash shown rather than fail.
		Thread.sleep(3000);
		assertTrue(splashVisible());
		late.start();
		try {
			launch.join(30000);
			assertEquals("late", waitForFile(new File(HOME, "late.txt")));
			// Once the late server answers and the command runs, the splash frame must be gone.
			assertFalse(splashVisible());
		} finally {
			late.stop();
		}
	}

	@Test
	public void launchParametersAreChecked() throws Exception {
		assertTrue(launchWithError("/i none.ini").contains("neexistuje subor: " + HOME + "/.zpi/none.ini!"));
		write(new File(HOME, ".zpi/nokey.ini"), "servletURL=" + servletURL);
		// An ini file with servletURL but no applIdentCode.
		assertTrue(launchWithError("/i nokey.ini").contains("nie je zadefinovana hodnota pre kluc: applIdentCode!"));
		String noToken = "web+zpi://" + URLEncoder.encode(servletURL + ";WEB", "UTF-8");
		// A web+zpi link with only URL and code, without a token.
		assertTrue(launchWithError(noToken).contains("java.lang.Exception: Nie su spravne nastavene vstupne parametre!"));
	}

	@Test
	public void malformedServerDataStopsLaunch() throws Exception {
		assertTrue(launchWithError("/i " + ini("NOEND")).contains("neobsahuje ukoncovaci tag </URL_ENCODE>"));
		assertTrue(launchWithError("/i " + ini("LEN")).contains("musia mat rovnaku dlzku!"));
	}

	@Test
	public void repeatedExecutionGivesUpAfterLimitAndNotOnInvalidClass() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final IOException failure = new IOException("spojenie zlyhalo");
		try {
			// With 2 repetitions allowed, the failing action runs 3 times and the same exception
			// object is rethrown.
			RepeatedExecutionHelper.runUntilResult(2, 1, repetition -> {
				runs.incrementAndGet();
				throw failure;
			});
			fail();
		} catch (IOException e) {
			assertSame(failure, e);
		}
		assertEquals(3, runs.get());// prvy pokus a 2 opakovania
		runs.set(0);
		try {
			RepeatedExecutionHelper.runUntilResult(2, 1, repetition -> {
				runs.incrementAndGet();
				// InvalidClassException is not retried; it comes back with a message about the
				// client lacking the newest files.
				throw new InvalidClassException("ZPIAppLauncherComPack", "local class incompatible");
			});
			fail();
		} catch (InvalidClassException e) {
			assertTrue(e.getMessage().contains("Klient nema najnovsiu verziu suborov"));
		}
		assertEquals(1, runs.get());
	}

	private static String ini(String code) throws IOException {
		return ini(HOME, code, servletURL);
	}

	private static String ini(File home, String code, String url) throws IOException {
		// Each ini holds servletURL and applIdentCode as two key=value lines; only the file name
		// is passed to Main.
		write(new File(home, ".zpi/" + code + ".ini"), "servletURL=" + url + "\napplIdentCode=" + code + "\n");
		return code + ".ini";
	}

	private static String launchWithError(String arg) {
		Main.main(new String[] { arg });
		// The text is read from windows titled Chyba after Main.main returns; if there are none,
		// the result is empty.
		return readAndDispose("Chyba");
	}

	private static boolean received(String title, String message) {
		// messages is a CopyOnWriteArrayList, so this loop reads a snapshot while the server
		// thread may still be adding.
		for (ClientMessageComPack clientMessage : server.messages)
			if (clientMessage.title.startsWith(title) && message.equals(clientMessage.message))
				return true;
		return false;
	}

	private static boolean splashVisible() {
		for (Frame frame : Frame.getFrames())
			if (frame.isVisible() && SPLASH_TITLE.equals(frame.getTitle()))
				return true;
		return false;
	}

	/** vrati texty otvorenych okien s danym titulkom a zavrie ich */
	private static String readAndDispose(String title) {
		StringBuilder text = new StringBuilder();
		for (Frame frame : Frame.getFrames()) {
			// isDisplayable skips frames that were disposed earlier, which Frame.getFrames still
			// returns.
			if (frame.isDisplayable() && title.equals(frame.getTitle())) {
				collectText(frame, text);
				frame.dispose();
			}
		}
		return text.toString();
	}

	private static void collectText(Container container, StringBuilder text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JLabel)
				text.append(((JLabel) component).getText()).append('\n');
			if (component instanceof JTextArea)
				text.append(((JTextArea) component).getText()).append('\n');
			// Labels and text areas are containers too, so each component is also searched for
			// nested text.
			if (component instanceof Container)
				collectText((Container) component, text);
		}
	}

	private static String waitForFile(File file) throws Exception {
		// Polls every 100 ms, up to 100 times (about 10 seconds), because commands may write their
		// file after main returns.
		for (int i = 0; i < 100 && file.length() == 0; i++)
			Thread.sleep(100);
		return read(file);
	}

	private static String read(File file) throws IOException {
		// trim drops the newline that echo appends.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed so the server can bind to
		// it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
