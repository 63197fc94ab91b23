package quabedex.base;

/**
 * One answer category of a question: its code and label text, and the label written to the export
 * script.
 */
public final class ValueLabel extends SurveyElement
{
	/** the code */
	private int number;

	/** label of the export script, null to use the label */
	private Expression exportLabel;

	/**
	 * parsing constructor
	 *
	 * @param number code of the label
	 * @param text label text
	 * @param parent group holding the label
	 * @param iv interview
	 * @param defaultSortId the code is the sort id of the label
	 */
	ValueLabel(int number, String text, ElementGroup parent, SurveyInterview iv, boolean defaultSortId)
	{
		super(parent, text);
		this.number = number;
		type = 2;
		setLabel(text, iv);
		if (defaultSortId)
			sortId = String.valueOf(number);
	}

	/**
	 * copy constructor
	 *
	 * @param other the label to copy
	 * @param parent group holding the copy
	 */
	ValueLabel(ValueLabel other, ElementGroup parent)
	{
		// The copy shares the label and export label expressions with the original, so a change to
		// one shows in both.
		super(parent, other);
		name = other.name;
		label = other.label;
		number = other.number;
		exportLabel = other.exportLabel;
	}

	@Override
	protected final String getKey2()
	{
		// Gives a key like <group path>_vl_5 for code 5. It is unique only while codes are unique
		// within the group.
		return parent.getPath() + "_vl_" + number;
	}

	public final int getNumber()
	{
		return number;
	}

	/**
	 * set the label of the export script
	 *
	 * @param text label text
	 * @param iv interview
	 */
	public final void createExportLabel(String text, SurveyInterview iv)
	{
		// Stored under the key plus "_export", e.g. <group path>_vl_5_export. Calling again
		// replaces the expression.
		exportLabel = iv.addTextElement(getKey2() + "_export", text);
	}

	/**
	 * @return Expression the label of the export script
	 */
	public final Expression getLabel2()
	{
		// Falls back to the label, so the export script always gets a text.
		return exportLabel != null ? exportLabel : label;
	}

	@Override
	public final void collectKeys(LineBuffer lb, String prefix)
	{
		// Writes e.g. prefix + '  5 "Yes"', with the text passed through sanitizeText.
		lb.addLine(prefix + "  " + number + " \"" + ComputeParser.sanitizeText(getLabel2().toString()) + "\"");
	}

	@Override
	public final String toString()
	{
		// Shows the name, not the label text.
		return number + " \"" + name + "\"";
	}
}
