package zpi.appLauncher;

import java.io.IOException;
import java.io.InvalidClassException;

/** Vykona uvedenu operaciu = implementacia rozhrania {@link RepeatedExecutionHelper.OnExecute}. A v pripade ze 
 * skonci chybou IOException, tak kym prekroci {@link RepeatedExecutionHelper#maxRepetitions} ju zopakuje s oneskorenim ...
 *
 */
public class RepeatedExecutionHelper {
	
	/** Operacia, ktora sa ma vykonat
	 * 
	 *
	 */
	public interface OnExecute<Result>{
		public Result execute(int repetition) throws Exception;
	}
	
	/** maximalny pocet opakovani v pripade chyby, by default 20 **/
	int maxRepetitions = 20;
	/** cas v milisekundach pred ďalsim opakovanim v pripade chyby, by default sa necha 2000ms (2sec) **/
	int delayBetweenNextExecutionMS = 2000;
	
	/** counter opakovani **/
	private int repetition = 0;
	
	private RepeatedExecutionHelper(){}
	
	private RepeatedExecutionHelper(int maxRepetitions, int delayBetweenNextExecutionMS){
		if(maxRepetitions <= 0)
			throw new IllegalArgumentException("Parameter 'maxRepetitions' nemoze byt mensi ako 0");
		if(delayBetweenNextExecutionMS <= 0)
			throw new IllegalArgumentException("Parameter 'delayBetweenNextExecutionMS' nemoze byt mensi ako 0");
		
		this.maxRepetitions = maxRepetitions;
		this.delayBetweenNextExecutionMS = delayBetweenNextExecutionMS;
	}
	
	public static <Result> Result runUntilResult(OnExecute<Result> onExecute) throws Exception {
		return new RepeatedExecutionHelper().run(onExecute);
	}
	
	public static <Result> Result runUntilResult(int maxRepetitions, int delayBetweenNextExecutionMS, OnExecute<Result> onExecute) throws Exception {
		return new RepeatedExecutionHelper(maxRepetitions, delayBetweenNextExecutionMS).run(onExecute);
	}
	
	/** Metoda vykona dany prikaz a v pripade chyby IOException ho bude opakovat,
	 * pokial pocet pokusov neprekroci maxRepetitions, alebo nedojde k chybe typu InvalidClassException
	 * @param onExecute
	 * @return
	 * @throws Exception
	 */
	private <Result> Result run(OnExecute<Result> onExecute) throws Exception {
		if (onExecute == null)
			throw new NullPointerException("RepeatedExecutionHelper.run(onExecute) ma prazdne parametre!");
		
		try {
			Result result = onExecute.execute(repetition);
			repetition = 0;
			return result;
		} catch (IOException netEx) {
			if(netEx instanceof InvalidClassException){
				String reason = "Klient nema najnovsiu verziu suborov. Prosim kontaktujte administratora!"
								+(netEx.getMessage() != null ? "\n("+netEx.getMessage()+")" : "");
				InvalidClassException tmpEx = new InvalidClassException(((InvalidClassException)netEx).classname, reason);
				tmpEx.setStackTrace(netEx.getStackTrace());
				throw tmpEx;
			}
			
			Main.debug("Vykonanie [RepeatedExecutionHelper.OnExecute] skoncilo chybou. Pokus c."+repetition+" z "+maxRepetitions, netEx);
			
			// ak uz nema dalsie repetition
			if(repetition >= maxRepetitions) {
				throw netEx;
			}
			
			repetition++;
			sleep();
			
			return run(onExecute);
		}
		catch(Exception ex){
			throw ex;
		}
	}
	
	private void sleep(){
		try {
			Thread.sleep(delayBetweenNextExecutionMS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
