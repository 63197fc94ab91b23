package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * writejsontosurvey(file, "template", (a b c)): writes the template into the survey's text folder
 * as file, with each $a, $b, $c replaced by the text of that variable.
 */
final class JsonExport implements Action {

	private String fileName;

	private String template;

	private Token[] names;

	private SurveyInterview context;

	JsonExport(String fileName, String template, Token[] names) {
		this.fileName = fileName;
		this.template = template;
		this.names = names;
	}

	@Override
	public final void prepare(SurveyInterview context) {
		this.context = context;
		for (Token name : names) {
			// This only logs. Unknown names are skipped again in execute, so the file is still
			// written.
			if (name.getType() == 2 && context.findVariable(name.getText()) == null && context.getLogger().isEnabled())
				context.getLogger().error("writejsontosurvey: unknown variable " + name.getText());
		}
	}

	@Override
	public final void execute() {
		NameTree values = new NameTree();
		for (Token name : names) {
			// Only type-2 tokens are looked up as variable names.
			if (name.getType() != 2)
				continue;
			QuestionVariable v = context.findVariable(name.getText());
			if (v != null)
				values.add(new NamedValue("$" + v.getName(), ComputeParser.sanitizeText(v.getText())));
		}
		// Limit -1 keeps trailing empty lines, so "x\n" gives two lines.
		LineBuffer lines = new LineBuffer(template.split("\n", -1)).substitute(values);
		context.getResources().putValue(context.getSurveyName(), fileName, lines);
	}
}
