package quabedex.base;

import java.lang.reflect.Method;

import quabedex.base.tokenizer.Token;

// Static function given as "class@method" (class below package quabedex), called by reflection as prefunction.
final class FunctionCall {

	FunctionCall(String command, Logger log) {
		Token[] tokens = Token.parse(command);
		if (tokens.length > 1) {
			args = new String[tokens.length - 1];
			for (int i = 1; i < tokens.length; i++) {
				args[i - 1] = tokens[i].getText();
			}
		}
		// A malformed name leaves className and methodName null, and invokeHook then logs an
		// exception.
		Token functionToken = tokens[0];
		Token[] fnCall = Token.split(functionToken.getText(), '@');
		if (fnCall.length != 2) {
			if (log.isEnabled())
				log.error("invalid prefunc");
			return;
		}
		// Only classes below the quabedex package can be reached.
		className = "quabedex." + fnCall[0].getText();
		methodName = fnCall[1].getText();
	}

	@SuppressWarnings("rawtypes")
	public void invokeHook(SurveyInterview interview, String currentBlock, int currentScreen, int currentRepeat) {
		Object[] arguments = new Object[5];
		arguments[0] = interview;
		arguments[1] = currentBlock;
		arguments[2] = new Integer(currentScreen);
		arguments[3] = new Integer(currentRepeat);
		arguments[4] = (Object) args;

		// Each element of arguments has to match the Type in the Class array exactly.
		Class[] argumentTypes = new Class[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			// Lookup uses runtime classes, so the target must declare boxed Integer and String[]
			// parameters rather than int.
			argumentTypes[i] = arguments[i].getClass();
		}

		try {
			@SuppressWarnings("unchecked")
			Class c = Class.forName(className);
			@SuppressWarnings("unchecked")
			Method m = c.getMethod(methodName, argumentTypes);
			m.invoke(null, arguments);
		} catch (Exception e) {
			interview.getLogger().report(e);
		}
	}

	// args as array of strings
	private String[] args = new String[0];

	private String className;
	private String methodName;
}
