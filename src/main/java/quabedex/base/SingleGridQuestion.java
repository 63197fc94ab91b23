/*
 * Builds a grid that has one single-answer cell per item group (direction) and top label. Each
 * cell is a ValueVariable registered with the interview and kept in a map by its full name. The
 * constructor parses the data source, creates the cells and, for no-missing questions, adds
 * assertions. The other methods find cells by rebuilding the name from the label number and the
 * 1-based direction, so every method must use the same name format. write emits one SingleQ
 * definition per cell, and fillAnswers reports each cell's chosen code.
 */
package quabedex.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JMultiGridLabelAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenStream;

/**
 * Grid of single-answer cells: one variable per top label and per item (direction), named
 * "<question>.<label number>.<item index>" with the item index counted from 1.
 */
public final class SingleGridQuestion extends GridQuestion
{
	/**
	 * keyed by the full cell name
	 */
	private HashMap<String, ValueVariable> cells = new HashMap<String, ValueVariable>();

	SingleGridQuestion(QuestionDefinition qd)
	{
		super(qd);
		Logger cfg = context.getLogger();
		String qname = getName();
		table = cfg.parseSingleGrid(this, qd.getDataSource(), context);

		// If labels is null after parsing, the question gets neither cells nor no-missing
		// assertions.
		if (labels == null)
			return;

		// count is the 1-based direction. For question q with label numbers 1 and 2 and two item
		// groups, the cells are q.1.1, q.2.1, q.1.2 and q.2.2.
		int count = 0;
		for (ElementGroup element : items2)
		{
			count++;
			// Each cell's format takes its width from its item group, so cells in different
			// directions can differ in width.
			VariableDefinition elemDef = new VariableDefinition(1, element.getWidth(), "0", DATATYPE.s);
			for (ValueLabel label : labels.getLabels())
			{
				String varname = String.format("%s.%d.%d", qname, label.getNumber(), count);
				ValueVariable cell = new ValueVariable(varname, context);
				cell.setFormat(elemDef);
				cell.setListener(this);
				context.addVariable(cell, true);
				cells.put(varname, cell);
			}
		}

		// when the question is "no missing", every shown top label needs an answer in every item
		if (qd.isNoMissing())
		{
			for (int i = 0; i < items2.size(); i++)
			{
				for (ValueLabel label : labels.getLabels())
				{
					String targetName = String.format("%s.%d.%d", qname, label.getNumber(), i + 1);
					// Each assertion is filtered on the label's shown key being 1, so only shown
					// labels are checked, and it passes when the cell's number is above 0.
					String token = shownKeyFor(label.getNumber()) + " eq 1";
					Token[] testToken = new TokenStream(token, null).nextTokens();
					String test = "num(" + targetName + ") gt 0";
					String msg = context.getItemMissingText();
					// Only the first "@item" (five characters) is replaced. "Please answer @item"
					// with label text Price becomes "Please answer Price".
					int mpos = msg.indexOf("@item");
					if (mpos >= 0)
						msg = msg.substring(0, mpos) + label.getLabelText() + msg.substring(mpos + 5);
					BaseFilteredStatement assrt = new BaseFilteredStatement(targetName + "_assrt_nomiss", testToken,
							test, msg, context, 1, qname, 1);
					// Each addFirst puts the new assertion in front of every item, so these end up
					// in reverse creation order ahead of the earlier items.
					items.addFirst(assrt);
				}
			}
		}
	}

	@Override
	public final void addAssert(String msg, String target, int dbNum)
	{
		// Adds one assertion per direction for label dbNum. The xor passes when the open text is
		// filled and the cell is nonzero, or when the text is empty and the cell is 0. Filled text
		// with cell 0, or empty text with a nonzero cell, fails.
		for (int direction = 1; direction <= items2.size(); direction++)
		{
			String cellName = String.format("%s.%d.%d", getName(), dbNum, direction);
			String test = String.format("(strlen(%s) gt 0 xor num(%s) eq 0) \"%s\"", target, cellName, msg);
			String assertName = target + "." + direction + "_qopnassrt";
			items.add(new BaseStatement(assertName, test, context, 1, getName(), 2));
		}
	}

	@Override
	public final void apply()
	{
		super.apply();
		// super.apply runs first, and then every cell is set to missing.
		resetCells();
	}

	@Override
	public final void resetCells()
	{
		for (ValueVariable cell : cells.values())
			cell.setValue(Value.missing());
	}

	/**
	 * @return Map the cell variables by name, "question.label.item"
	 */
	public final Map<String, ValueVariable> getVariables()
	{
		return cells;
	}

	@Override
	public final void processCell(int direction, int dbNum, Value value)
	{
		// A label number or direction with no cell finds nothing, and the value is dropped.
		ValueVariable var = cells.get(getName() + "." + dbNum + "." + direction);
		if (var != null)
			var.setValue(value);
	}

	@Override
	public final boolean isCellEnabled(int direction, int dbNum, Value value)
	{
		ValueVariable var = cells.get(getName() + "." + dbNum + "." + direction);
		// True only if the cell exists and holds exactly the given value.
		return var != null && var.isEqualTo(value);
	}

	@Override
	public final int rankCell(int direction, int dbNum)
	{
		ValueVariable var = cells.get(getName() + "." + dbNum + "." + direction);
		// Returns 1 for an answered cell, and 0 for a missing value or a cell that does not exist.
		if (var == null || var.getValue().isMissing())
			return 0;
		return 1;
	}

	/**
	 * Writes the question definition, one SingleQ per top label and item
	 */
	@Override
	public final void write(LineBuffer qw, NameTree nameCat, String nameQuestion, String dibstab, boolean applyFilters)
	{
		String text = "";
		// The same title rule text is written as text= for every cell of the grid.
		if (getTitleRuleText() != null)
			text = text.concat(getTitleRuleText().toString());
		int count = 0;
		for (ElementGroup element : items2)
		{
			count++;
			for (ValueLabel label : labels.getLabels())
			{
				String name = String.format("%s.%d.%d", getName(), label.getNumber(), count);
				NamedValue cParms = (NamedValue) nameCat.get(name);
				// Cells without named parameters are left out. Tokens 1 and 2 of the parameters
				// follow the "=" in the SingleQ line.
				if (cParms == null)
					continue;
				Token[] te = (Token[]) cParms.getValue();
				// Filter lines are written only when applyFilters is set and the label has a
				// filter. The cell's lines are then indented two more spaces between setfilter and
				// endfilter.
				boolean flt = applyFilters && label.filter != null;
				String indent = flt ? dibstab + "  " : dibstab;
				if (flt)
				{
					String fText = label.filter.getFilterText() == null ? "" : " text \"" + label.filter.getFilterText() + "\"";
					qw.addLine(String.format("%ssetfilter %s%s = %s;", dibstab, name, fText, label.filter.getAdjustedExpression()));
				}
				qw.addLine(String.format("%sSingleQ %s = %s %s;", indent, translate(name), te[1].getText(), te[2].getText()));
				qw.addLine(String.format("%stext=\"%s\";", indent, ComputeParser.sanitizeText(text)));
				qw.addLine(String.format("%stitle=\"%s\";", indent, ComputeParser.sanitizeText(label.getLabel2().toString())));
				qw.addLine(indent + "labels=");
				// The answer labels written for a cell are the keys of its item group, not the top
				// labels.
				element.collectKeys(qw, indent);
				qw.addLine(indent + ";");
				if (flt)
					qw.addLine(String.format("%sendfilter %s;", dibstab, name));
			}
			qw.addLine("");
			// The open label variables are declared only once, after the cells of the first item
			// group.
			if (count == 1 && openLabels != null)
			{
				for (QuestionVariable var : openLabels)
					QuestionVariable.writeVariableDecl(qw, dibstab, translate(var.getName()));
				qw.addLine("");
			}
		}
	}

	@Override
	public final JQuestion toReport()
	{
		JQuestion q = super.toReport();
		q.setType("singlegrid");
		return q;
	}

	@Override
	public final void fillAnswers(List<JAnswer> collector)
	{
		JMultiAnswer anSet = new JMultiAnswer();
		anSet.setName(getName());
		int dCount = 1;
		for (ElementGroup eg : items2)
		{
			for (ValueLabel headLabel : getLabels().getLabels())
			{
				int hNum = headLabel.getNumber();
				JMultiGridLabelAnswer la = new JMultiGridLabelAnswer();
				la.setLabel(hNum);
				if (headLabel.isOpen())
				{
					Variable variable = context.getVariable(openKey(hNum));
					if (variable != null)
						la.setOpenText(variable.getValue());
				}
				ValueVariable cell = cells.get(getName() + "." + hNum + "." + dCount);
				Value vl = cell == null ? Value.missing() : cell.getValue();
				// A code is reported only if it is not missing and matches a label of this item
				// group, and only then is the direction set. The label entry is added anyway, so
				// each cell gives one entry.
				if (!vl.isMissing() && eg.findLabel(vl) != null)
				{
					JLabelAnswer jla = new JLabelAnswer();
					// The numeric value is truncated by the int cast.
					jla.setLabel((int) vl.value);
					la.setDirection(dCount);
					la.getAnswers().add(jla);
				}
				anSet.getAnswers().add(la);
			}
			dCount++;
		}
		collector.add(anSet);
	}
}
