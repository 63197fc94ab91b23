package quabedex.base;

/**
 * strcutright(target, source, n): the text of source without its last n characters.
 */
final class DropSuffix implements Action {

	private String targetName;

	private String sourceName;

	private int count;

	private Variable target;

	private Variable source;

	DropSuffix(String targetName, String sourceName, int count) {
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
		target.setValue(text.substring(0, Math.max(0, text.length() - count)));
	}
}
