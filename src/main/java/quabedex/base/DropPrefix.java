/*
 * prepare looks up the target and source variables by name, and execute writes the source's text,
 * changed by the StringTransform, into the target; DropSuffix reuses this with a different
 * transform.
 */
package quabedex.base;

/**
 * strcutleft(target, source, n): the text of source without its first n characters.
 */
class DropPrefix implements Action {

	private String targetName;

	private String sourceName;

	private StringTransform cut;

	private Variable target;

	private Variable source;

	DropPrefix(String targetName, String sourceName, int count) {
		this(targetName, sourceName, new SubstringFrom(count));
	}

	protected DropPrefix(String targetName, String sourceName, StringTransform cut) {
		this.targetName = targetName;
		this.sourceName = sourceName;
		this.cut = cut;
	}

	@Override
	public final void prepare(SurveyInterview context) {
		target = context.getVariable(targetName);
		source = context.getVariable(sourceName);
	}

	@Override
	public final void execute() {
		// A name prepare could not resolve, or a call before prepare, makes execute do nothing.
		if (target == null || source == null)
			return;
		target.setValue(cut.transform(source.getText()));
	}
}
