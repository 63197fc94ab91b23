/*
 * Text question whose text is built on first read and then cached. It asks the resource access to
 * format the linked variable's current value for the stored group and language. setText and reset
 * clear the cache, so the next getText formats again with the variable's value at that moment.
 */
package quabedex.base;

final class LazyResourceText extends StringQuestion {

	LazyResourceText(String parentName, String lang, Variable resVar, String resGroup, RessourceAccess resAccess,
			SurveyInterview help) {
		super(parentName, help);
		this.language = lang;
		this.variable = resVar;
		this.key = resGroup;
		this.resource = resAccess;
		this.loaded = false;
	}

	@Override
	public final void setText(String value) {
		// do not care
		this.loaded = false;
	}

	@Override
	public final String getText() {
		if (!this.loaded) {
			this.text = this.resource.formatNumber(this.key, this.language,
					this.variable.getValue().value);
			this.loaded = true;
		}
		return this.text;
	}

	@Override
	public final void reset() {
		super.reset();
		this.loaded = false;
		this.text = "";
	}

	private String language;
	private RessourceAccess resource;
	private Variable variable;
	private String key;
	private boolean loaded;

}
