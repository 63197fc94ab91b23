package quabedex.base;

/**Abstract base for array variables, whose values are addressed by a 1-based index.
*/
abstract class RenderableItem extends QuestionVariable {

	RenderableItem(String name, SurveyInterview inv) {
		super(name, inv);
	}

	@Override
	public boolean isArray() {
		return true;
	}

	public abstract String getText(int what);
	public abstract void render(Value value, int paint);

	public abstract boolean isEnabled(int deslabel);

	public abstract int countAnswered();

	public abstract Value max();
}
