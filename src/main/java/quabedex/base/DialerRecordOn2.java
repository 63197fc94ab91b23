/*
 * Starts dialer recording into a file. prepare resolves the filename as dynamic text against the
 * interview. execute opens a session from the interview's CATI system variables and records under
 * the resolved text. If the filename is missing or empty, only a warning is logged and execute
 * skips.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.webcati.WebCatiHandler;
import de.jalvivan.q.webcati.model.CatiSysVariables;

final class DialerRecordOn2 implements Action {
	DialerRecordOn2(String filename) {
		this.filename = filename;
	}

	@Override
	public final void prepare(SurveyInterview target) {
		sysVariables = target;
		if (CapiActionHandler.isNullOrEmpty(filename)) {
			target.getLogger().warning("DialerRecordOn: Missing or empty filename");
		} else {
			recorder = new DynamicText(null, filename, target);
			recorder.prepare(target);
		}
	}

	@Override
	public final void execute() {
		if (recorder == null)
			return;
		CatiSysVariables catiVars = sysVariables.getCatiSysVariables();
		DataEntity session = WebCatiHandler.createSession(catiVars);
		WebCatiHandler.startRecording(session, catiVars, recorder.toString());
	}

	private Expression recorder;
	private String filename;
	private SurveyInterview sysVariables;
}
