package quabedex.base;

/**
 * Sends getValue() to the resource access under the interview's survey name,
 * captured at construction.
 */
abstract class PrintActionBase implements Action {

	private String key;
	private RessourceAccess access;
	private String kind;
	
	PrintActionBase(SurveyInterview iview, RessourceAccess ra) {
		access = ra;
		key = iview.getSurveyName();
		kind = "print";
	}
	
	@Override
	public void prepare(SurveyInterview iview) {}

	public abstract String getValue();
	
	@Override
	public final void execute() {
		access.pauseItem(key, getValue());
	}
	
	public final String getKind() {
		return kind;
	}
}
