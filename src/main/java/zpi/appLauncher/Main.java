package zpi.appLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import zpi.netballWebStartClient.ZPIAppLauncherComPack;

public class Main {
	
	/**
	 * Stays null until parseProgramParams sets it, and main unboxes it, so nothing may read it
	 * before parsing; parsing either sets it or throws.
	 */
	private static Boolean isRunFromDesktop=null;
	
	private static final String USER_HOME_PATH = System.getProperty("user.home");
	
	/**
	 * Passed to SplashScreen.close just before the command runs; every other path passes -1.
	 */
	private static final int SPLASH_SCREEN_CLOSE_DELAY = 5000;
	
	/**
	 * The longest time in milliseconds (117 s) that a web start may spend between startup and
	 * running the command; it is measured from main's start, so the server request and file update
	 * count against it.
	 */
	private static final int TOKEN_TIMEOUT = 117000;
		
	private static boolean isSSLConfigured=false;
	
	/**
	 * Starts true so that messages logged before checkLogging runs are still written; checkLogging
	 * and a failed logger setup overwrite it.
	 */
	private static boolean IS_DEBUG=true;
	
	private static Logger log;
	
	private static final String PARAM_SWITCH_LOG_DEBUG="/l";
	
	/**
	 * The log file lives in the same .zpi directory as the ini files.
	 */
	private static final String LOG_FILE_PATH=USER_HOME_PATH+File.separatorChar+".zpi" +File.separatorChar+ "zpi_app_launcher.log"; 
	
	private static long TIMER_MONITOR_COMMAND_OUTPUT=60000;//1 minuta
	
	/**
	 * Prefix of the argument for a desktop start; the rest, after an optional /l, is the ini file
	 * name.
	 */
	private static final String PARAM_SWITCH_LOCAL_INI="/i";
	private static final String INI_PARAM_KEY_SERVLET_URL="servletURL";
	private static final String INI_PARAM_APPL_IDENT_CODE="applIdentCode";
	
	/**
	 * Ends with a separator, so file names are appended to it directly.
	 */
	private static final String USER_HOME_ZPI_DIR=USER_HOME_PATH+File.separatorChar+".zpi"+File.separatorChar;
	
	private static final String ZPI_PROTOCOL="web+zpi://";
	
	static final String TAG_APP_RESTART = "<APP_RESTART>";
	
	/**
	 * Started by restartProgram with the original arguments to begin a fresh launcher run.
	 */
	private static final String EXE_FILE_PATH=USER_HOME_ZPI_DIR+"ZPI launcher.exe";
	
	/**
	 * Separates the three parts of a web argument and the entries of the server's file lists.
	 */
	private static final String PATH_SEPARATOR=";";
	
	/**
	 * Replaced by the token in the command of a web start.
	 */
	private static final String COMMAND_TOKEN_PLACEHOLDER="%ZPTOKEN%";
	
	//const pre zistenie YES v command
	private static final String COMMAND_AUTHORIZE_PLACEHOLDER="YES";
	
	/**
	 * Replaced by the user.home property in the command and in paths passed to the public varargs
	 * helper.
	 */
	private static final String USER_HOME_PLACEHOLDER="%USER_HOME%";
	
	private static final String TAG_URL_ENCODE_START="<URL_ENCODE>";
	private static final String TAG_URL_ENCODE_END="</URL_ENCODE>";
	
	/**
	 * Splits the final command string into the executable and its arguments for ProcessBuilder.
	 */
	private static final String PARAM_SEP="<>";

	/**
	 * Ocakava sa 1 parameter v jednom z tvarov:
	 * 1) autorizovane spustenie z webu: 'web+zpi://' + (volitelne '/l') + servletURL;applIdentCode;token (URL enkodovane)
	 * 2) lokalne spustenie: '/i' + (volitelne '/l') + meno ini suboru v adresari: cesta_k_domovskemu_adresaru_usera\.zpi\
	 * 		- ini subor obsahuje kluce servletURL a applIdentCode, token sa nepouziva
	 * */
	public static void main(String[] args) {
		// Parsing overwrites args[0] in place, so this copy keeps the raw argument for the log and
		// for restartProgram.
		String[] args_original=Arrays.copyOf(args, args.length);
		long startTime=System.currentTimeMillis();
		SplashScreen splashScreen=null;
		try {
			splashScreen=new SplashScreen();
			splashScreen.show();
			// Exactly one argument is accepted; the launcher never gets its parts as separate
			// arguments.
			if(args==null||args.length!=1)
				throw new Exception("Nie su spravne nastavene vstupne parametre! args["+(args!=null?args.length:0)+"]="+Arrays.toString(args));
			ParamsHolder params=parseProgramParams(args,args_original);
			// Blocks until the server answers; a returned Exception object is thrown from here and
			// ends in the catch below.
			ZPIAppLauncherComPack comPack=getAdditionalParamsFromServer(params.applIdentCode, params.servletURL);
			//nastavit statickemu informeru servlet url na server - kde ma informovat
			ServerInformer.setup(comPack,params.servletURL);
			//vybrat command z daneho komunikacneho objektu cez servlet
			String command=isRunFromDesktop ? comPack.commandDesktop : comPack.command;
			if(command==null||command.isEmpty())
				throw new Exception("Server nevratil hodnotu pre parameter 'command'");
			// Runs before the token check, because downloading files can take long enough to
			// outlive the token.
			boolean isRestartRequired=updateClientFiles(comPack,splashScreen);
			if(!isRunFromDesktop){//pri spusteni z webu sa kontroluje, ci token este nevyprsal
				long tokenRealLifeTime=System.currentTimeMillis()-startTime;
				// Example: a start at t=0 whose file update ends at 120000 ms exceeds 117000 ms,
				// so the user is asked to restart instead of running a command with an expired
				// token.
				boolean isTokenTimedout=tokenRealLifeTime>TOKEN_TIMEOUT;
				if(isTokenTimedout){
					ErrorDialog.show("Vyžaduje sa re\u0161tart programu","<html>Aktualizácia súborov prebehla \u00faspešne, no vyžaduje re\u0161tart programu.<br>Prosím zavrite toto okno, a spustite program znovu." +
							"</html>",null);							
					splashScreen.close(-1);
					debug("Aktualizacia suborov prebehla uspesne, no vyzaduje restart programu, lebo trvala "+tokenRealLifeTime+"ms, co je dlhsie ako platnost tokenu="+TOKEN_TIMEOUT+"ms");
					debug("----------------- END ---------------------\n");
					return;
				}
			}
			// Updated files take effect only in a new process, so a fresh launcher is started with
			// the raw argument and this one exits with status 0.
			if(isRestartRequired){//po update suborov je potrebny restart programu
				splashScreen.close(-1);
				restartProgram(args_original);
				debug("----------------- END ---------------------\n");	
				System.exit(0);
			}
			// A null token (desktop start) makes createCommandArray replace the YES marker instead
			// of the token placeholder.
			String[] commandArray=createCommandArray(command,params.token);
			splashScreen.close(SPLASH_SCREEN_CLOSE_DELAY);
			debug("Running command="+command);
			runCommand(commandArray,splashScreen);
		}catch(Exception e){
			e.printStackTrace();
			debug(e.getMessage(),e);
			showErrorDialog(e);
		}finally{
			// Closes the splash screen on every exit path, including the early return after the
			// token timeout.
			if(splashScreen!=null)
				splashScreen.close(-1);
		}
	}
	
	/**
	 * Chooses the start mode from the argument's prefix, sets isRunFromDesktop, strips the prefix
	 * and the optional /l switch, and builds the ParamsHolder; an argument with neither prefix
	 * throws. Example: "/i/l app.ini" becomes "/l app.ini", then "app.ini" with logging on.
	 */
	private static ParamsHolder parseProgramParams(String[] args, String[] args_original) throws Exception{
		ParamsHolder params;
		if(args[0].startsWith(PARAM_SWITCH_LOCAL_INI)){//nautorizovane (lokalne) spustenie
			isRunFromDesktop=true;
			args[0]=args[0].substring(PARAM_SWITCH_LOCAL_INI.length()).trim();
			args[0]=checkLogging(args);
			debug("----------------- START ---------------------\nParametre programu: args["+(args_original!=null?args_original.length:0)+"]="+Arrays.toString(args_original));
			params=getParamsForDesktopLaunch(args[0]);			
		}else if(args[0].startsWith(ZPI_PROTOCOL)){//autorizovane spustenie - z webu cez protokol
			isRunFromDesktop=false;
			// Decoding also turns the '+' of the prefix into a space, but the prefix is then cut
			// off by length, so the removal still lines up.
			args[0]=URLDecoder.decode(args[0],"UTF-8");//parameter prichadza URL enkodovany
			args[0]=args[0].substring(ZPI_PROTOCOL.length()).trim();
			args[0]=checkLogging(args);
			debug("----------------- START ---------------------\nParametre programu: args["+(args_original!=null?args_original.length:0)+"]="+Arrays.toString(args_original));
			params=getParamsForWebLaunch(args[0]);
		}else{
			throw new Exception("Neosetrena konfiguracia vstupnych parametrov! args["+(args!=null?args.length:0)+"]="+Arrays.toString(args));
		}
		return params;
	}
	
	/**
	 * Sets IS_DEBUG from a leading /l and returns args[0] without it, so the switch must come
	 * right after the mode prefix; any other position leaves logging off.
	 */
	private static String checkLogging(String[] args){
		if(args[0].startsWith(PARAM_SWITCH_LOG_DEBUG)){
			IS_DEBUG=true;
			args[0]=args[0].substring(PARAM_SWITCH_LOG_DEBUG.length()).trim();
		}else{
			IS_DEBUG=false;
		}
		return args[0];
	}
	
	/**
	 * @return - servletURL a applIdentCode z lokalneho ini suboru
	 * @throws Exception
	 */
	private static ParamsHolder getParamsForDesktopLaunch(String params) throws Exception{
		debug("Spustenie cez lokalny ini subor (nautorizovany pouzivatel)");
		String iniFileName=params.trim();
		// The name from the argument is appended to the .zpi directory as given, so it must
		// include any extension such as .ini.
		File iniFile = new File(USER_HOME_ZPI_DIR+iniFileName);
		debug("ini subor: "+iniFile.getAbsolutePath());
		if(!iniFile.exists())
			throw new Exception("Pre parameter '"+iniFileName+"' neexistuje subor: "+iniFile.getAbsolutePath()+"!");
		Properties prop = new Properties();
		FileReader fr=new FileReader(iniFile);
		try{
			// Properties.load accepts key=value lines; a missing servletURL or applIdentCode key
			// stops the start with an exception.
			prop.load(fr);
		}finally{
			fr.close();
		}
		debug("Obash ini suboru vo formate Properties: "+prop);
		String servletURL=prop.getProperty(INI_PARAM_KEY_SERVLET_URL);
		if(servletURL==null)
			throw new Exception("V konfiguracnom subore '"+iniFile.getName()+"' nie je zadefinovana hodnota pre kluc: "+INI_PARAM_KEY_SERVLET_URL+"!");
		String applIdentCode=prop.getProperty(INI_PARAM_APPL_IDENT_CODE);
		if(applIdentCode==null)
			throw new Exception("V konfiguracnom subore '"+iniFile.getName()+"' nie je zadefinovana hodnota pre kluc: "+INI_PARAM_APPL_IDENT_CODE+"!");
		ParamsHolder result = new ParamsHolder();
		result.servletURL=servletURL;
		result.applIdentCode=applIdentCode;
		return result;
	}
	
	/**
	 * @return - servletURL, applIdentCode a token z parametra programu
	 * @throws Exception
	 */
	private static ParamsHolder getParamsForWebLaunch(String params) throws Exception{
		debug("Autorizovane spustenie cez webovy portal.\nparams="+params);
		String[] args=parseMultipleStringsParameter(params);
		if(args==null||args.length!=3)
			throw new Exception("Nie su spravne nastavene vstupne parametre! args["+(args!=null?args.length:0)+"]="+Arrays.toString(args));
		String servletURL=args[0];
		String applIdentCode=args[1];
		String token=args[2];
		debug("Rozparsovane params: servletURL="+servletURL+", applIdentCode="+applIdentCode+", token="+token);
		if(servletURL==null||servletURL.isEmpty())
			new Exception("Nie je nastaveny parameter servletURL!");
		if(applIdentCode==null||applIdentCode.isEmpty())
			new Exception("Nie je nastaveny parameter applIdentCode!");
		if(token==null||token.isEmpty())
			new Exception("Nie je nastaveny parameter token!");
		// The server is checked before anything is sent to it, using the ini files as the list of
		// accepted servers.
		if(!isTrustedServer(servletURL))
			throw new Exception("Server "+servletURL+" nie je dovereny! Jeho adresa nie je servletURL ziadneho ini suboru v adresari "+USER_HOME_ZPI_DIR);
		ParamsHolder result = new ParamsHolder();
		result.servletURL=servletURL;
		result.applIdentCode=applIdentCode;
		result.token=token;		
		return result;
	}
	
	/**
	 * @return - true, ak ma servletURL z odkazu rovnaky host a port ako servletURL niektoreho lokalneho ini suboru
	 */
	private static boolean isTrustedServer(String servletURL) throws Exception{
		String authority=new URL(servletURL).getAuthority();
		File[] iniFiles=new File(USER_HOME_ZPI_DIR).listFiles();
		// listFiles returns null when the .zpi directory is missing or unreadable, and then no
		// server is accepted.
		if(iniFiles==null)
			return false;
		for(File iniFile:iniFiles){
			// Only files ending in .ini are read, and one lacking servletURL is skipped; an ini
			// URL that cannot be parsed throws out of this method.
			if(!iniFile.getName().endsWith(".ini"))
				continue;
			Properties prop = new Properties();
			try(FileReader fr=new FileReader(iniFile)){
				prop.load(fr);
			}
			String trustedURL=prop.getProperty(INI_PARAM_KEY_SERVLET_URL);
			if(trustedURL!=null&&authority.equalsIgnoreCase(new URL(trustedURL).getAuthority()))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns false without touching files when the server sends no source or destination list;
	 * otherwise both ';'-separated lists are parsed and FilesUpdateHelper decides whether a
	 * restart is needed.
	 */
	private static boolean updateClientFiles(final ZPIAppLauncherComPack comPack,final SplashScreen splashScreen) throws Exception{
		if(comPack==null||splashScreen==null)
			throw new NullPointerException("Main.updateClientFiles(comPack, splashScreen) ma prazdne parametre!");
		String srcRemoteFiles=comPack.srcRemoteFiles;
		String destLocalFiles=comPack.destLocalFiles;
		if(srcRemoteFiles==null||srcRemoteFiles.isEmpty()||destLocalFiles==null||destLocalFiles.isEmpty())
			return false;
		String[] localFiles=parseMultipleStringsParameter(destLocalFiles);
		String[] remoteFiles=parseMultipleStringsParameter(srcRemoteFiles);
		return FilesUpdateHelper.updateClientFiles(remoteFiles,localFiles,splashScreen);
	}

	/**
	 * Replaces the placeholder in the caller's array in place; null entries stay null and a null
	 * or empty array does nothing.
	 */
	static void replaceUserHomePlaceholderWithSystemProperty(String... paths) {
		if(paths==null||paths.length<=0)
			return;
		for(int i=0;i<paths.length;i++){
			paths[i]=replaceUserHomePlaceholderWithSystemProperty(paths[i]);
		}
	}
	
	private static String replaceUserHomePlaceholderWithSystemProperty(String path){
		if(path==null)
			return null;
		return path.replace(USER_HOME_PLACEHOLDER, USER_HOME_PATH);
	}

	/**
	 * Starts the command with stderr merged into stdout. With debugging off it returns right after
	 * starting the process; with debugging on it reads the merged output until the stream closes
	 * and reports any output to the server.
	 */
	private static void runCommand(String[] command,final SplashScreen splashScreen) throws IOException{
		debug("Running command (array params)="+Arrays.toString(command));
		ProcessBuilder probuilder = new ProcessBuilder(command);
		probuilder.redirectErrorStream(true);
		Process process = probuilder.start();
		if(IS_DEBUG){
			debug("Zapinam citanie Vystupov beziaceho programu");
			BufferedReader sysOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// Timer() runs a non-daemon thread, so the cancel in finally is what lets the JVM end
			// once reading stops.
			final Timer timer=new Timer();
		    final StringBuilder sysoutResult = new StringBuilder();
			try{
			    if(TIMER_MONITOR_COMMAND_OUTPUT>0){
				    // If the program still holds its output stream open after
				    // TIMER_MONITOR_COMMAND_OUTPUT ms, this task reports what was read so far and
				    // ends the launcher with status 1, since the read loop would otherwise block.
				    timer.schedule(new TimerTask() {
						@Override
						public void run() {
							debug("Automaticke vypnutie sledovania Vystupov beziaceho programu po uplynuti "+ (TIMER_MONITOR_COMMAND_OUTPUT/1000) +" sekund");
							timer.cancel();
							if(sysoutResult.length()>0){
								ServerInformer.sendInfoToServer("WARNING: vystup z konzoly klienta pre commandArray:"+Arrays.toString(command),sysoutResult.toString(),null);
								debug("Konzola spusteneho programu="+sysoutResult.toString());
							}
							splashScreen.close(-1);
							debug("----------------- END ---------------------\n");
							System.exit(1);							
						}
					}, TIMER_MONITOR_COMMAND_OUTPUT);
			    }										
				// readLine returns null only when the child closes its output, usually when it
				// exits.
				while ((line = sysOut.readLine()) != null) {
					sysoutResult.append(line).append("\n");
				}										
			}finally{
				if(sysoutResult.length()>0){
					ServerInformer.sendInfoToServer("WARNING: vystup z konzoly klienta pre commandArray:"+Arrays.toString(command),sysoutResult.toString(),null);
					debug("Konzola spusteneho programu="+sysoutResult.toString());
				}
				debug("Ukoncujem citanie vystupov beziaceho programu - koli skonceniu beziaceho programu");
				timer.cancel();
				splashScreen.close(-1);
				if(sysOut!=null)
					sysOut.close();
			}
		}						
		debug("----------------- END ---------------------\n");
	}
	
	/**
	 * Builds the process arguments in a fixed order: token or YES handling, user home, URL-encoded
	 * spans, then the split on '<>'. Example without a token: "a.exe<>-auth=YES<>x" is cut at YES
	 * and becomes "a.exe<>-auth=NO", dropping everything after YES; YES at index 0 is left alone.
	 */
	private static String[] createCommandArray(String command,String token) throws Exception{
		if(command==null||command.isEmpty())
			throw new NullPointerException("Server nevratil hodnotu pre parameter 'command'");
		if(token!=null&&!token.isEmpty()){//ak je token != null, tak sa nahradi %ZPTOKEN%
			command=command.replace(COMMAND_TOKEN_PLACEHOLDER,token);
		}else{//inac sa nahradzuje 'YES' v command
			int index = command.indexOf(COMMAND_AUTHORIZE_PLACEHOLDER);
			if(index>0){
				command=command.substring(0,index);
				command=command+"NO";
			}
		}
		command=replaceUserHomePlaceholderWithSystemProperty(command);
		// Encoding must precede the split so that spaces or '<>' inside a tagged span cannot
		// create extra arguments.
		command=handleURLEncodeTags(command);
		if(!command.contains(PARAM_SEP)){//<> je separator
			new Exception("Parameter 'command' by mal obsahovat svoje parametre oddelene '"+PARAM_SEP+"'\ncommand="+command);
		}
		String[] commandArray=command.split(PARAM_SEP);
		// The first element must name an existing file once quotes are removed, so a missing
		// installation fails here with a clear message before ProcessBuilder is called.
		checkInstallDirExists(commandArray);
		return commandArray;
	}
		
	/**
	 * Rekurzivne hlada v retazci text medzi tagmi <URL_ENCODE> a </URL_ENCODE>, tento text URL enkoduje (medzery ako %20)
	 * a nahradi nim cely usek vratane tagov, aby sa takto zakodovana cast neoddelovala na dalsie parametre.
	 */
	private static String handleURLEncodeTags(String source) throws Exception{
		if(source==null||source.isEmpty())
			return source;
		if(source.contains(TAG_URL_ENCODE_START)){
			int startTagIndex=source.indexOf(TAG_URL_ENCODE_START);
			int endTagIndex=source.indexOf(TAG_URL_ENCODE_END);
			if(endTagIndex<0)
				throw new Exception("Zle naformatovany retazec! Obsahuje sice tag "+TAG_URL_ENCODE_START+", ale neobsahuje ukoncovaci tag "+TAG_URL_ENCODE_END+"\nretazec="+source);
			if(endTagIndex<startTagIndex)
				throw new Exception("Zle naformatovany retazec! Obsahuje ukoncovaci tag "+TAG_URL_ENCODE_END+", este pred tagom "+TAG_URL_ENCODE_START+"\nretazec="+source);
			// The span runs from the first start tag through the first end tag, tags included, so
			// nested tags are not supported.
			String strToEncode = source.substring(startTagIndex,endTagIndex+TAG_URL_ENCODE_END.length());
			String encodedStr=strToEncode.replace(TAG_URL_ENCODE_START, "").replace(TAG_URL_ENCODE_END, "");
			// URLEncoder writes spaces as '+', and a literal '+' is already encoded as %2B, so
			// only the spaces become %20. Example: "a b&c" becomes "a%20b%26c".
			encodedStr=URLEncoder.encode(encodedStr, "UTF-8").replace("+", "%20");
			// String.replace swaps every identical tagged span at once; the recursion then handles
			// the next remaining pair until no start tag is left.
			String result=source.replace(strToEncode, encodedStr);
			return handleURLEncodeTags(result);
		}
		return source;
	}
		
	private static void checkInstallDirExists(String[] cmdArray) throws Exception{
		if(cmdArray==null||cmdArray.length==0)
			throw new NullPointerException("checkFileExists(cmdArray) ma prazdne parametre!");
		String filename = cmdArray[0];
		// Quotes around a path with spaces are kept in the command but would make File.exists
		// fail, so they are removed for the check only.
		filename = filename.replace("\"", "");//odstranenie uvodzoviek
		boolean exists = new File(filename).exists();
		if(!exists)
			throw new Exception("Neexistuje subor: "+filename+"!\nSkontrolujte prosim, ci mate nainstalovany spustaci program ZPI!");
	}
	
	static void debug(String message){
		if(!IS_DEBUG)
			return;
		getLogger().info(message);
	}
	
	/**
	 * Logs at SEVERE with the stack trace and then writes the END marker, because main ends right
	 * after every call to it.
	 */
	static void debug(String message,Exception e){
		if(!IS_DEBUG)
			return;
		getLogger().log( Level.SEVERE, message, e );
		debug("----------------- END ---------------------\n");
	}
	
	/**
	 * Builds the logger once, adding a file handler that appends to LOG_FILE_PATH with one file of
	 * at most 500000 bytes. If the handler cannot be made, file logging is turned off for the rest
	 * of the run and the user is told once.
	 */
	private static Logger getLogger(){
		if(log==null){
			log = Logger.getLogger(Main.class.getName());
			try {
				FileHandler fh = new FileHandler(LOG_FILE_PATH, 500000, 1, true);
				// Errors that the handler meets while writing are shown in a dialog as well as
				// passed to the default error handling.
				fh.setErrorManager(new ErrorManager(){
					@Override
					public synchronized void error(String msg, Exception ex, int code) {
						showErrorDialog(ex);
						super.error(msg, ex, code);
					}
				});
				fh.setFormatter(new SimpleFormatter());
	            log.addHandler(fh);
			} catch (Exception e) {
				IS_DEBUG=false;
				ErrorDialog.show("Chyba", "Nepodarilo sa nastavit logovanie do suboru: "+LOG_FILE_PATH, e);
			} 
		}		
		return log;
	}
	
	private static void showErrorDialog(Exception e){
    	String title="Chyba";
    	String message="Nepodarilo sa spustiť aplikáciu! Chybu nahláste prosím administrátorovi";
    	ErrorDialog.show(title, message, e);
    }
	
	/**
	 * Splits on ';', trims each part and drops empty ones. Example: " a ; ;b;" gives ["a", "b"]; a
	 * null input throws.
	 */
	private static String[] parseMultipleStringsParameter(String params){
		if(params==null)
			throw new NullPointerException("parseMutliStringsParameter(params) ma prazdne parametre!");
		String[] list=params.split(PATH_SEPARATOR);
		ArrayList<String> paramsList = new ArrayList<String>(list.length);
		for(String param:list){
			if(param==null||param.isEmpty())
				continue;
			param=param.trim();
			if(param==null||param.isEmpty())
				continue;
			paramsList.add(param);
		}
		return paramsList.toArray(new String[paramsList.size()]);
	}
	
	private static void restartProgram(String[] args){
		StringBuilder cmd=new StringBuilder();
		// Each part is wrapped in quotes so that the exe path, which contains a space, and any
		// argument with spaces stay single tokens.
		cmd.append("\"").append(EXE_FILE_PATH).append("\" ");
		for(String arg:args){
			cmd.append("\"").append(arg).append("\" ");
		}
		debug("Program sa restartuje! Prikaz: "+cmd);
		try {
			Runtime.getRuntime().exec(cmd.toString());
		} catch (IOException e) {
			e.printStackTrace();
			debug("Nepodarilo sa spustit prikaz: "+cmd,e);
			showErrorDialog(e);
		}
	}
	
	private static ZPIAppLauncherComPack getAdditionalParamsFromServer(String applIdentCode,String servletUrl) throws Exception{
		debug("getAdditionalParamsFromServer: applIdentCode="+applIdentCode+", servletUrl="+servletUrl);
		if(applIdentCode==null||servletUrl==null)
			throw new NullPointerException("getParamsFromServer(applIdentCode, servletUrl) ma prazdne parametre!");		
		servletUrl=addParameterToURL(servletUrl,ZPIAppLauncherComPack.class.getSimpleName(),"true");
		ZPIAppLauncherComPack comPack=createClientZPIAppLauncherComPack(applIdentCode);
		debug("Sending request to servlet: "+comPack);
		Object result=sendObject_repeatUntilSuccess(comPack, servletUrl);		
		debug("Resposne from servlet: "+result);
		// The server may answer with an exception object, which is rethrown here so main reports
		// it like a local error.
		if(result instanceof Exception)
			throw (Exception)result;
		return (ZPIAppLauncherComPack)result;
	}
	
	static String addParameterToURL(String servletUrl, String paramName, String paramValue){
		// Only one trailing slash is removed, and the name and value are appended without URL
		// encoding.
		servletUrl=servletUrl.endsWith("/") ? servletUrl.substring(0,servletUrl.length()-1) : servletUrl;
		servletUrl=servletUrl+"?"+paramName+"="+paramValue;
		return servletUrl;
	}
	
	private static ZPIAppLauncherComPack createClientZPIAppLauncherComPack(String applIdentCode){
		if(applIdentCode==null)
			throw new NullPointerException("createZPIAppLauncherComPack(applIdentCode) ma prazdne parametre!");
		ZPIAppLauncherComPack comPack = new ZPIAppLauncherComPack();
		comPack.applIdentCode=applIdentCode;
		comPack.clientHomeDirectory=System.getProperty("user.home");
		comPack.clientJavaInstalledDirectory=System.getProperty("java.home")+" (v"+System.getProperty("java.version")+")";
		try {
			// Falls back to the address alone, and then to an empty string, so a failed host
			// lookup never stops the start.
			comPack.clientLocalHostName=InetAddress.getLocalHost().getHostName()+"/"+InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			try {
				comPack.clientLocalHostName=InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e1) {
				e1.printStackTrace();
				comPack.clientLocalHostName="";
			}			
		}
		comPack.clientOperatingSystem=System.getProperty("os.name")+", "+System.getProperty("user.language")+" (v"+System.getProperty("os.version")+"), "+System.getProperty("os.arch");
		comPack.clientUserName=System.getProperty("user.name");
		return comPack;
	}
	
	/**
	 * Hands the repeated attempts to RepeatedExecutionHelper.runUntilResult; each attempt is one
	 * full sendObject call, and the attempt number is not used.
	 */
	static Object sendObject_repeatUntilSuccess(final Object obj,final String urlstring) throws Exception{
		return RepeatedExecutionHelper.runUntilResult(new RepeatedExecutionHelper.OnExecute<Object>(){
			@Override
			public Object execute(int repetition) throws Exception {
				return sendObject(obj, urlstring);
			}			
		});				
	}
	
	/**
	 * Sends obj as a Java-serialized POST body and reads back one serialized object. A connect
	 * timeout of 5 s and a read timeout of 10 s bound each attempt, and null is returned when the
	 * reply has no bytes available yet.
	 */
	static Object sendObject(Object obj,String urlstring) throws Exception{
		// Must run before the connection is opened, because it changes the default socket factory
		// for HTTPS connections.
		handleSSLConfig(urlstring); 
		//Send our Message
		URL url = new URL(urlstring); 
		HttpURLConnection connection = (HttpURLConnection)url.openConnection(); 
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		// Specify the content type. 
		connection.setRequestProperty("Content-type", "application/x-java-serialized-object"); 
		// Send POST output
		connection.setDoOutput(true); 
		connection.setDoInput(true); 
		connection.setUseCaches(false); 
		connection.setDefaultUseCaches(false);  		
		// Send the object 
		OutputStream os = connection.getOutputStream(); 
		ObjectOutputStream oos = new ObjectOutputStream(os); 
		oos.writeObject(obj); // write
		oos.flush();
		oos.close();
		os.close();
		connection.connect();		
		InputStream is = connection.getInputStream(); 
		Object response=null;
		if(is.available()>0){
			// Limits which classes the reply may create: primitives, classes in
			// zpi.netballWebStartClient, throwables, stack trace elements, strings, booleans,
			// numbers, ArrayList and java.util.Collections inner classes. Arrays are judged by
			// their innermost component type, so a StackTraceElement[] passes; any other class
			// throws InvalidClassException.
			ObjectInputStream ois = new ObjectInputStream(is){
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
					//zo servra sa vytvoria iba komunikacne objekty, vynimky a ich casti
					Class<?> cls=super.resolveClass(desc);
					Class<?> type=cls;
					while(type.isArray())
						type=type.getComponentType();
					if(type.isPrimitive()||type.getName().startsWith("zpi.netballWebStartClient.")
							||Throwable.class.isAssignableFrom(type)||type==StackTraceElement.class||type==String.class||type==Boolean.class
							||Number.class.isAssignableFrom(type)||type==ArrayList.class||type.getName().startsWith("java.util.Collections$"))
						return cls;
					throw new InvalidClassException(desc.getName(),"Server poslal objekt nepovolenej triedy");
				}
			};
			response=ois.readObject();
			ois.close();
		}
		is.close();
		connection.disconnect();
		return response;
	}
	
	/**
	 * Runs only for URLs starting with "https", and only once per run. It installs a TLS context
	 * built with the default key and trust managers as the default factory for every later
	 * HttpsURLConnection.
	 */
	static void handleSSLConfig(String urlString) throws NoSuchAlgorithmException, KeyManagementException{
		if(urlString==null||!urlString.startsWith("https"))
			return;
		if(isSSLConfigured)
			return;
		// Use the platform's default trust managers and hostname verification
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		isSSLConfigured=true;
	}
	
	/**
	 * Holds the parsed start values; token stays null for a desktop start, and createCommandArray
	 * relies on that.
	 */
	private static class ParamsHolder{
		private String servletURL;
		private String applIdentCode;
		private String token;
	}
	
}
