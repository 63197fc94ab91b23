/*
 * Runs a script action with Nashorn: prepare() wraps the single script token in a JavaScript
 * function named nashornFunc that returns its local object save, and execute() evaluates that text
 * and copies each property of save onto the interview variable named by its key. prepare() must
 * run first, because execute() does nothing while script is null. Numbers become Values, strings
 * are set as text, and nested objects fill array variables.
 */
package quabedex.base;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import quabedex.base.tokenizer.Token;

/**
 * An executor element that processes a dynamic text script.
 */
final class ScriptExecutor implements Action {
	/**
	 * The prefix of the JavaScript wrapper.
	 */
	private static String PREFIX_DUMMY="var nashornFunc = function() { var save = {};";
	/**
	 * The suffix of the JavaScript wrapper.
	 */
	private static String SUFFIX="return save; };";

	private Token[] tokens;
	private DynamicText script=null;
	private SurveyInterview interview;

	/**
	 * Variables written by execute() are looked up in this interview, not in the one later passed
	 * to prepare().
	 */
	ScriptExecutor(Token[] tok,SurveyInterview iv) {
		interview=iv;
		tokens=tok;
	}

	@Override
	public final void prepare(SurveyInterview interview) {
		Logger logger=interview.getLogger();
		// exactly one token of type 3 carries the script body
		if ((tokens.length != 1) || (tokens[0].getType() != 3)) {
			if (logger.isDebug()) {
				logger.error("script: bad or missing parameters");
			}
			return;
		}

		StringBuilder programBuilder=new StringBuilder();

		programBuilder.append(PREFIX_DUMMY);
		programBuilder.append(tokens[0].getText());
		programBuilder.append(SUFFIX);

		script=new DynamicText("",programBuilder.toString(),interview,true);
		script.prepare(interview);

		// test run in debug mode to report script errors
		if (logger.isDebug()) {
			// Running the function once here surfaces syntax and runtime errors, and reporting
			// them through error() also counts them on the logger.
			Expression current=script;
			Logger errorLog=logger;

			final Expression expression=current;
			ScriptEngineManager factory = new ScriptEngineManager();
			ScriptEngine engine = factory.getEngineByName("nashorn");
			try {
				engine.eval(expression.getText(false,true));
				((Invocable) engine).invokeFunction("nashornFunc");
			}
			catch (Exception e) {
				errorLog.error("SCRIPT: "+e.getMessage());
			}
		}
	}

	@Override
	public final void execute() {
		if (script==null) {
			return;
		}
		final SurveyInterview currentInterview=interview;
	    final Expression expression=script;

		// A new engine per call gives every run a fresh global scope, so nothing defined in an
		// earlier run carries over.
		ScriptEngineManager factory = new ScriptEngineManager();
		ScriptEngine engine = factory.getEngineByName("nashorn");
		Object result=null;
		try {
			engine.eval(expression.getText(false,true));
			result=((Invocable) engine).invokeFunction("nashornFunc");
		}
		catch (Exception e) {
			// On failure result stays null, and the check below returns without touching any
			// variable.
			System.err.println(e.getMessage());
		}

		if ((result == null) || !(result instanceof ScriptObjectMirror)) {
			return;
		}
		ScriptObjectMirror obj=(ScriptObjectMirror)result;

		for (String k:obj.keySet()) {
			Object m=obj.get(k);
			// Each key is parsed as a variable expression; an indexed key is resolved to its
			// concrete element.
			Variable v=ComputeParser.parseCompute(Token.parse(k), currentInterview);

			if (v instanceof IndexedVariable) {
				v=((IndexedVariable)v).resolve();
			}

			Double value=null;

			// Nashorn may deliver a number as Integer, Double or Long; all three are turned into a
			// double.
			if (m instanceof Integer) {
				value=(double)(Integer)m;
			}
			else if (m instanceof Double) {
				value=(Double)m;
			}
			else if (m instanceof Long) {
				value=((Long)m).doubleValue();
			}
			else if (m instanceof String && v!=null) {
				v.setValue((String)m);
			}

			// Numbers are stored only into variables that pass Variable.isAssignedVariable, while
			// strings above are set without that check.
			if (value != null && v!=null && Variable.isAssignedVariable(v)) {
				v.setValue(new Value(value));
			}

			if (m instanceof ScriptObjectMirror && v!=null && v.isArray()) {
				QArray array=(QArray)v;
				// The array is cleared first, then numeric entries fill it in key order; for
				// save.a = [1, 'x', 2.5] it receives 1 and 2.5 and the string is skipped.
				array.reset();
				for (String kk:((ScriptObjectMirror)m).keySet()) {
					Object o=((ScriptObjectMirror)m).get(kk);
					Double vv=null;
					if (o instanceof Integer) {
						vv=(double)(Integer)o;
					}
					else if (o instanceof Double) {
						vv=(Double)o;
					}
					if (vv!=null) {
						array.fillFirstEmpty(new Value(vv));
					}
				}
			}
		}
	}
}
