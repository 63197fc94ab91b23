package quabedex.base;

import quabedex.base.enums.SYSVARS;

/*****************************************************************************************************
 * 
 * abstract class QuestionVariable
 *
 ****************************************************************************************************/
public abstract class QuestionVariable extends Variable implements Named {
	// name of the variable
	protected String name;

	// expressions for the json value and the export text and title
	private Expression jsonValue; 
	protected Expression exportText, exportTitle;

	// renderer that writes the spec of this variable
	private QuestionRenderer listener;

	// the name is a system variable name and gets the "sys" prefix
	private boolean isSysVariable;
	protected VariableDefinition format;

	/**
	 * The "sys" prefix is added only when the name matches a SYSVARS constant; getName still
	 * returns the bare name.
	 */
	public final String getFullName() {
		return isSysVariable ? "sys" + name : name;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override 
	public VariableDefinition createDefaultFormat() {
		return new VariableDefinition(1,20,"0");
	}

	/**
	 * Emits a preprocessor switch so the exported spec declares an alpha variable when
	 * USECSVINFILE is defined, and an open SingleQ otherwise.
	 */
	public static void writeVariableDecl(LineBuffer w, String indent, String name) {
		w.addLine(String.format("%s#ifdef USECSVINFILE", indent));
		w.addLine(String.format("%s  Variable %s = alpha;", indent, name));
		w.addLine(String.format("%s#else", indent));	
		w.addLine(String.format("%s  SingleQ %s = open;", indent, name));
		w.addLine(String.format("%s#end", indent));
	}

	public static String withSysPrefix(String varname) {
		if(checkSysName(varname))
			return "sys" + varname;
		else
			return varname;
	}

	/**
	 * Enum.valueOf throws for unknown names and for null, so any exception counts as "not a system
	 * name".
	 */
	private static boolean checkSysName(String name) {
		try {
			SYSVARS.valueOf(name);
			return true;
		} catch (Exception e){
			return false;
		}	
	}

	@Override
	public boolean isQuestion() {
		return true;
	}

	public final boolean isSys() {
		return isSysVariable;
	}

	public final void setFormat(VariableDefinition fmt) {
		format = fmt;
	}

	public final void setListener(QuestionRenderer l) { 
		listener = l;
	}

	public final void writeSpec(LineBuffer w, NameTree tree, String indent, boolean inLoop) {
		if(listener!=null) 
			listener.write(w, tree, name, indent, inLoop);
	}

	public String[] getNames() {
		return new String[] {getFullName()};
	}

	/**
	 * Parses the expression into this variable before reading it; a missing value yields a single
	 * empty string rather than an empty array.
	 */
	public String[] getValueStrings(String ex) {
		setValue(ex);
		String [] result = {""};
		Value v = getValue();
		if(v.isSet())
			result[0] = Variable.decimalFormat.format(v.value);
		return result;
	}

	/**
	 * Called once after the whole script is parsed, when every variable is known.
	 */
	public void init() {
		// optionally implemented
	}

	/**
	 * @return false for a variable whose value is not stored with the case
	 */
	public boolean isPersistent() {
		return true;
	}

	public boolean isRequired() {
		return true;
	}

	/**
	 * @return the count a quota may reach (0 if the variable has none)
	 */
	public int getUsedCount() {
		return 0;
	}

	public String joinValues() {
		return getValue().toString();
	}

	public boolean isTextArray() {
		return false;
	}

	/**
	 * A null expression leaves the previous json value untouched; json values are built with
	 * export mode off, unlike export text and title.
	 */
	public final void setJsonValue(String ex) {
		if(ex!=null) {
			jsonValue = context.addTextElement("json." + name, ex);
			jsonValue.setEncoding(false);
		}
	}

	public final Expression getJsonValue() {
		return jsonValue;
	}

	/**
	 * Always returns a string: no expression or a null rendering both give "".
	 */
	public final String getValueText(boolean raw) {
		String s;
		if(jsonValue==null)
			s = "";
		else {
			s = raw ? jsonValue.getRawText() : jsonValue.toString();
			if(s==null)
				s = "";
		}
		return s;
	}

	public final void setExportText(String ex) {
		if(ex!=null) {
			exportText = context.addTextElement("exporttext." + name, ex);
			exportText.setEncoding(true);
		}
	}

	public final Expression getExportText() {
		return exportText;
	}

	public final void setExportTitle(String ex) {
		if(ex!=null) {
			exportTitle = context.addTextElement("exporttitle." + name, ex);
			exportTitle.setEncoding(true);
		}
	}

	public final Expression getExportTitle() {
		return exportTitle;
	}
	
	/**
	 * Default format is width 1, length 10, pattern "#.#####"; the sys flag is fixed here from the
	 * name and never changes afterwards.
	 */
	QuestionVariable(String fullname, SurveyInterview x) {
		super(x);
		name = fullname;
		format = new VariableDefinition(1, 10, "#.#####");
		isSysVariable = checkSysName(name);
	}

	/**
	 * Subclasses that null the format get no error description.
	 */
	@Override
	public ErrorResult getError(int j) {
		ErrorResult res = null;
		if(format!=null)
			res = format.describe(name, j);
		return res;
	}
}
