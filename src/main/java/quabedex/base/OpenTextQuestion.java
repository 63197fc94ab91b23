/*
 * Open text question: the constructor keeps the definition's label as the text returned by getText
 * and parses the data source through the interview's logger.
 */
package quabedex.base;

/*****************************************************************************************************
 * 
 * class OpenTextQuestion extends OpenQuestion
 * 
 ****************************************************************************************************/
public final class OpenTextQuestion extends OpenQuestion {
	private String text;
	
	public OpenTextQuestion(QuestionDefinition def) {
		super(def);
		text = def.getLabel();
		table = context.getLogger().parseOpenText(this, def.getDataSource());
	}
	
	public final String getText() {
		return text;
	}	
}
