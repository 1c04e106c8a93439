package zpi.netballWebStartClient;

import java.io.Serializable;

/**
 * Obalka pozadavku na subory, ktore sa maju stiahnut zo servera k lokalnemu klientovi 
 */
public class ZPIAppLauncherComPack implements Serializable {

	/**
	 * Fixed so both ends accept each other's packs; changing it breaks deserialization unless
	 * client and server change together.
	 */
	private static final long serialVersionUID = -552868879935463354L;

	/**
	 * Identifikator aplikacie
	 */
	public String applIdentCode;
	
	/**
	 * Cesty k suborom na serveri
	 */
	public String srcRemoteFiles;
	
	/**
	 * Cesty, kam sa maju subory stiahnut u klienta
	 */
	public String destLocalFiles;
	
	/**
	 * Prikaz pre spustenie lokalnej aplikacie
	 */
	public String command;
	
	/**
	 * Prikaz pre spustenie na desktope
	 */
	public String commandDesktop;
	
	/**
	 * Operacny system klienta
	 */
	public String clientOperatingSystem;

	/**
	 * Domovsky adresar uzivatela u klienta
	 */
	public String clientHomeDirectory;
	
	/**
	 * Prihlasovacie meno uzivatela u klienta
	 */
	public String clientUserName;

	/**
	 * Lokalne meno pocitaca klienta
	 */
	public String clientLocalHostName;
	
	/**
	 * Cesta ku adresaru kde je nainstalovana java u klienta
	 */
	public String clientJavaInstalledDirectory;
	
	
	/**
	 * Prints every field, one per line, though not in declaration order. Any new field has to be
	 * added here by hand.
	 */
	@Override
	public String toString() {
		// The output includes the client user name, home directory and host name.
		return "ZPIAppLauncherComPack [\n\tapplIdentCode=" + applIdentCode 
				+ ",\n\tsrcRemoteFiles=" + srcRemoteFiles 
				+ ", \n\tdestLocalFiles=" + destLocalFiles 
				+ ", \n\tcommand=" + command 
				+ ", \n\tcommandDesktop=" + commandDesktop 
				+ ", \n\tclientUserName=" + clientUserName
				+ ", \n\tclientHomeDirectory=" + clientHomeDirectory 
				+ ", \n\tclientLocalHostName=" + clientLocalHostName 
				+ ", \n\tclientOperatingSystem=" + clientOperatingSystem 
				+ ", \n\tclientJavaInstalledDirectory=" + clientJavaInstalledDirectory 
				+ "\n]";
	}
	
	
	
	

}
