package quabedex.base;

/**
 * strcutleft(target, source, n): the text of source without its first n characters.
 */
final class DropPrefix implements Action {

	private String targetName;

	private String sourceName;

	private int count;

	private Variable target;

	private Variable source;

	DropPrefix(String targetName, String sourceName, int count) {
		this.targetName = targetName;
		this.sourceName = sourceName;
		this.count = count;
	}

	@Override
	public final void prepare(SurveyInterview context) {
		target = context.getVariable(targetName);
		source = context.getVariable(sourceName);
	}

	@Override
	public final void execute() {
		if (target == null || source == null)
			return;
		String text = source.getText();
		target.setValue(text.substring(Math.min(count, text.length())));
	}
}
