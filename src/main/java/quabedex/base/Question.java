/*
 * Base for questions whose answers come from a group of value labels. The constructor takes the
 * labels from the definition, or else from the other question named by getShareLabels. It then
 * merges added labels and groups and stores the filter condition and the sort order. Each open
 * label can get a string variable and, if enabled, an assertion. Later calls filter, randomize and
 * order the labels, and collect them into reports and answer lists.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.POSTEDIT;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;

/**
 * Basisklasse für Fragetypen mit mehreren Values und Labels.
 * 
 */
public abstract class Question extends AbstractQuestion
{

	protected ElementGroup labels;
	// Variablen für Sonstige Angaben
	protected List<QuestionVariable> openLabels;
	private FilterCondition settings;
	protected int index;

	/**
	 * Frage aus LFD lesen
	 * 
	 * @param qDef
	 *            Fragen-Definition
	 */
	public Question(QuestionDefinition qDef)
	{
		this(qDef, true);
	}

	/**
	 * Frage aus LFD lesen
	 * 
	 * @param qDef
	 *            Fragen-Definition
	 * @param createOpens
	 *            Variablen für offene Labels anlegen
	 */
	public Question(QuestionDefinition qDef, boolean createOpens)
	{
		super(qDef);
		Logger cfg = context.getLogger();
		labels = qDef.getGridItems();
		String temp = qDef.getShareLabels();
		// Shared labels are the same ElementGroup object as the other question's, so later changes
		// affect both; the cast requires that question to be a Question.
		if (labels == null && temp != null)
		{
			AbstractQuestion2 other = context.getQuestion(temp);
			if (other != null)
				labels = ((Question) other).labels;
		}
		if (cfg.isEnabled() && labels == null)
			cfg.error("Question " + getName() + ": no labels defined");
		// Listen Variablen evtl. mit Liste ergänzen
		ElementGroup add = qDef.getAddLabels();
		if (add != null && labels != null)
			labels.adoptChildren(add);
		Map<Integer, ElementGroup> def = qDef.getLabels();
		if (def != null && labels != null)
			labels.insertGroups(def, true);
		// Wenn Bedingung definiert ist, Filtern
		settings = qDef.getRestriction();
		// Sortierung übernehmen
		String rand = qDef.getSortOrder();
		if (rand != null && labels != null)
			labels.setSortOrder(rand);
		// index holds the maximum label count and is passed to getElements in isValid.
		index = qDef.getMaxLabels();
		if (createOpens)
			createOpenLabels();
		// In post-edit mode "opens", the question is marked open only if it has at least one open
		// label.
		if (context.getPostEditMode() == POSTEDIT.opens
				&& openLabels != null && !openLabels.isEmpty())
			open = true;
	}

	/**
	 * Creates one string variable per open label, named "<question>.<number>.open". For example,
	 * label 3 of Q1 gives "Q1.3.open". It is registered in the context and, when open label validation is on,
	 * guarded by an assertion.
	 */
	public final void createOpenLabels()
	{
		if (labels == null)
			return;
		for (ValueLabel label : labels.getLabels())
		{
			if (label.isOpen())
			{
				if (openLabels == null)
					openLabels = new LinkedList<QuestionVariable>();
				String variableName = getName() + "." + label.getNumber()
						+ ".open";
				StringQuestion q = new StringQuestion(variableName, context);
				q.varType = Variable.VARTYPE.OPENLABEL;
				q.setListener(null);
				context.addVariable(q, true);
				openLabels.add(q);
				if (context.isCreateLabelOpenValidation())
				{
					String msg = context.getLabelOpenErrorMessage();
					// Replaces "@value" with the label number; for example, "Bitte @value angeben"
					// with label 3 becomes "Bitte 3 angeben".
					int i = msg.indexOf("@value");
					if (i >= 0)
					{
						String pre = "", post = "";
						if (i > 0)
							pre = msg.substring(0, i);
						if (msg.length() > i + 5)
							post = msg.substring(i + 6);
						msg = pre + label.getNumber() + post;
					}
					i = msg.indexOf("@label");
					if (i >= 0)
					{
						String pre = "", post = "";
						if (i > 0)
							pre = msg.substring(0, i);
						if (msg.length() > i + 5)
							post = msg.substring(i + 6);
						msg = pre + label.getNumber() + post;
					}
					addAssert(msg, variableName, label.getNumber());
				}
			}
		}
	}

	@Override
	public void apply()
	{
		if (openLabels == null)
			return;
		// The cast relies on createOpenLabels adding only StringQuestion objects; each open-label
		// variable is reset.
		for (StringQuestion question : (List<StringQuestion>) (List<?>) openLabels)
		{
			question.reset();
		}
	}

	@Override
	public void collectAnswers(LinkedList<LabelledText> list)
	{
		labels.collectLabels(list);
	}

	@Override
	public void initialize()
	{
		super.initialize();
		if (labels != null)
			labels.initFilter(context);
		if (settings != null)
			settings.init(context);
	}

	@Override
	public final void onRender(String extra, Logger config)
	{
		labels.setOrder(extra, config);
	}

	@Override
	public void onShow()
	{
		if (labels != null)
			labels.randomize();
	}

	public final ElementGroup getLabels()
	{
		return labels;
	}

	@Override
	public void save()
	{
		super.save();
		labels.applyFilter(settings);
		labels.applySource();

	}

	/**
	 * TextBlock für Antwort im zweiten Pass generieren
	 */
	@Override
	public final TextBlockSource createAnswer(Token[] path)
	{
		return labels.findByPath(path);
	}

	/**
	 * ist die Frage nicht unbeachtet UND gibt es mindestens ein sichtbares
	 * Label?
	 */
	@Override
	public boolean isValid()
	{
		if (!super.isValid())
			return false;
		if (labels == null)
			return false;
		boolean noLabel = true;
		// The filter is applied again before counting, so validity reflects the current
		// restriction; a ValueLabel counts as visible when it has no filter or its filter
		// evaluates to true.
		labels.applyFilter(settings);
		List<SurveyElement> sel = labels.getElements(context.isIgnoreFilter(), index);
		for (SurveyElement element : sel)
		{
			if (element instanceof ValueLabel)
			{
				if (element.filter == null || element.filter.evaluate())
					noLabel = false;
			}
		}
		if (noLabel)
			return false;
		return true;
	}

	// für die Anzeige
	@Override
	public final String getExtraText()
	{
		return labels.describeOrder();
	}

	@Override
	public final boolean isSpecial()
	{
		boolean o = false;
		if (labels != null)
			o = labels.hasRandom();
		return o;
	}

	/**
	 * ggf. Assertions für Open-Labels hinzufügen
	 */
	public void addAssert(String msg, String variableName, int key)
	{
		// For Q1 and label 3 the rule reads (strlen(Q1.3.open) ge 1) xor (not(3 in Q1)) followed
		// by the message, so text must be given exactly when 3 is chosen. The statement is named
		// Q1.3.open_qopnassrt and added to items.
		String s = String.format(
				"(strlen(%s) ge 1) xor (not(%d in %s)) \"%s\"", variableName,
				key, getName(), msg);
		variableName += "_qopnassrt";
		BaseStatement as = new BaseStatement(variableName, s, context,
				1, getName(), 2);
		items.add(as);

	}

	public final int getIndex()
	{
		return index;
	}

	/**
	 * Frage für die Anzeige mit Labels
	 */
	@Override
	public JQuestion toReport()
	{
		JQuestion q = super.toReport();
		List lb = q.getLabels();
		lb.addAll(labels.getValueLabels());
		return q;
	}

	public final void setLabelValue(int idx, String v)
	{
		String varName = openKey(idx);
		// Does nothing when no variable exists under the key from openKey.
		Variable var = context.getVariable(varName);
		if (var != null)
			var.setText(v);
	}

	
	@Override
	public void collectQuestions(List<QuestionVariable> result)
	{
		// Open-label variables follow the base class's questions, in the order in which their
		// labels were created.
		super.collectQuestions(result);
		if(openLabels != null)
			result.addAll(openLabels);
	}

	public final FilterCondition getSettings()
	{
		return settings;
	}
}
