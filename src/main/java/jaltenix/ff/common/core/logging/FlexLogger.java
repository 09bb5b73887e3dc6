/*
 * Wraps a java.util.logging Logger and turns each call into a LogRecord whose source class is the
 * logger name and whose source method is the name the caller passes. Every public method funnels
 * into log, which checks the level first so that filtered calls build no record. The Entering and
 * Exiting variants go through logFlow, which folds all their values into a single parameter.
 */
package jaltenix.ff.common.core.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Method-name logging over java.util.logging. Messages take {0} style parameters; a Throwable
 * passed as the last parameter is logged as thrown.
 */
public class FlexLogger {
	private final Logger mLogger;

	private FlexLogger(String pName) {
		mLogger = Logger.getLogger(pName);
	}

	/**
	 * Each call makes a new wrapper, but java.util.logging returns the same underlying Logger for
	 * the same name, so wrappers of one name share level and handlers.
	 */
	public static FlexLogger getLogger(String pName) {
		return new FlexLogger(pName);
	}

	private void log(Level pLevel, String pMethodName, Throwable pThrown, String pMessage, Object... pParams) {
		if (!mLogger.isLoggable(pLevel)) {
			return;
		}
		Object[] params = pParams;
		Throwable thrown = pThrown;
		// A trailing Throwable parameter counts as thrown only when none was passed explicitly; it
		// also stays in the parameters, so the message can still place it as {n}.
		if (thrown == null && params != null && params.length > 0 && params[params.length - 1] instanceof Throwable) {
			thrown = (Throwable) params[params.length - 1];
		}
		LogRecord record = new LogRecord(pLevel, pMessage);
		record.setLoggerName(mLogger.getName());
		// The source class is the logger name, so it names the class only when callers name their
		// logger after it, as CLZ_NAM does.
		record.setSourceClassName(mLogger.getName());
		record.setSourceMethodName(pMethodName);
		record.setParameters(params);
		record.setThrown(thrown);
		mLogger.log(record);
	}

	private void logFlow(Level pLevel, String pMethodName, String pWord, Object... pValues) {
		if (pValues == null || pValues.length == 0) {
			log(pLevel, pMethodName, null, pWord);
		} else {
			// All values become one string placed at {0}: logFinerExiting(m, 200) logs RETURN
			// [200], and with no values just RETURN.
			log(pLevel, pMethodName, null, pWord + " {0}", Arrays.toString(pValues));
		}
	}

	public void logInfo(String pMethodName, String pMessage, Object... pParams) {
		log(Level.INFO, pMethodName, null, pMessage, pParams);
	}

	public void logFine(String pMethodName, String pMessage, Object... pParams) {
		log(Level.FINE, pMethodName, null, pMessage, pParams);
	}

	public void logFiner(String pMethodName, String pMessage, Object... pParams) {
		log(Level.FINER, pMethodName, null, pMessage, pParams);
	}

	public void logFinest(String pMethodName, String pMessage, Object... pParams) {
		log(Level.FINEST, pMethodName, null, pMessage, pParams);
	}

	public void logWarning(String pMethodName, String pMessage, Object... pParams) {
		log(Level.WARNING, pMethodName, null, pMessage, pParams);
	}

	public void logWarning(String pMethodName, Throwable pThrown, String pMessage, Object... pParams) {
		log(Level.WARNING, pMethodName, pThrown, pMessage, pParams);
	}

	public void logSevere(String pMethodName, String pMessage, Object... pParams) {
		log(Level.SEVERE, pMethodName, null, pMessage, pParams);
	}

	public void logSevere(String pMethodName, Throwable pThrown, String pMessage, Object... pParams) {
		log(Level.SEVERE, pMethodName, pThrown, pMessage, pParams);
	}

	public void logInfoEntering(String pMethodName, Object... pParams) {
		logFlow(Level.INFO, pMethodName, "ENTRY", pParams);
	}

	public void logInfoExiting(String pMethodName, Object... pResult) {
		logFlow(Level.INFO, pMethodName, "RETURN", pResult);
	}

	public void logFineEntering(String pMethodName, Object... pParams) {
		logFlow(Level.FINE, pMethodName, "ENTRY", pParams);
	}

	public void logFineExiting(String pMethodName, Object... pResult) {
		logFlow(Level.FINE, pMethodName, "RETURN", pResult);
	}

	public void logFinerEntering(String pMethodName, Object... pParams) {
		logFlow(Level.FINER, pMethodName, "ENTRY", pParams);
	}

	public void logFinerExiting(String pMethodName, Object... pResult) {
		logFlow(Level.FINER, pMethodName, "RETURN", pResult);
	}

	public void logFinestEntering(String pMethodName, Object... pParams) {
		logFlow(Level.FINEST, pMethodName, "ENTRY", pParams);
	}

	public void logFinestExiting(String pMethodName, Object... pResult) {
		logFlow(Level.FINEST, pMethodName, "RETURN", pResult);
	}
}
