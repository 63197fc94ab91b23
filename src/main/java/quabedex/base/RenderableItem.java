package quabedex.base;

/**Abstract base for question variables that are always visible.
*/
abstract class RenderableItem extends QuestionVariable {

	RenderableItem(String name, SurveyInterview inv) {
		super(name, inv);
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	public abstract String getText(int what);
	public abstract void render(Value value, int paint);

	public abstract boolean isEnabled(int deslabel);
}
