/*
 * Screen that answers requests with JSON and guards each submission with two checks. The posted
 * qname must equal this screen's name, and the posted _rpass must equal the interview's random id.
 * A wrong qname produces an error response carrying the screen's message; a wrong pass is logged
 * and the writer is closed without any reply. When both checks pass, writeResponse applies the
 * posted values before writing the questions, while finishWrite writes them without applying
 * anything. render serializes navigation and collected error messages through JsonScreen and Gson.
 */
package quabedex.html.screen;

import com.google.gson.Gson;

import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import quabedex.base.AbstractQuestion2;
import quabedex.base.MediaEntry;
import quabedex.base.QuestionDefinition;
import quabedex.base.RessourceAccess;
import quabedex.base.RequestParams;
import quabedex.base.Screen2;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;
import quabedex.base.EntityMap;
import quabedex.base.Logger;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.JsonScreen;
import quabedex.base.CheckResult;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HtmlSurveyState;

public final class PassCheckScreen extends Screen2 {
	private Logger logger;

	/**
	 * Wraps a single question as a screen.
	 */
	public PassCheckScreen(final AbstractQuestion2 aq2, final SurveyInterview ri) {
		super(aq2,ri);
		// The logger is the interview's.
		logger = ri.getLogger();
	}

	public PassCheckScreen(final String screenName,
			final QuestionDefinition definition, final Token[] text,
			final Map<String, AbstractQuestion2> questions,
			final SurveyInterview ri, final RessourceAccess access,
			final ScreenDefinition screenDefinition) {
		super(screenName,
				definition,
				text,
				questions,
				ri,
				screenDefinition);
		logger = ri.getLogger();
	}

	/**
	 * A result not marked dirty is rendered as an error screen; a dirty one goes to the renderer's
	 * final output.
	 */
	@Override
	public final void writeCustom(final CheckResult fileWriter, final PrintWriter out,
			final RequestParams request) {
		if (!fileWriter.dirty)
		 	render(out,fileWriter,SCREENRENDERREASON.error,null);
		else
		 	renderer.writeFinal(out, fileWriter, request);
	}

	@Override
	public final void render(final PrintWriter out,
			final CheckResult fileWriter, final SCREENRENDERREASON reason,Integer bottom) {
		super.render(out, fileWriter, reason,bottom);
		final HtmlSurveyState sc = (HtmlSurveyState) definition;

		// isBlockErrors chooses which error entries are reported: entry type 2 when it is true,
		// type 4 when it is false.
		final boolean isNavigationAllowed = sc.isBlockErrors(index), is_api = false;
		JsonScreen output=new JsonScreen(this, is_api);
		output.fillNavigation(this,is_api);
		content.markRendered();

		// Without a result object only navigation is written, with no error messages.
		if (fileWriter != null) {
			final List<MediaEntry> errors = fileWriter.findEntries(
					(isNavigationAllowed) ? 2 : 4, screenName);
			for (final MediaEntry err : errors) {
				output.addErrorMessage(err.text);
			}
		}
		out.write(new Gson().toJson(output));
	}

	/**
	 * Returns true when qname matches this screen. Otherwise it writes a non-dirty result holding
	 * the screen's message as an entry of type 1, which writeCustom renders as an error, and
	 * returns false so the caller stops; a null qname also takes this path.
	 */
	private boolean writePassCheck(final String qname, final PrintWriter out,final RequestParams request) {
		final boolean result = screenName.equals(qname);
		if (!result) {
			final CheckResult fileWriter = new CheckResult();
			fileWriter.enabled=false;
			fileWriter.dirty=false;
			final HtmlSurveyState sc = (HtmlSurveyState) definition;
			final String label = sc.getMessage(index);
			fileWriter.entries.add(new MediaEntry(label, 1,
					screenName));
			writeCustom(fileWriter, out, request);
		}
		return result;
	}
	
	/**
	 * Sets the progress count to this screen's position.
	 */
	@Override
	public final void onInit(){
		progress.setCount(position);
	}
	
	@Override
	public final void writeResponse(final PrintWriter out,
			final EntityMap entities, final DatabaseAccess data,
			final RequestParams request) {
		super.writeResponse(out, entities, data, request);
		
		// Progress is updated after the base handling and before the checks, so it changes even
		// when a check fails.
		onInit();

		final String qname = entities.firstValue("qname");
		if (writePassCheck(qname, out,request)) {
			final String pass = entities.firstValue("_rpass");
			final String randomPass = context.getRandomId();

			// A missing _rpass simply fails the comparison, because randomPass is the receiver.
			if (randomPass.equals(pass)) {
				// The posted entities are applied first, then the questions are written to out.
				writeQuestions(entities);
				writeQuestions(out, logger, data, request);
			} else {
				// Nothing is written on failure; closing the writer ends the response, and an
				// error while closing goes to the logger.
				logger.print((Object) "\n-- random pass check failed --");
				try {
					out.close();
				} catch (Exception ex) {
					logger.report(ex);
				}
			}
		}
	}

	@Override
	public final void finishWrite(final PrintWriter out,
			final EntityMap entities, final DatabaseAccess data,
			final RequestParams request) {
		final String qname = entities.firstValue("qname");
		// Uses the same qname guard as writeResponse; on a mismatch the error response has already
		// been written.
		if (writePassCheck(qname, out,request)) {
			final String pass = entities.firstValue("_rpass");
			final String randomPass = context.getRandomId();

			if (randomPass.equals(pass)) {
				// Same check as writeResponse, but it goes back without applying the posted
				// values.
				writeQuestions(out, data, request);
			} else {
				logger.print((Object) "\n-- random check failed --");
				try {
					out.close();
				} catch (Exception ex) {
					logger.report(ex);
				}
			}
		}
	}
}
