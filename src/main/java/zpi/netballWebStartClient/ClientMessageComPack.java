package zpi.netballWebStartClient;

import java.io.Serializable;

/**
 * Obalka spravy odesielanej z klienta na server
 */
public class ClientMessageComPack implements Serializable {

	/**
	 * Fixed so client and server agree on the serialized form; changing it makes packs from the
	 * other side fail to deserialize.
	 */
	private static final long serialVersionUID = -5615583029208356594L;

	/**
	 * Nadpis spravy
	 */
	public String title;
	
	/**
	 * Telo spravy
	 */
	public String message;
	
	/**
	 * Detaily vzdialeneho klienta
	 */
	public String clientInfo;
	
	/**
	 * Vynimka priradena k sprave
	 */
	public Exception exception;

	@Override
	public String toString() {
		return "ClientMessageComPack [\n\t title=" + title + ",\n\t message="
				+ message + ",\n\t clientInfo=" + clientInfo
				+ ",\n\t exception=" + exception + "]";
	}

	
	
	
}
