/*
 * Print action whose output is the fixed string from its constructor, so its prepare has nothing
 * to resolve.
 */
package quabedex.base;

final class LiteralPrintAction extends PrintActionBase {

	private String value;
	
	LiteralPrintAction(String value, SurveyInterview iview, RessourceAccess ra) {
		super(iview, ra);
		this.value = value;
	}

	@Override
	public final void prepare(SurveyInterview iview) {
	}
	
	@Override
	public final String getValue() {
		return value;
	}
}
