/*
 * Stops dialer recording. prepare only keeps the interview, and execute opens a session from its
 * CATI system variables and stops recording. prepare must run first because execute reads the kept
 * interview.
 */
package quabedex.base;

import de.jalvivan.q.webcati.WebCatiHandler;
import de.jalvivan.q.webcati.model.CatiSysVariables;

final class DialerRecordOff2 implements Action {

	DialerRecordOff2() {
	}

	@Override
	public final void prepare(SurveyInterview target) {
		sysVariables = target;
	}

	@Override
	public final void execute() {
		CatiSysVariables catiVars = sysVariables.getCatiSysVariables();
		DataEntity session = WebCatiHandler.createSession(catiVars);
		WebCatiHandler.stopRecording(session, catiVars);
	}

	private SurveyInterview sysVariables;
}
