package zpi.appLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;

public class FilesUpdateHelper {

	/**
	 * Ak hodnota v parametri 'destLocalFilesPaths' zacina textovym retazcom
	 * '<APP_RESTART>', tak sa po stiahnuti tohto suboru zahlasi restart.
	 * 
	 * Ak lokalny subor nie je aktualny, tak ho stiahne z absolutnej URL adresy a
	 * ulozi do lokalu.
	 * 
	 * @param srcRemoteURLs
	 *            pole zdrojovych URL adries
	 * @param destLocalFilesPaths
	 *            pole destinacii na lokalnom disku, kde sa maju subory skopirovat
	 * @param splashScreen
	 * @return vrati true ak je potrebny restart
	 * @throws Exception
	 *             v pripade ze sa nepodari skopirovat nejaky subor
	 */
	static boolean updateClientFiles(String[] srcRemoteURLs, String[] destLocalFilesPaths,
			SplashScreen splashScreen) throws Exception {

		Main.replaceUserHomePlaceholderWithSystemProperty(destLocalFilesPaths);

		Main.debug("Parsed pathnames for local jars: " + Arrays.toString(destLocalFilesPaths));

		
		prepareLocalFolders(destLocalFilesPaths);

		return updateLocalFilesIfOlder(srcRemoteURLs, destLocalFilesPaths, splashScreen);
	}

	/**
	 * Vytvori lokalne priecinky na disku, kde sa bude ukladat modul
	 * 
	 * @param paths
	 * @throws Exception
	 *             ak sa nepodarilo priecinky vytvorit fyzicky
	 */
	private static void prepareLocalFolders(String... paths) throws Exception {
		if (paths == null || paths.length <= 0)
			return;
		boolean isFile;
		String fileName;
		File file;
		boolean result;

		for (String path : paths) {

			path = path.replace(Main.TAG_APP_RESTART, "");
			file = new File(path);

			if (file.exists()) {
				Main.debug("folder exist: " + file.getAbsolutePath());
				continue;
			}

			isFile = false;
			fileName = path.substring(path.lastIndexOf(File.separator) + 1);
			if (fileName != null && fileName.lastIndexOf(".") > 0) {
				isFile = true;
			}

			// ak existuje, parent folder, tak ho pre tento subor netreba vytvarat
			if (isFile) {
				file = file.getParentFile();
				if (file.exists()) {
					Main.debug("parent folder exist: " + file.getAbsolutePath());
					continue;
				}
			}

			// folder ani parent neexistuje, tak vytvorime folder
			Main.debug("creating folder: " + file.getAbsolutePath());
			result = file.mkdirs();

			if (!result) {
				throw new Exception("Nepodarilo sa vytvorit priecinok: " + path);
			}
		}
	}

	/** Stiahne subory z URL adries a ulozi fyzicky na disk
	 * @param srcRemoteURLs
	 * @param destLocalFilesPaths
	 * @param splashScreen
	 * @return vrati true ak je potrebny restart
	 * @throws Exception
	 */
	private static boolean updateLocalFilesIfOlder(String[] srcRemoteURLs, String[] destLocalFilesPaths,
			SplashScreen splashScreen) throws Exception {
		boolean isRestartRequiredResult = false;
		Main.debug("Updating local files...");

		if (srcRemoteURLs == null || destLocalFilesPaths == null)
			throw new NullPointerException("updateLocalFilesIfOlder(srcRemoteURLs, destLocalFilesPaths) ma prazdne parametre!");

		if (srcRemoteURLs.length != destLocalFilesPaths.length) {
			throw new Exception("Run.updateLocalFilesIfOlder(). Parametre 'srcRemoteURLs' a 'destLocalFilesPaths' musia mat rovnaku dlzku!");
		}

		for (int i = 0; i < srcRemoteURLs.length; i++) {
			boolean isRestartRequiredForFile = downloadURLToFileIfDifferent_repeatUntilSuccess(srcRemoteURLs[i],
					destLocalFilesPaths[i]);

			if (isRestartRequiredForFile) {
				isRestartRequiredResult = true;
			}
			splashScreen.setProgressMessage(i, srcRemoteURLs.length);
		}

		return isRestartRequiredResult;
	}

	/**
	 * Stiahne subor z uvedenej URL adresy do file path v pripade, ze sa lisi alebo
	 * neexistuje.
	 * 
	 * V pripade chyby spojenia sa operacia automaticky zopakuje.
	 * 
	 * @param srcRemoteUrl
	 * @param destLocalFilePath
	 * @return vrati true ak je potrebny restart
	 * @throws Exception
	 */
	private static boolean downloadURLToFileIfDifferent_repeatUntilSuccess(final String srcRemoteUrl, final String destLocalFilePath)
			throws Exception {
		return RepeatedExecutionHelper.runUntilResult(new RepeatedExecutionHelper.OnExecute<Boolean>() {
			@Override
			public Boolean execute(int repetition) throws Exception {
				return downloadURLToFileIfDifferent(srcRemoteUrl, destLocalFilePath);
			}
		});
	}

	/**
	 * Stiahne subor z uvedenej URL adresy do file path v pripade, ze sa lisi alebo
	 * neexistuje
	 * 
	 * @param srcRemoteUrl
	 * @param destLocalFilePath
	 * @return vrati true ak je potrebny restart
	 * @throws Exception
	 */
	private static boolean downloadURLToFileIfDifferent(String srcRemoteUrl, String destLocalFilePath) throws Exception {
		ReadableByteChannel rbc = null;
		FileOutputStream fos = null;
		HttpURLConnection connection = null;

		try {

			Main.handleSSLConfig(srcRemoteUrl);

			// Metoda overi dostupnost spojenia k servru
			connection = (HttpURLConnection) new URL(srcRemoteUrl).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			int responseCode = connection.getResponseCode();

			boolean isAccessible = (200 <= responseCode && responseCode <= 399);
			if (!isAccessible)
				throw new ConnectException("Dana URL adresa nie je dostupna! " + srcRemoteUrl);

			long lastModifiedUrl = connection.getLastModified();
			long fileSizeUrl = connection.getContentLengthLong();

			long lastModifiedLocal = -1;
			long fileSizeLocal = 0;

			destLocalFilePath = destLocalFilePath.trim();
			boolean restartAfterDownload = destLocalFilePath.startsWith(Main.TAG_APP_RESTART);
			// odstrani znacku restartu z cesty k suboru
			if (restartAfterDownload)
				destLocalFilePath = destLocalFilePath.substring(Main.TAG_APP_RESTART.length());

			File destFile = new File(destLocalFilePath);

			if (destFile.exists()) {
				lastModifiedLocal = destFile.lastModified();
				fileSizeLocal = destFile.length();
			}

			if (lastModifiedLocal >= lastModifiedUrl && fileSizeLocal == fileSizeUrl) {
				Main.debug("File " + destLocalFilePath + " is up to date and is the same size. No update required");
				return false;
			}

			Main.debug(String.format(
					"Downloading fresh file to: %s (size=%db, modif=%d), with remote file: %s (size=%db, modif=%d)%s",
					destLocalFilePath, fileSizeLocal, lastModifiedLocal, srcRemoteUrl, fileSizeUrl, lastModifiedUrl,
					(restartAfterDownload ? "- Vyzaduje restart aplikacie!" : "")));

			rbc = Channels.newChannel(connection.getInputStream());
			fos = new FileOutputStream(destFile);
			// Download jar
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);

			if (restartAfterDownload)
				return true;

		} catch (IOException e) {
			throw e;
		} catch (Exception e) {

			String message = "Nepodarilo sa stiahnut obsah z URL=" + srcRemoteUrl + ", do suboru="
					+ destLocalFilePath;
			Exception ex = new Exception(message + "\n" + e.toString(), e);
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		} finally {
			if (rbc != null && rbc.isOpen()) {
				rbc.close();
			}
			if (fos != null && fos.getChannel().isOpen()) {
				fos.close();
			}
			if (connection != null)
				connection.disconnect();
		}

		return false;
	}

}
