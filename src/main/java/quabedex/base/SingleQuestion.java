/*
 * A single choice question whose answer is one ValueVariable named after the question and sized to
 * the label width. The constructor adds a no-missing assertion when required, then parses the data
 * source, and creates the variable only if labels result. write emits a SingleQ definition, and
 * fillAnswers reports the chosen label with its open text.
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
 * A single choice question: one code out of its labels, stored in a variable of the question's
 * name.
 */
public final class SingleQuestion extends Question implements QuestionRenderer
{
	/** at least one answer is needed */
	private boolean required;

	SingleQuestion(QuestionDefinition qd)
	{
		super(qd);
		Logger log = context.getLogger();
		final String qname = getName();
		required = qd.isNoMissing();

		if (required)
		{
			// For question q1 this builds num(q1) ge 1 followed by the missing text in quotes.
			// addFirst places it ahead of the existing items.
			String t = "num(" + qname + ") ge 1" + " \"" + qd.getMissingText() + "\"";
			BaseStatement assrt = new BaseStatement(qname + "_assrt_nomiss", t, context, 1, qname, 1);
			items.addFirst(assrt);
		}

		// The assertion is added before parsing, so it exists even when no labels, and so no
		// variable, result.
		table = log.parseSingle(this, qd.getDataSource(), context);

		if (labels != null)
		{
			question = new ValueVariable(qname, context);
			question.setFormat(new VariableDefinition(1, labels.getWidth(), "0", DATATYPE.s));
			question.setListener(this);
			context.addVariable(question, true);
		}
	}

	/**
	 * clear the answer
	 */
	@Override
	public final void apply()
	{
		super.apply();
		// The variable exists only when labels were parsed, which is why it is checked for null.
		if (question != null)
			question.setValue(Value.missing());
	}

	/**
	 * store the chosen code
	 *
	 * @param value code
	 */
	public final void setAnswer(Value value)
	{
		// Requires that labels were parsed, since the variable is created only then.
		question.setValue(value);
	}

	/**
	 * @return int the answers required at least, 1 if the question must be answered
	 */
	public final int getTextFieldMap()
	{
		// Returns 1 when the question was built as no-missing, otherwise 0.
		return required ? 1 : 0;
	}

	@Override
	public final void write(LineBuffer qw, NameTree nameCat, String nameQuestion, String dibstab, boolean applyFilters)
	{
		// Writes nothing unless named parameters exist for this question; tokens 1 and 2 give the
		// column and the width.
		NamedValue cParms = (NamedValue) nameCat.get(nameQuestion);
		if (cParms == null)
			return;
		Token[] te = (Token[]) cParms.getValue();
		String lKey = translate(nameQuestion);
		qw.addLine(String.format("%sSingleQ %s = %s %s;", dibstab, lKey, te[1].getText(), te[2].getText()));
		Expression text = getTitleRuleText(), title = getTextRuleText();
		if (text != null)
			qw.addLine(String.format("%stext=\"%s\";", dibstab, ComputeParser.sanitizeText(text.toString())));
		if (title != null)
			qw.addLine(String.format("%stitle=\"%s\";", dibstab, ComputeParser.sanitizeText(title.toString())));
		qw.addLine(dibstab + "labels=");
		labels.collectKeys(qw, dibstab);
		qw.addLine(dibstab + ";");
		qw.addLine("");
		if (openLabels != null)
		{
			for (QuestionVariable var : openLabels)
				QuestionVariable.writeVariableDecl(qw, dibstab, translate(var.getName()));
		}
	}

	@Override
	public final JQuestion toReport()
	{
		JQuestion jq = super.toReport();
		jq.setType("single");
		return jq;
	}

	@Override
	public final void fillAnswers(List<JAnswer> collector)
	{
		JMultiAnswer anSet = new JMultiAnswer();
		anSet.setName(getName());
		// Codes that match no label are dropped, but the answer set is always added to the
		// collector, even when empty.
		Value vl = question.getValue();
		if (!vl.isMissing())
		{
			ValueLabel label = labels.findLabel(vl);
			if (label != null)
			{
				JLabelAnswer jla = new JLabelAnswer();
				jla.setLabel(label.getNumber());
				if (label.isOpen())
				{
					Variable variable = context.getVariable(openKey(label.getNumber()));
					if (variable != null)
						jla.setOpenText(variable.getValue());
				}
				anSet.getAnswers().add(jla);
			}
		}
		collector.add(anSet);
	}
}
