package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.json.reporting.JQuestion;

/**
 * A part of a screen: the view of one question, or a row or column of parts. The screen reaches
 * its questions only through these calls.
 */
public abstract class ScreenPart
{
	/** nesting depth given in the screen layout as name[depth] */
	private int depth;

	/**
	 * Set after construction from the name[depth] given in the screen layout. Final, so no part
	 * can change how the depth is stored.
	 */
	public final void setDepth(int depth)
	{
		this.depth = depth;
	}

	/** run the init actions of the questions */
	public abstract void finish();

	/**
	 * The caller passes the list to fill, so a row or column can gather the questions of all its
	 * parts into one list. The same holds for the other collect calls.
	 */
	public abstract void collectQuestions(List<AbstractQuestion2> questions);

	public abstract void collectJQuestions(List<JQuestion> questions);

	/** add the names of the questions that can be shown */
	public abstract void collectNames(Set<String> names);

	/** count the questions by name */
	public abstract void collectVariables(Map<String, Counter> counters);

	public abstract void collectItems(LinkedList<LabelledText> items);

	/** the answers were taken: run the save hooks and the preassertion actions */
	public abstract void reset();

	/** run the checks of one level */
	public abstract void fillValues(CheckResult result, int level);

	public abstract Expression getQuestionText();

	public abstract Expression getPreHelpText();

	public abstract Expression getPostHelpText();

	public abstract Expression getPreInterviewerHelpText();

	public abstract Expression getPostInterviewerHelpText();

	/** resolve the references after the script is read */
	public abstract void initialize();

	/** @return boolean true if the part can be shown */
	public abstract boolean isActive();

	public abstract void writeIfPending(SurveyInterview interview, LineBuffer lines);

	public abstract void render(LineBuffer lines, CheckResult result, boolean mode, SurveyInterview interview);

	public abstract void markRendered();

	public abstract void renderDeferred(SurveyInterview interview, LineBuffer lines);

	/** take the posted values */
	public abstract void updateIfChanged(EntityMap values, SurveyInterview interview, boolean force);

	/** run the continue actions of the questions */
	public abstract void reload();
}
