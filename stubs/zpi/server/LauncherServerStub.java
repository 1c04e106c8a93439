package zpi.server;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import zpi.netballWebStartClient.ClientMessageComPack;
import zpi.netballWebStartClient.ZPIAppLauncherComPack;

/**
 * Zastupny server (stand-in) za servlet server spustaca ZPI, ktory nie je sucastou tohto repozitara.
 * Servlet na adrese /servlet v embedded Jetty:
 * - POST s parametrom ZPIAppLauncherComPack: doplni prijatemu objektu hodnoty aplikacie podla applIdentCode
 *   z properties suboru (CODE.srcRemoteFiles, CODE.destLocalFiles, CODE.command, CODE.commandDesktop)
 *   a vrati ho, pre neznamy applIdentCode vrati Exception
 * - POST s parametrom ClientMessageComPack: vypise a odlozi spravu od klienta
 * - GET pod /files/: subory z daneho priecinka (s Content-Length a Last-Modified)
 */
public class LauncherServerStub extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Properties apps = new Properties();

	/** spravy prijate od klientov */
	public final List<ClientMessageComPack> messages = new CopyOnWriteArrayList<ClientMessageComPack>();

	private final transient Server server;

	public LauncherServerStub(int port, File appsFile, File filesDir) throws IOException {
		FileReader fr = new FileReader(appsFile);
		apps.load(fr);
		fr.close();
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.addServlet(new ServletHolder(this), "/servlet");
		ServletHolder files = new ServletHolder(DefaultServlet.class);
		files.setInitParameter("resourceBase", filesDir.getAbsolutePath());
		files.setInitParameter("pathInfoOnly", "true");
		context.addServlet(files, "/files/*");
		server.setHandler(context);
	}

	/** argumenty: port, properties subor s aplikaciami, priecinok so subormi pre /files/ */
	public static void main(String[] args) throws Exception {
		LauncherServerStub stub = new LauncherServerStub(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		stub.start();
		stub.server.join();
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Object received;
		try {
			received = new ObjectInputStream(req.getInputStream()).readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		if (req.getParameter(ClientMessageComPack.class.getSimpleName()) != null) {
			System.out.println("Sprava od klienta: " + received);
			messages.add((ClientMessageComPack) received);
			return;
		}
		ZPIAppLauncherComPack comPack = (ZPIAppLauncherComPack) received;
		String code = comPack.applIdentCode;
		comPack.srcRemoteFiles = apps.getProperty(code + ".srcRemoteFiles");
		comPack.destLocalFiles = apps.getProperty(code + ".destLocalFiles");
		comPack.command = apps.getProperty(code + ".command");
		comPack.commandDesktop = apps.getProperty(code + ".commandDesktop");
		Object answer = comPack;
		if (comPack.command == null && comPack.commandDesktop == null)
			answer = new Exception("Neznamy applIdentCode: " + code);
		resp.setContentType("application/x-java-serialized-object");
		ObjectOutputStream oos = new ObjectOutputStream(resp.getOutputStream());
		oos.writeObject(answer);
		oos.close();
	}
}
