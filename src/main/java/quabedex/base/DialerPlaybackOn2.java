/*
 * Starts dialer playback of a file. prepare resolves the filename as dynamic text against the
 * interview. execute then opens a session from the interview's CATI system variables and plays the
 * resolved text. If the filename is null or empty, only a warning is logged and execute does
 * nothing.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.webcati.WebCatiHandler;
import de.jalvivan.q.webcati.model.CatiSysVariables;

final class DialerPlaybackOn2 implements Action {
	DialerPlaybackOn2(String filename) {
		this.filename = filename;
	}

	@Override
	public final void prepare(SurveyInterview target) {
		sysVariables = target;
		if (CapiActionHandler.isNullOrEmpty(filename)) {
			target.getLogger().warning("DialerPlaybackOn: Missing or empty filename");
		} else {
			recorder = new DynamicText(null, filename, target);
			recorder.prepare(target);
		}
	}

	@Override
	public final void execute() {
		// recorder is null when prepare found no filename or was never called.
		if (recorder == null)
			return;
		CatiSysVariables catiVars = sysVariables.getCatiSysVariables();
		DataEntity session = WebCatiHandler.createSession(catiVars);
		WebCatiHandler.startPlayback(session, catiVars, recorder.toString());
	}

	private Expression recorder;
	private String filename;
	private SurveyInterview sysVariables;
}
