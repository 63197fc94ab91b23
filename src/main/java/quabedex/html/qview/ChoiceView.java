/*
 * Renders a single-choice question as HTML in one of three layouts, chosen by a context setting: a
 * table with one radio button per row, a two-row table of labels and radio buttons, or a drop-down
 * select. writeHead emits three per-question JavaScript helpers, which the scripted layouts call
 * from mouse and click handlers. Every layout names its input after the question plus "s", and
 * updateValues reads that same field back from the submitted form. writeBody stores the layout in
 * a field so that the later writeScripts call knows which element to preselect.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.Variable;
import quabedex.base.ComputeParser;
import quabedex.base.SurveyInterview;
import quabedex.base.SurveyElement;
import quabedex.base.SingleQuestion;
import quabedex.base.LineBuffer;
import quabedex.base.ScreenDefinition;
import quabedex.base.EntityMap;
import quabedex.base.Value;
import quabedex.base.ValueLabel;
import quabedex.base.Expression;
import quabedex.base.TextElement2;
import de.jalvivan.q.capi.CapiActionHandler;

/** Renderer for a SingleQuestion */
final class ChoiceView extends QuestionView
{
	/**
	 * Layouts for display of SingleQuestion
	 */
	private int layout;
	/**
	 * The three JavaScript function names carry the question name, so the helpers of several
	 * questions on one page do not clash; writeHead defines them and the handlers built in
	 * writeBody call them.
	 */
	private String setColorFunction;
	private String checkFunction;
	private String checksFunction;

	public ChoiceView(SingleQuestion question, ScreenDefinition context)
	{
		super(question, (HtmlSurveyState) context);
		// The question's own settings index, captured when it was parsed.
		this.stateKey=question.getAnswerCount();
		HtmlSurveyState localContext=(HtmlSurveyState) this.context;
		setColorFunction="__setColor_"+question.getName();
		checkFunction="__check_"+question.getName();
		checksFunction="__checks_"+question.getName();
		extraRule=null;
		String nameSkin;
		// check skin
		if (!(nameSkin=localContext.getSkin(stateKey)).equals("default"))
		{
			// A non-default skin creates extraRule; while it is non-null, render skips writeBody,
			// and neither the pending head nor the deferred scripts are written.
			extraRule=CapiActionHandler.createInstance(nameSkin);
		}
	}

	@Override
	protected final void updateValues(EntityMap map, SurveyInterview interview)
	{
		SingleQuestion source=(SingleQuestion) question;
		// apply runs on every update, even when the submitted answer turns out to be empty.
		source.apply();
		String answers=map.firstValue(question.getName()+"s");
		// With no submitted value, the stored answer and the open-answer texts are left untouched.
		if (CapiActionHandler.isNullOrEmpty(answers)) return;
		// The answer is stored as a double; writeBody later compares its integer part with each
		// label number, so "3" selects label 3.
		source.setAnswer(new Value(ComputeParser.parseDouble(answers)));
		updateFromSource(map, source.getLabels());
	}

	@Override
	public final void writeHead(LineBuffer out)
	{
		// setColor paints both cells of a row, check ticks a radio button by id, and checks also
		// submits the first form, for use when auto-submit is on.
		out.addLine("function "+setColorFunction+"(zelle1, zelle2, farbe)");
		out.addLine("{");
		out.addLine("   document.getElementById(zelle1).style.backgroundColor=farbe;");
		out.addLine("   document.getElementById(zelle2).style.backgroundColor=farbe;");
		out.addLine("}");
		out.addLine("function "+checkFunction+"(zelle)");
		out.addLine("{");
		out.addLine("   document.getElementById(zelle).checked=true;");
		out.addLine("}");
		out.addLine("function "+checksFunction+"(zelle)");
		out.addLine("{");
		out.addLine("   document.getElementById(zelle).checked=true;");
		out.addLine("   submitForm(document.forms[0]);");
		out.addLine("}");
	}

	@Override
	protected final void writeBody(LineBuffer out, boolean hasMedia, boolean mode, SurveyInterview interview)
	{
		HtmlSurveyState context=(HtmlSurveyState) this.context;
		// The layout is read before the withTitle test, so the field is set even on the early
		// return, which is the only case in which writeScripts writes anything.
		layout=context.getLayout(stateKey);
		if (withTitle==false) return;
		final Variable var=interview.getVariable(question.getName());
		Value values=var.getValue();
		final String note=question.getNote(), notescript;
		// The note is appended after the generated onClick call, so its script runs on the same
		// click.
		if (note!=null) notescript="; "+note;
		else notescript="";
		final String qname=question.getName();
		final SingleQuestion scq=(SingleQuestion) question;
		final LinkedList<SurveyElement> elements=scq.getLabels().getElements(interview.isIgnoreFilter(), scq.getIndex());
		LineBuffer colors;
		if ((colors=context.getColorBuffer(stateKey))!=null) colors.rewind();
		// Numbers are shown when the setting asks for them or when keyboard entry is on.
		final boolean usenumbers=context.isNumbered(stateKey)||interview.isKeyboardEnabled();
		int size=context.getInputSize(stateKey);
		final boolean submit=context.isAutoSubmit(stateKey);
		final String textColor=context.getHighlightColor(stateKey);
		final boolean fmt=context.useTextStyles(stateKey);
		Iterator<SurveyElement> iterator=elements.iterator();
		// layout 1: one radio button per table row
		if (layout==1)
		{
			LineBuffer buffer=new LineBuffer();
			super.writeTitle(out, (HtmlSurveyState) this.context);
			String testid="id_"+qname;
			String color="";
			while (iterator.hasNext())
			{
				String spec="";
				if (colors!=null)
				{
					// Colors cycle per row: with two colors and three elements, the rows get the
					// first, the second and then the first color again; text rows use them too.
					if (!colors.hasNext()) colors.rewind();
					color=colors.nextLine();
					spec=" bgcolor="+color;
				}
				SurveyElement element=iterator.next();
				// type 2: value label
				if (element.getType()==2)
				{
					ValueLabel vl=(ValueLabel) element;
					String addon="";
					if (usenumbers) addon+="("+vl.getNumber()+") ";
					String label=addon+vl.getLabelText();
					// For question Q and label 3, the ids are id_Q3 for the radio cell, id_Q3_2
					// for the label cell and b_id_Q3 for the button, with the quotes part of the
					// strings.
					String testid1="'"+testid+vl.getNumber()+"'", testid2="'"+testid+vl.getNumber()+"_2'";
					String testbutton="'b_"+testid+vl.getNumber()+"'";
					String radiobutton="<input type=\"radio\" name=\""+qname+"s\" value=\""+vl.getNumber()+"\" id="+testbutton;
					// Only the label whose number equals the integer part of the current value is
					// checked.
					if (vl.getNumber()==(int) values.value) radiobutton+=" checked";
					// Without scripting, the radio button submits the form itself; with scripting,
					// the cell's click handler does it through checksFunction.
					if (submit&&!scripted) radiobutton+=" onClick=\"submitForm(document.forms[0])\"";
					String cell1="";
					String cell2="", comments="";
					// here, togglefunction is the function set to highlight a
					// cell when we decide that an input was made. Default is
					// the CheckFunction, or with auto-submission the
					// ChecksFunction (input + submit). If non-scripted, the
					// radiobutton itself submits the form when auto-submission is on.
					String togglefunction=checkFunction;
					if (submit) togglefunction=checksFunction;
					if (scripted)
					{
						comments="onMouseOver=\""+setColorFunction+"("+testid1+", "+testid2+", '"+textColor
								+"')\" onMouseOut=\""+setColorFunction+"("+testid1+", "+testid2+", '"+color+"')\""
								+" onClick=\""+togglefunction+"("+testbutton+")"+notescript+"\"";
						cell1+="id="+testid2+" "+comments;
					}
					radiobutton+=" ></td>";
					// The label element targets the button id, so clicking the text also selects
					// the radio; renderInput adds a text box for open answers.
					cell2+=radiobutton+"<td "+spec+" "+(cell1)+"><label for=\""+testbutton+"\">"+addon+renderInput(vl, size, fmt, "")+"</label></td>";
					String commentbuffer="<td align=\"center\""+spec+" "+comments+" id="+"'"+testid+vl.getNumber()+"'"+">"+cell2;
					buffer.addLine(commentbuffer);
				}
				// type 3: text element
				else if (element.getType()==3)
				{
					String addon1="", addon2="";
					if (fmt)
					{
						addon1="<span class=\"tltext\">";
						addon2="</span>";
					}
					TextElement2 c2=(TextElement2) element;
					String label=addon1+c2.getLabelText()+addon2;
					buffer.addLine("<td"+spec+">&nbsp;</td><td"+spec+">"+label+"</td>");
				}
			}
			int tableSpacing=context.getRowsPerTable(stateKey);
			int cellspacing=context.getCellPadding(stateKey);
			int border=context.getBorderWidth(stateKey);
			int indent=context.getLabelWidth(stateKey);
			final int width=context.getTableWidth(stateKey);
			String tstyle=context.getRowClass(stateKey);
			String addon="";
			if (width>0) addon=" width=\""+width+"%\"";
			// The cellpadding value comes from getCellPadding and cellspacing from getBorderWidth;
			// the table border itself is always 0.
			out.addLine("<table"+addon+" border=\"0\" cellpadding=\""+cellspacing+"\" cellspacing=\""+border+"\">");
			if (indent>0)
			{
				out.addLine("<colgroup><col width=\""+indent+"\"><col></colgroup>");
			}
			QuestionnaireView.writeRows(out, tableSpacing, buffer, tstyle, elements, 2);
			out.addLine("</table>");
		}
		// layout 2: labels and radio buttons in table columns
		else if (layout==2)
		{
			final boolean reverse=context.isReversed(stateKey);
			final String testid="id_"+question.getName();
			out.addLine("<table border=0 cellpadding=0 cellspacing=0>");
			out.addLine("<colgroup>");
			String qnamex=question.getName()+"s";
			colors=context.getColorBuffer(stateKey);
			// Layout 2 uses only the first color; without a color list the cells stay transparent.
			String color="transparent";
			if (colors!=null)
			{
				colors.rewind();
				color=colors.nextLine();
			}
			String html="";
			Expression title=question.getTitleText();
			if (title!=null) html=title.toString();
			int width=context.getColumnWidth(stateKey);
			String buffer1="<col width="+width+">";
			// The label row begins with an empty cell and the radio row with the title cell, so
			// both rows have one cell per value label plus one.
			String buffer2="<tr><td bgcolor="+color+"></td>";
			String buffer3="<tr><td bgcolor="+color+">"+html+"</td>";
			int spacing=context.getColumnSpacing(stateKey);
			for (SurveyElement element:elements)
			{
				if (element.getType()==2)
				{
					ValueLabel vl=(ValueLabel) element;
					String checked="";
					if (vl.getNumber()==(int) values.value) checked=" checked";
					String testid1=testid+"_"+vl.getNumber(), testid2=testid+"_"+vl.getNumber()+"_2",
							testbutton=testid1+"_b";
					String changeColors="";
					// Unlike layout 1, the click handler here only checks the button and never
					// auto-submits.
					if (scripted) changeColors="onMouseOver=\""+setColorFunction+"('"+testid1+"', '"+testid2+"', '"+textColor
							+"')\" onMouseOut=\""+setColorFunction+"('"+testid1+"', '"+testid2+"', '"+color+"')\""
							+" onClick=\""+checkFunction+"('"+testbutton+"')"+notescript+"\"";
					buffer1+="<col width="+spacing+">";
					buffer2+="\n<td bgcolor="+color+" align=center id='"+testid2+"' "+changeColors+">"+vl.getLabelText()+"</td>";
					buffer3+="\n<td bgcolor="+color+" align=center id=\""+testid1+"\" "+changeColors+">"
							+"<input type=radio name="+qnamex+" id=\""+testbutton+"\" value="+vl.getNumber()+checked+"></td>";
				}
			}
			buffer1+="</colgroup>";
			buffer2+="</tr>";
			buffer3+="\n</tr>";
			// Unless reversed, the rows are swapped so that the radio row with the title comes
			// first and the label row sits below it.
			if (!reverse)
			{
				String swap=buffer2;
				buffer2=buffer3;
				buffer3=swap;
			}
			out.addLine(buffer1);
			out.addLine(buffer2);
			out.addLine(buffer3);
			out.addLine("</table>");
		}
		// layout 3: dropdown selection
		if (layout==3)
		{
			String style=context.getSelectStyle(stateKey);
			if (style.length()>0) style=" style='"+style+"'";
			// titleHtml was filled by render just before it called writeBody.
			out.addLine(titleHtml);
			out.addLine("<SELECT NAME='"+qname+"s'"+style+">");
			while (iterator.hasNext())
			{
				SurveyElement element=iterator.next();
				if (element.getType()==2)
				{
					ValueLabel vl=(ValueLabel) element;
					String addon="";
					if (usenumbers) addon+="("+vl.getNumber()+") ";
					String label=addon+vl.getLabelText();
					String sel="";
					// The option matching the integer part of the current value is preselected.
					if (vl.getNumber()==(int) values.value) sel=" selected";
					out.addLine("<OPTION VALUE=\""+vl.getNumber()+"\""+sel+">"+label);
				}
			}
			out.addLine("</SELECT>");
		}
	}

	@Override
	public final void writeScripts(SurveyInterview interview, LineBuffer out)
	{
		// Scripts are written only for views without the title wrapper, the same case in which
		// writeBody returned early.
		if (withTitle) return;
		out.addLine("<script type='text/javascript'>");
		Variable var;
		if ((var=interview.getVariable(question.getName()))!=null)
		{
			SingleQuestion scq=(SingleQuestion) question;
			LinkedList<ValueLabel> labels=scq.getLabels().getLabels();
			super.writeAssignments(out, labels);
			int nr=(int) var.getValue().value;
			if (layout==1)
			{
				String testid="id_"+question.getName();
				// Rebuilds the button id used by layout 1, for example b_id_Q3 for answer 3;
				// wrapTry keeps a missing element from stopping the script.
				String testbutton="'b_"+testid+nr+"'";
				out.addLine(wrapTry("document.getElementById("+testbutton+").checked=true;"));
			}
			else if (layout==3)
			{
				String name=question.getName()+"s";
				// Sets the select through the form named test, using the select name written by
				// layout 3.
				out.addLine(wrapTry("document.test."+name+".value="+nr+";"));
			}
		}
		out.addLine("</script>");
	}
}
