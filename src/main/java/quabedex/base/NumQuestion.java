/*
 * Numeric question with one value variable per label that has a numeric format, each named
 * "<question>.<label number>" and registered with both the interview and a reference array. For
 * one submission, call startValidation first and then setFieldValue for each field. setFieldValue
 * validates each field, stores the parsed number and records the first error text, which
 * checkAnswers then reports instead of the inherited checks. write emits a macro plus one macro
 * call per label, and fillAnswers builds report answers from the array.
 */
package quabedex.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JNumLabelAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;

/*****************************************************************************************************
 * 
 * class NumQuestion extends Question
 * 
 ****************************************************************************************************/
public final class NumQuestion extends Question implements QuestionRenderer {
	/**
	 * Maps value variable names of the form "<question>.<label number>" to their variables; it
	 * holds only labels that had a numeric format.
	 */
	private HashMap<String,ValueVariable> labelMap;

	// all entered values are valid
	private boolean valid;
	// short error indicator
	private String errorMessage;

	private boolean required;

	/** display settings read by the getters at the end */
	private String prefix, suffix;
	private int fieldWidth;
	private boolean showSum, checkSum;
	private Expression sumExpression, sumText, sumError;
	private Expression naVariable;

	public NumQuestion(QuestionDefinition def) {
		super(def);
		String name = getName();
		labelMap = new HashMap<String,ValueVariable>();
		Logger config = context.getLogger();

		table = config.parseNum(this, def.getDataSource(), context);
		required = def.isNoMissing();

		naVariable = context.addTextElement("_num_" + name + "_na", context.getNoAnswerLabel());

		// Without labels the question gets no array and no value variables.
		if(labels==null)
			return;

		labels.getLabels();

		// The array is the question's variable; making this its listener lets writeSpec on the
		// array call write below.
		question = new ReferenceArray(name, context, false);
		question.setListener(this);
		// register the array with the interview
		context.addVariable(question);

		// create the value variable for each label
		for(ValueLabel lab: labels.getLabels()) {
			int labnum = lab.getNumber();
			String lname = name + "." + labnum;
			ValueVariable answer = new ValueVariable(lname, context);
			// format of the label's value
			NumericFormat fmt = lab.getFormat();
			// A label without a format gets no variable: it stays out of labelMap and the array,
			// which fillAnswers relies on.
			if(fmt==null) {
				if(config.isDebug())
					config.debug("Question " + name + ", label [" + lab.toString() + "]: num format missing");
				continue;
			}
			// The width comes from getDisplayLength and the pattern from the format's
			// DecimalFormat.
			answer.setFormat(new VariableDefinition(1, fmt.getDisplayLength(), fmt.getFormat().toPattern()));
			context.addVariable(answer, true);
			labelMap.put(lname, answer);
			// register to array
			((ReferenceArray)question).addElement(labnum, answer);
		}
	}

	// reset all label values
	@Override
	public final void apply() {
		super.apply();
		Iterator<ValueVariable> it = labelMap.values().iterator();
		while(it.hasNext())
			it.next().reset();
	}

	// the open text must be filled exactly when the label has a value
	@Override
	public final void addAssert(String dialog, String assertVar, int entrynum) {
		// The assertion holds when exactly one side is true: the open text has at least one
		// character, or the label value is missing; dialog is the message.
		String tempale = "(strlen(%s) ge 1) xor (%s.%d eq _missing) \"%s\"";
		String assertion = String.format(tempale, assertVar, getName(), entrynum, dialog);
		String statementName = assertVar + "_qopnassrt";
		items.add(new BaseStatement(statementName, assertion, context, 1, getName(), 2));
	}

	@Override
	public final void checkAnswers(CheckResult sv, int notify) {
		// invalid input: disable and report the error
		if(!valid) {
			// An invalid entry disables the check and adds its error as a media entry, skipping
			// the inherited checks.
			sv.enabled = false;
			sv.entries.add(new MediaEntry(errorMessage, 1, getName()));
			return;
		}
		super.checkAnswers(sv, notify);
	}

	@Override
	public final void write(LineBuffer w, NameTree tree, String variable, String indent, boolean inLoop) {
		Expression text = getTitleRuleText(), title = getTextRuleText();
		String tmp = "";

		if(text!=null)
			tmp += text.toString();
		if(title!=null)
			tmp += " || "+title;

		w.addLine(String.format("%s#macro #%s(&name, &title, &col, &width)", indent, variable));
		w.addLine(String.format("%s  SingleQ &name = &col &width;", indent));
		w.addLine(String.format("%s  text = \"%s\";", indent, ComputeParser.sanitizeText(tmp)));
		w.addLine(String.format("%s  title = \"&title\";", indent));
		w.addLine(String.format("%s#endmacro", indent));
		w.addLine("");

		// index counts every label, including ones skipped below, so only the first label in the
		// list can pass its column; all later calls pass "*".
		int index = -1;
		for(ValueLabel lab: labels.getLabels()) {
			index++;
			String ename = java.lang.String.format("%s.%d", variable, lab.getNumber());
			String newName = translate(ename);
			NamedValue ref = (NamedValue) tree.get(ename);
			if(ref==null)
				continue;
			// The tree entry's tokens give the column at position 1 and the width at position 2;
			// non-numeric text parses as 0.
			Token[] expr = (Token[]) ref.getValue();
			int column  = ComputeParser.parseIntOrZero(expr[1].getText()),
					size    = ComputeParser.parseIntOrZero(expr[2].getText());
			// wrap in a filter when written inside a loop
			FilterCondition cond = lab.filter;
			boolean inFilter = false;
			// The filter's text clause is written only when the filter has text, and the macro
			// call inside the filter is indented two extra spaces.
			if(inLoop && cond!=null) {
				inFilter = true;
				String text2 = cond.getFilterText()==null ? "" : " text \""+cond.getFilterText()+"\"";
				w.addLine(String.format("%ssetfilter %s%s = %s;", indent, newName, text2, cond.getAdjustedExpression()));
			}
			// macro call: name, title, column (first label only), width
			String range = index==0 ? String.valueOf(column) : "*";
			w.addLine(String.format("%s#%s(\"%s\" \"%s\" %s %d)", inFilter? indent+"  " : indent, variable, newName, ComputeParser.sanitizeText(lab.getLabelText().toString()), range, size));
			if(lab.isOpen())
				QuestionVariable.writeVariableDecl(w, indent, translate(variable + "." + lab.getNumber() + ".open"));
			if(inFilter)
				w.addLine(String.format("%sendfilter %s;", indent,newName));
		}
	}

	/**
	 * Must run before the setFieldValue calls of one submission, because it clears the error state
	 * and resets the array's values.
	 */
	public final void startValidation() {
		valid = true; // assume all values OK
		errorMessage = null;
		((ReferenceArray)question).reset();
	}

	public final boolean setFieldValue(int labelNumber, String fieldValue, NumericFormat fmt, FormattedValue value) {
		String valueName = String.format("%s.%d", getName(), labelNumber);
		ValueVariable var = labelMap.get(valueName);
		boolean ok = true;

		// field value is NOT a valid number...
		if(!fmt.isValid(fieldValue) && (required || fieldValue.length()!=0)) {
			ok = false;
			valid = false;
		} else {
			// normalise: use point as decimal separator
			if(fieldValue.length()>0) 
				var.setValue(new Value((fieldValue = fieldValue.replaceAll(",", ".")).length() == 0 ? 0 : ComputeParser.parseDouble(fieldValue)));
		}
		// Once any field has failed, the first failing field's format supplies the message, and
		// later failures keep it.
		if(!valid && errorMessage==null)
			errorMessage = fmt.getErrorText();
		value.valid = ok;
		return ok;
	}

	public final String getNaText() {
		return naVariable.toString(); 
	}

	/**
	 * i is a label number that must have a value variable in labelMap.
	 */
	public final Value getAnswerValue(int i) {
		String name = String.format("%s.%d", getName(), i);
		ValueVariable var = labelMap.get(name);
		return var.getValue();
	}

	@Override
	public final void collectQuestions(List<QuestionVariable> result) {
		super.collectQuestions(result);
		// add the value variables of all labels
		for(ValueVariable vv: labelMap.values())
			result.add(vv);
	}

	@Override
	public final JQuestion toReport() {		
		JQuestion body = super.toReport();
		body.setType("num");
		return body;
	}

	@Override
	public final void fillAnswers(List<JAnswer> lst) {
		JMultiAnswer mult = new JMultiAnswer();		
		mult.setName(getName());

		// i is the position among labels with a value variable, starting at 1 and advanced only
		// for those; with labels 5, 7 and 9 where 7 has no format, label 9 is read at position 2.
		QArray array = (QArray) question;
		ElementGroup labels = getLabels();
		int i = 1;
		for(ValueLabel label : labels.getLabels()) {
			int j = label.getNumber();
			// labels without a value variable were never added to the array
			if(!labelMap.containsKey(getName() + "." + j))
				continue;
			Value val = array.getValue(i);
			// only add filled entities, skip missing values
			if(!val.isMissing()) {
				JNumLabelAnswer single = new JNumLabelAnswer();
				single.setLabel(j);
				single.setValue(val.value);
				// add the open text
				if(label.isOpen()) {
					// The open text is looked up under the key from openKey and set only if that
					// variable exists.
					String entityother = openKey(j);
					Variable var = context.getVariable(entityother);
					if(var!=null)
						single.setOpenText(var.getText());
				} 
				mult.getAnswers().add(single);
			}			
			i++;
		}			
		// The multi answer is added even when every value was missing.
		lst.add(mult);
	}

	/** settings of the datalist, null/0/false without one */
	public final String getDbList() { return headClass;}

	/**
	 * These datalist getters return inherited Question fields under other names, such as columns
	 * as the minimum input length.
	 */
	public final int getDbMinInput() { return columns;}

	public final String getDbParam() { return headStyle;}

	public final boolean isDbAllowDuplicates() { return showHeaders;}

	public final boolean isDbMatchFromLineStart() { return showRowLabels;}

	public final Expression getDbTxtInput() { return head1;}

	public final Expression getDbTxtChoice() { return head2;}

	public final Expression getDbTxtNoResult() { return noResultText;}

	public final String getPrefix() { return prefix;}

	public final String getSuffix() { return suffix;}

	public final int getFieldWidth() { return fieldWidth;}

	public final boolean isShowSum() { return showSum;}
	
	public final boolean isCheckSum() { return checkSum;}
	
	public final Expression getSumExpression() { return sumExpression;}
	
	public final Expression getSumText() { return sumText;}
	
	public final Expression getSumError() { return sumError;}
}
