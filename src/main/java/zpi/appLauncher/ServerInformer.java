/*
 * Holds, in static fields, the servlet address and a client description, and uses them to send
 * error reports. setup must run before sendInfoToServer. Until then servletUrl is null and every
 * report is dropped.
 */
package zpi.appLauncher;

import zpi.netballWebStartClient.ClientMessageComPack;
import zpi.netballWebStartClient.ZPIAppLauncherComPack;

/**
 * Odosialatel informacii na server
 *
 */
class ServerInformer {

	static String servletUrl;
	static String clientInfo;

	/**
	 * Nastavi nastavenia pre komunikaciu so servlet servrom
	 * 
	 * @param comPack
	 * @param servletURL
	 */
	public static void setup(ZPIAppLauncherComPack comPack, String servletURL) {
		servletUrl = servletURL;
		// The description is built once at setup from the com pack's user, host, OS and
		// application code.
		clientInfo = "Pouzivatel: " + comPack.clientUserName + ", pocitac: " + comPack.clientLocalHostName + ", OS: "
						+ comPack.clientOperatingSystem + ", applIdentCode: " + comPack.applIdentCode;
	}

	static void sendInfoToServer(final String title, final String message, final Exception ex) {

		if (servletUrl == null)
			return;// ak nieje nastaveny, tak nie je komu odoslat

		ClientMessageComPack clientMessage = new ClientMessageComPack();
		clientMessage.clientInfo = clientInfo;
		clientMessage.title = title;
		clientMessage.message = message;
		clientMessage.exception = ex;

		// The URL gets a parameter named after the message class, with the value true.
		String url = Main.addParameterToURL(servletUrl, ClientMessageComPack.class.getSimpleName(), "true");

		Main.debug("Na server sa odosiela sprava: " + clientMessage);

		try {

			// Failures are printed and logged but not rethrown, so the caller carries on.
			Main.sendObject(clientMessage, url);

		} catch (Exception e) {
			e.printStackTrace();
			Main.debug("Nepodarilo sa odoslat spravu na server");
		}
	}
}
