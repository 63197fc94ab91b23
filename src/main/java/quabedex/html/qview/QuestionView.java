/*
 * Base renderer that wraps one survey question in HTML. render writes the outer div, the name, the
 * media header and footer, the pre and post notes and the title, and leaves the question-specific
 * markup to writeBody; subclasses override writeHead, writeBody, writeScripts and updateValues. A
 * rendered flag, set by render or markRendered and cleared by reset, gates the later
 * writeIfPending, renderDeferred and updateIfChanged calls, so head scripts, deferred scripts and
 * form updates happen only for questions shown on the page. Most other members forward to the
 * question.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.SurveyInterview;
import quabedex.base.Valued;
import quabedex.base.Variable;
import quabedex.base.LabelledText;
import quabedex.base.ElementGroup;
import quabedex.base.Question;
import quabedex.base.Counter;
import quabedex.base.LineBuffer;
import quabedex.base.AbstractQuestion2;
import quabedex.base.EntityMap;
import quabedex.base.ValueLabel;
import quabedex.base.Expression;
import quabedex.base.MediaEntry;
import quabedex.base.CheckResult;
import quabedex.base.json.reporting.JQuestion;

public abstract class QuestionView extends HtmlScreenRenderer
{
	protected AbstractQuestion2 question;
	/**
	 * Built by render before writeBody runs and reset to empty on each render; subclasses read it
	 * during writeBody.
	 */
	protected String titleHtml;
	protected boolean withTitle;

	protected boolean scripted;
	private boolean showTitle;
	private boolean showNote;
	private boolean showFooter;
	private boolean rendered;
	/**
	 * When non-null, render skips writeBody, and writeIfPending and renderDeferred write nothing.
	 */
	protected Valued extraRule;

	public QuestionView(AbstractQuestion2 question, HtmlSurveyState context)
	{
		super(context);
		this.question = question;
		withTitle=context.isWithTitle(stateKey);
		scripted=context.isScripted(stateKey);
		context.isNameShown(stateKey);
		showTitle=context.isShowTitle(stateKey);
		showNote=context.isShowNote(stateKey);
		showFooter=context.isShowFooter(stateKey);
	}

	@Override
	public final void finish()
	{
		question.prepare();
	}

	public final AbstractQuestion2 getQuestion()
	{
		return question;
	}

	@Override
	public final void collectQuestions(List<AbstractQuestion2> qlist)
	{
		qlist.add(question);
	}

	@Override
	public final void collectJQuestions(List<JQuestion> qlist)
	{
		qlist.add(question.toReport());
	}

	@Override
	public final void collectNames(Set<String> names)
	{
		// Only valid questions are added, and a name already present is skipped.
		if (question.isValid()&&!names.contains(question.getName())) names.add(question.getName());
	}

	@Override
	public final void collectVariables(Map<String, Counter> counters)
	{
		question.flushFromMap(counters);
	}

	@Override
	public final void collectItems(LinkedList<LabelledText> list)
	{
		question.collectAnswers(list);
	}

	@Override
	public final void reset()
	{
		rendered=false;
		// Clearing rendered means that a following updateIfChanged does nothing unless forced.
		question.save();
	}

	protected final void writeTitle(LineBuffer out, HtmlSurveyState context)
	{
		if (!context.isWithTitle(stateKey)) return;
		if (!showTitle||CapiActionHandler.isNullOrEmpty(titleHtml)) return;
		out.addLine(QuestionnaireView.wrapElement(HTMLTools.HTMLTag.DIV, titleHtml, HTMLTools.CSSClass.QTITLE));
	}

	@Override
	public void fillValues(CheckResult files, int indentLevel)
	{
		question.checkAnswers(files, indentLevel);
	}

	@Override
	public final Expression getQuestionText()
	{
		return question.getQuestionText();
	}

	@Override
	public final Expression getPreHelpText()
	{
		return question.getPreHelpText();
	}

	@Override
	public final Expression getPostHelpText()
	{
		return question.getPostHelpText();
	}

	@Override
	public final Expression getPreInterviewerHelpText()
	{
		return question.getPreInterviewerHelpText();
	}

	@Override
	public final Expression getPostInterviewerHelpText()
	{
		return question.getPostInterviewerHelpText();
	}

	@Override
	public final void initialize()
	{
		question.initialize();
	}

	@Override
	public final boolean isActive()
	{
		return question.isValid();
	}

	@Override
	public final void writeIfPending(SurveyInterview interview, LineBuffer lines)
	{
		// Head scripts are written only for a question rendered on this page without a skin rule.
		if (rendered==true&&extraRule==null) writeHead(lines);
	}

	@Override
	public final void render(LineBuffer lines, CheckResult files, boolean mode, SurveyInterview interview)
	{
		final String qname=question.getName();
		rendered=true;
		HtmlSurveyState context=(HtmlSurveyState) this.context;
		String extraClass=context.getCssClass(stateKey)==null?"":context.getCssClass(stateKey);
		String cssClass=QuestionnaireView.cssClassFor(question);
		final boolean nameShown=context.isNameShown(stateKey);
		final boolean withTitle=context.isWithTitle(stateKey);
		boolean questionMedia=false;
		String filename="";
		if (files!=null)
		{
			List<MediaEntry> results=files.findEntries(1, qname);
			// The texts of entries matching the question name are joined with <br>, so two entries
			// a and b give a<br>b; that string replaces @msg in the header and footer messages.
			questionMedia=results.size()>0;
			for (Iterator<MediaEntry> iterator=results.iterator();iterator.hasNext();)
			{
				MediaEntry result=iterator.next();
				filename+=(result.text);
				if (iterator.hasNext())
				{
					filename+="<br>";
				}
			}
		}
		if (withTitle)
		{
			lines.addLine("<div id=\"qdiv_"+qname+"\" class=\""+extraClass+" "+cssClass+" "+qname+"\">");
		}
		if (nameShown)
			lines.addLine("  <div class=\""+QuestionnaireView.cssClassesToString(new HTMLTools.CSSClass[]
			{HTMLTools.CSSClass.QNAME})+"\">"+question.getName()+"</div>");
		if (questionMedia)
		{
			String pattern=context.getHeaderMessage();
			if (pattern.indexOf("@msg")>=0)
				pattern=pattern.replace("@msg", filename);
			lines.addLine(pattern);
		}
		String pre;
		if (showNote&&(pre=question.getHtmlPre())!=null)
		{
			lines.addLine(pre);
		}
		// titleHtml is rebuilt on every render; with showTitle off it stays empty and writeTitle
		// prints nothing.
		titleHtml="";
		if (showTitle)
		{
			Expression title=question.getTitleText();
			if (title!=null)
			{
				titleHtml=title.toString();
			}
			// The prefix and suffix come from the interview's screen definition rather than this view's
			// context. They are added even when the question has no title text, so writeTitle
			// still outputs them.
			final HtmlSurveyState htmlContext=(HtmlSurveyState) interview.getScreenDefinition();
			titleHtml=htmlContext.getTitlePrefix(stateKey)+titleHtml+htmlContext.getTitleSuffix(stateKey);
		}
		// With a skin rule the body is skipped, but the surrounding div, the media footer and the
		// notes are still written.
		if (extraRule==null) writeBody(lines, questionMedia, mode, interview);
		if (questionMedia)
		{
			String pattern=context.getFooterMessage();
			if (pattern.indexOf("@msg")>=0)
				pattern=pattern.replace("@msg", filename);
			lines.addLine(pattern);
		}
		String post;
		if (showFooter&&(post=question.getHtmlPost())!=null)
		{
			lines.addLine(post);
		}
		if (withTitle)
		{
			lines.addLine("</div>");
		}
		String css;
		// CSS and script text are appended after the closing div, outside the question wrapper.
		if ((css=question.getCssText())!=null)
		{
			lines.addLine(css);
		}
		String script;
		if ((script=question.getJavascriptText())!=null)
		{
			lines.addLine(script);
		}
	}

	@Override
	public final void markRendered()
	{
		rendered=true;
	}

	@Override
	public final void renderDeferred(SurveyInterview interview, LineBuffer out)
	{
		if (rendered==true&&extraRule==null) writeScripts(interview, out);
	}

	protected void updateValues(EntityMap map, SurveyInterview interview)
	{
	}

	@Override
	public final void updateIfChanged(EntityMap map, SurveyInterview interview, boolean force)
	{
		// force lets a caller update a question that was not rendered on this page.
		if (rendered||force)
		{
			updateValues(map, interview);
		}
	}

	protected void writeHead(LineBuffer out)
	{
	}

	protected void writeBody(LineBuffer out, boolean hasMedia, boolean mode, SurveyInterview interview)
	{
	}

	protected void writeScripts(SurveyInterview interview, LineBuffer out)
	{
	}

	@Override
	public final void reload()
	{
		question.reset();
	}

	public final void updateFromSource(EntityMap map, ElementGroup group)
	{
		Question gq=(Question) question;
		LinkedList<ValueLabel> labels=group.getLabels();
		for (Iterator<ValueLabel> iterator=labels.iterator();iterator.hasNext();)
		{
			final ValueLabel vl=iterator.next();
			final int num=vl.getNumber();
			// Only open labels are touched; a missing form field stores an empty string, so an
			// open answer left out of the submit is cleared.
			if (vl.isOpen())
			{
				String value=map.firstValue(gq.openKey(num));
				if (value==null) value="";
				gq.setLabelValue(num, value);
			}
		}
	}

	public final String renderInput(ValueLabel answeroption, int size, boolean fmt, String extra)
	{
		String prefix="", suffix="";
		if (fmt)
		{
			prefix="<span class=\"vltext\">";
			suffix="</span>";
		}
		String label=prefix+answeroption.getLabelText()+suffix;
		if (answeroption.isOpen())
		{
			String input="";
			{
				// The text box is named by the question's open key for this label and prefilled
				// with the escaped current value, or left empty when no variable exists yet; extra
				// is placed inside the input tag.
				String name=question.openKey(answeroption.getNumber());
				Variable openvar=question.getContext().getVariable(name);
				if (openvar!=null) input=openvar.getStringValue();
				label+="<input type=\"text\" name=\""+name+"\" size=\""+size+"\" value=\""+escapeAttribute(input)+"\" "+extra+">";
			}
		}
		return label;
	}

	public final void writeAssignments(LineBuffer lines, LinkedList<ValueLabel> labels)
	{
		for (ValueLabel label:labels)
		{
			if (label.isOpen())
			{
				String name=question.openKey(label.getNumber());
				Variable variable=question.getContext().getVariable(name);
				if (variable!=null)
				{
					String value=variable.getStringValue();
					// Assigns through the form named test; the value is escaped for a
					// double-quoted script string.
					lines.addLine("document.test."+name+".value=\""+escapeScriptString(value)+"\";");
				}
			}
		}
	}

	public static String wrapTry(String source)
	{
		// An error in the wrapped statement, such as a missing element, is swallowed, so later
		// statements in the same script block still run.
		return "try { "+source+" } catch(e) { }";
	}

	private static String escapeAttribute(String s)
	{
		if (s==null) return null;
		StringBuilder sb=new StringBuilder(s.length());
		// Each character is replaced on its own, so an existing &amp; becomes &amp;amp;; for
		// example, a"b yields a&quot;b.
		for (int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeScriptString(String s)
	{
		if (s==null) return null;
		StringBuilder sb=new StringBuilder(s.length());
		for (int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': case '>': case '&': case '\u2028': case '\u2029':
					sb.append(String.format("\\u%04X", (int) c));
					break;
				default:
					if (c<0x20) sb.append(String.format("\\u%04X", (int) c));
					else sb.append(c);
			}
		}
		return sb.toString();
	}
}
