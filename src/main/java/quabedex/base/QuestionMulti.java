/*
 * Multi-answer question. The constructor adds a no-missing assertion and an answer-count
 * assertion, parses its data source, and registers a QArray of selected label numbers with this
 * object as listener. write emits the definition and a 0/1 SPSS block per label. setValue fills
 * the array's first empty slot, and fillAnswers reports the answered values that have labels.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;

/**
 * Class Question Multi represents an mq
 */
public final class QuestionMulti extends Question implements QuestionRenderer {

	private Expression label;
	private int maxAnswers;
	private int minAnswers;

	/**
	 * constructor
	 * 
	 * @param qd
	 *            Question definition object
	 */
	QuestionMulti(QuestionDefinition qd) {
		super(qd);
		Logger cfg = context.getLogger();
		
		final String qname = getName();

		// if necessary, add an assertion
		// which checks if at least one answer has been given.
		if (qd.isNoMissing()) {
			// Example: for question q1 with missing text "Please answer", this builds num(q1) ge 1
			// "Please answer". addFirst puts it ahead of all other items.
			String t = "num(" + qname.toString() + ") ge 1" + " \""
					+ qd.getMissingText() + "\"";
			String nnID = qname + "_assrt_nomiss";
			BaseStatement assrt = new BaseStatement(nnID, t, context,
					1, qname, 1);
			items.addFirst(assrt);
		}

		table = cfg.parseMulti(this, qd.getDataSource(), context);

		// number of answers.
		maxAnswers = context.getMaxNumAnswers();
		minAnswers = context.getMinNumAnswers();

		String minAssrt = "";
		String maxAssrt = "";

		// A minimum of 0 and a maximum of Integer.MAX_VALUE mean no limit, so each bound is
		// written only when it restricts the count.
		if (minAnswers > 0) {
			minAssrt = String.format("(num(%s) ge %d)", qname, minAnswers);
		}

		if (maxAnswers < Integer.MAX_VALUE) {
			maxAssrt = String.format("(num(%s) le %d)", qname, maxAnswers);
		}

		// Example: min 1 and max 3 on q1 give (num(q1) ge 1) and (num(q1) le 3). With only max 3
		// the result is (num(q1) le 3), and with neither bound no assertion is added.
		String totalAssrt = minAssrt;

		if (totalAssrt.length() > 0) {
			if (maxAssrt.length() > 0) {
				totalAssrt += " and " + maxAssrt;
			}
		} else {
			totalAssrt = maxAssrt;
		}

		if (totalAssrt.length() > 0) {
			totalAssrt = String.format("(%s) \"%s\"", totalAssrt,
					context.getMissingText());
			String nnID = qname + "_num_answ_assrt";
			BaseStatement ncAssrt = new BaseStatement(nnID, totalAssrt,
					context, 1, qname, 2);
			items.add(ncAssrt);
		}

		if (labels != null) {
			// The array is sized from the label count plus qd.getOversizeLimit(). Example: 10
			// labels, limit 2 and index 8 give an array of 12 with a format size of 8, and a
			// warning.
			int size = labels.getLabels().size() + qd.getOversizeLimit();
			// the format size is limited, the array keeps its full size
			int formatSize = size;
			
			if (size > qd.getIndex()) {
				formatSize = qd.getIndex();
				cfg.warning(String.format("%s (%s)", Ressources.multiExportLimitText, qname));
			}			
						

			VariableDefinition varDef = new VariableDefinition(formatSize,
					labels.getWidth(), "0", DATATYPE.m);

			question = new QArray(qname, size, context, true);
			question.setFormat(varDef);
			question.setListener(this);

			context.addVariable(question, true);
			label = context.getSingleMessageElement();
		}
	}

	@Override
	public final void write(LineBuffer qw, NameTree nameCat,
			final String nameQuestion, final String dibstab,
			final boolean applyFilters) {

		// Parameters are looked up by question name, and nothing is written without them. The text
		// at index 1 is used as given, while indices 2 and 3 go through parseIntOrZero.
		NamedValue cParms = (NamedValue) nameCat.get(nameQuestion);

		if (cParms == null) {
			return;
		}

		Token[] te = (Token[]) cParms.getValue();

		final String spsNum = te[1].getText();
		int bgKey = ComputeParser.parseIntOrZero(te[2].getText());
		int colCount = ComputeParser.parseIntOrZero(te[3].getText());

		Expression hpt = getPostHelpText();
		Expression ppt = getPreInterviewerHelpText();
		String lKey = translate(nameQuestion);
		// Example: tokens "x", "5", "3" with lKey Q give "MultiQ Q = x 15 5;" after the
		// indentation, since 5 times 3 is 15.
		qw.addLine(String.format("%sMultiQ %s = %s %d %d;", dibstab, lKey,
				spsNum, bgKey * colCount, bgKey));

		if (hpt != null) {
			qw.addLine(String.format("%stext=\"%s\";", dibstab,
					ComputeParser.sanitizeText(hpt.toString())));
		}

		if (ppt != null) {
			qw.addLine(String.format("%stitle=\"%s\";", dibstab,
					ComputeParser.sanitizeText(ppt.toString())));
		}

		qw.addLine(dibstab + "labels=");
		this.labels.collectKeys(qw, dibstab);
		qw.addLine(dibstab + ";");

		qw.addLine("");
		qw.addLine("#ifdef toSPSS");
		// For label 3 of Q, this emits a line setting Q.spss.3 to 1 when 3 is in Q and to 0
		// otherwise, plus a title line with the sanitized label text.
		for (ValueLabel label2 : getLabels().getLabels()) {
			int lab = label2.getNumber();
			qw.addLine(String
					.format("%s  if(%d in %s) then %s.spss.%d = 1 else %s.spss.%d = 0;",
							dibstab, lab, lKey, lKey, lab, lKey, lab));
			qw.addLine(String.format("%s  title %s.spss.%d = \"%s\";", dibstab,
					lKey, lab, ComputeParser.sanitizeText(label2.getLabel2().toString())));
		}
		qw.addLine("#end");
		qw.addLine("");

		if (openLabels != null) {
			for (QuestionVariable var : openLabels) {
				QuestionVariable.writeVariableDecl(qw, dibstab, translate(var.name));
			}
		}
	}

	/**
	 * applies the question.
	 */
	@Override
	public final void apply() {
		super.apply();
		((QArray) question).reset();
	}

	/**
	 * adds next value to the variable.
	 * 
	 * @param value
	 *            value to add
	 */
	public final void setValue(Value value) {
		((QArray) question).fillFirstEmpty(value);
	}

	/**
	 * Checks if the given value is found in question.
	 * 
	 * @param value
	 *            value to test
	 * @return true, if the value is contained inside the question
	 */
	public final boolean checkValue(Value value) {
		return ((QArray) question).contains(value);
	}

	public final String getTextFieldMap() {
		return label.toString();
	}

	/**
	 * Writes a report question.
	 * 
	 * @return report question
	 */
	@Override
	public final JQuestion toReport() {
		JQuestion jq = super.toReport();
		jq.setType("multi");
		return jq;
	}

	/**
	 * returns the max no. of answers.
	 * 
	 * @return max no. of answers.
	 */
	public final int getMaxAnswers() {
		return maxAnswers;
	}

	/**
	 * returns the min no. of answers.
	 * 
	 * @return min no. of answers.
	 */
	public final int getMinAnswers() {
		return minAnswers;
	}

	@Override
	public final void fillAnswers(List<JAnswer> collector) {
		JMultiAnswer anSet = new JMultiAnswer();
		anSet.setName(getName());

		QArray arrAnswers = (QArray) question;
		// Only the first countAnswered slots are read, and array positions start at 1, hence
		// getValue(i + 1). Missing values and values without a matching label are skipped.
		int sz = arrAnswers.countAnswered();

		for (int i = 0; i < sz; i++) {
			Value vl = arrAnswers.getValue(i + 1);
			if (!vl.isMissing()) {
				int val = (int) vl.value;
				ValueLabel label = this.getLabels().findLabel(vl);
				if (label != null) {
					
					JLabelAnswer jla = new JLabelAnswer();
					jla.setLabel(val);		
					if(label.isOpen()) {
						// Open text comes from the variable named by openKey for this value. If
						// that variable does not exist, the answer is reported without text.
						String varName = openKey(val);
						Variable variable = context.getVariable(varName);						
						if(variable != null) {
							jla.setOpenText(variable.getValue());
						}
					}
					anSet.getAnswers().add(jla);
				}
			}
		}
		collector.add(anSet);
	}

}
