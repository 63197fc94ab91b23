/*
 * Writes a jQuery script that gives each label or item text cell in the question's div, and its
 * sibling cells, a row class whose number cycles over the column count. Spacing, text and header
 * cells among the siblings are left out.
 */
package quabedex.html.qview.graphical;

import java.util.LinkedList;

import quabedex.base.LineBuffer;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.QuestionnaireView;

final class RowHighlightScript extends HTMLGJSHelper {
	
	private boolean isLabel;
		
	/**
	 * isLabel chooses label text cells over item text cells as the anchors. initNames runs last,
	 * after id and alias are set.
	 */
	RowHighlightScript(String name,String root,boolean isLabel) {
		this.id=name;
		this.alias=root;
		labels=new LinkedList<GraphicalLabel>();
		multiSelect=false;
		script="";
		this.isLabel=isLabel;
		initNames();
	}

	
	public final void writeScript(LineBuffer buffer) {
		String labelClass=QuestionnaireView.cssClassesToString(CSSClass.QITEMTEXTCELL);	
		if (isLabel) labelClass=QuestionnaireView.cssClassesToString(CSSClass.QLABELTEXTCELL);
		buffer.addLine("  <script type=\"text/javascript\">");
		// With columns 3, anchor cells 0, 1, 2 and 3 get the class suffixes 1, 2, 3 and 1; with
		// columns 0 or less only the empty script tags are written.
		if (columns>0) {
			buffer.addLine("    $('#"+qdivName+" ."+labelClass+"').each(function(index){");
			buffer.addLine("      $(this).addClass(\""+QuestionnaireView.cssClassesToString(CSSClass.QROWCLASS)+"\"+(index%"+columns+"+1));");
			buffer.addLine("      $(this).siblings().not('."+QuestionnaireView.cssClassesToString(CSSClass.QGRIDSPACING)+", ."+QuestionnaireView.cssClassesToString(CSSClass.QTEXTLABELCELL)+", ."+QuestionnaireView.cssClassesToString(CSSClass.QTEXTITEMCELL)+", ."+QuestionnaireView.cssClassesToString(CSSClass.QGRIDHEADER)+"')"+".addClass(\""+QuestionnaireView.cssClassesToString(CSSClass.QROWCLASS)+"\"+(index%"+columns+"+1));");
			buffer.addLine("    });");
		}
		buffer.addLine("  </script>");
	 }

}
