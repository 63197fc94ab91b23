/*
 * Renders a numeric question to HTML by one of two paths, chosen by the inherited withTitle flag.
 * When withTitle is set, writeBody collects the question's properties and its arranged label
 * elements into a NumQContent. It serializes that object with Gson and emits a script that calls
 * gNumQ.create, followed by QDot.dbSel set-up when the question has a DB list. When withTitle is
 * not set, writeScripts instead emits the inherited assignment lines and sets each numeric field's
 * value directly. writeHead writes nothing.
 */
package quabedex.html.qview.graphical;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.Variable;
import quabedex.base.BuildFlags;
import quabedex.base.SurveyInterview;
import quabedex.base.NumQuestion;
import quabedex.base.FormattedValue;
import quabedex.base.NumericFormat;
import quabedex.base.LineBuffer;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyElement;
import quabedex.base.Value;
import quabedex.base.ValueLabel;
import quabedex.base.json.model.NumQContent;
import quabedex.base.json.model.NumQLabel;
import quabedex.html.qview.EntryGrouper;
import quabedex.html.qview.ListEntry;
import quabedex.html.qview.LabelEntry;
import quabedex.html.qview.ChoiceEntry;
import quabedex.html.qview.NumericQuestionView;
import quabedex.html.qview.HtmlSurveyState;

/**
 * Numeric question view: rendering to HTML
 * <p>The question content is passed as JSON to the gNumQ script.</p>
 *
 */
final public class NumericQuestionRenderer extends NumericQuestionView {

    /** 
    Creates a question with a definition and properties.
    @param quest definition of question
    @param definition	properties to be used
    @param interview the current interview
     */
    public NumericQuestionRenderer(NumQuestion quest,ScreenDefinition definition, SurveyInterview interview) {
        // The definition is cast to HtmlSurveyState, so passing any other ScreenDefinition type
        // fails here with a ClassCastException.
        super(quest,(HtmlSurveyState) definition);
    }

    /**
     * JavaScript: nothing to write
     */
    @Override
    public void writeHead(LineBuffer w) {
    }

    /**
     * <p>writes the double check script</p>
     * @param w the output stream
     */
    @Override
    public void writeScripts(SurveyInterview interview, LineBuffer w) {
        // This script is written only when writeBody writes nothing, so for a given question only
        // one of the two methods produces script output.
        if (!withTitle) {
            w.addLine("<script type='text/javascript'>");
            NumQuestion quest=(NumQuestion) question;
            LinkedList<ValueLabel> labelList=quest.getLabels().getLabels();
            // write all assignments
            super.writeAssignments(w,labelList);
            // for all numerical fields: set the texts to the value.
            for (Iterator<ValueLabel> it=labelList.iterator();it.hasNext();){
                ValueLabel lab=it.next();
                NumericFormat format=lab.getFormat();
                int labelCode=lab.getNumber();
                Value field=quest.getAnswerValue(labelCode);
                // A null formatted value skips the field, so only answers that the label's format
                // can display get an assignment line.
                String numValue=format.format(field);
                if (numValue!=null) {
                    // The field name is the question name, an underscore, the label code and "n".
                    // For example, question "age" with label 2 gives "age_2n", which is the same
                    // name that writeBody gives the matching NumQLabel.
                    String fieldName=question.getName()+"_"+lab.getNumber()+"n";
                    w.addLine(wrapTry("document.test."+fieldName+".value=\""+numValue+"\";"));
                }
            }
            w.addLine("</script>");
        }
    }

    @Override
    public void writeBody(LineBuffer w, boolean flagOne, boolean flagTwo, SurveyInterview interview) {
        NumQContent content=new NumQContent();
        NumQuestion quest=(NumQuestion) question;
        String qname=quest.getName();
        String imagepath="./media/"+interview.getSurveyName()+"/";
        if (withTitle) {
            HtmlSurveyState props=(HtmlSurveyState) quest.getFormat();
            // The answer count serves as the index for every property lookup that follows.
            int modifier=quest.getAnswerCount();
            String imgPressed=props.getProperty("unspecified_button_checked",modifier);
            String imgDown=props.getProperty("unspecified_button_unchecked",modifier);
            content.setQname(qname);
            if (quest.getTitleText()!=null) {
                content.setQtitle(quest.getTitleText().toString());
            }
            content.setNoAnswerLabel(quest.getNaText());
            content.setRowClasses(props.getColumnCount(modifier));
            // Image names from the properties are made relative to the survey's media folder. For
            // example, survey "s1" and "on.png" give "./media/s1/on.png".
            if (imgPressed!=null) 
                content.setCheckedImage(imagepath+imgPressed);
            if (imgDown!=null) 
                content.setUncheckedImage(imagepath+imgDown);

            // These are the label group's elements in display order, filtered unless the interview
            // ignores filters.
            LinkedList<SurveyElement> arrangedList= quest.getLabels().getElements(interview.isIgnoreFilter(),quest.getIndex());

            // now we have the correct group with labels and open-elements
            Iterator<ListEntry> gr_it= new EntryGrouper(arrangedList).getEntries().iterator();
            // EntryGrouper reduces the elements to text entries and choice entries. Text entries
            // become display-only NumQLabels; choice entries become input NumQLabels.
            while (gr_it.hasNext()) {
                ListEntry ofEntry=gr_it.next();

                if (ofEntry.isLabel()) {
                    LabelEntry loe=(LabelEntry) ofEntry;
                    content.addLabel(new NumQLabel(loe.getText(), false,true));
                }
                else
                {
                    ChoiceEntry oe=(ChoiceEntry) ofEntry;
                    // The label text is passed as a two-item list: the prefix first, then the
                    // postfix.
                    ArrayList<String> out=new ArrayList<String>();
                    out.add(oe.getPrefix());
                    out.add(oe.getPostfix());
                    NumericFormat fm=oe.getFormat();
                    NumQLabel label=new NumQLabel(out, true, false);
                    // A number input is used only in Android builds and only for formats without
                    // decimals. In every other case the input is text.
                    label.setInpType(BuildFlags.isAndroidBuild()&&!fm.hasDecimals()?"number":"text");
                    label.setName(qname+"_"+oe.getNumber()+"n");
                    label.setLabelcode(oe.getNumber());
                    if (oe.hasOpenField()) {
                        String textName=quest.openKey(oe.getNumber());
                        // When the open-text variable is absent, the open text is empty instead of
                        // null.
                        Variable txt=interview.getVariable(textName);
                        label.markOpen(true);
                        label.setOpenText(txt!=null?txt.getStringValue():"");
                    }						
                    String val;
                    // The stored input for this field, keyed by the question name, underscore and
                    // label code, is refreshed from the current answer using the label's format.
                    // An invalid result marks the label as an error.
                    FormattedValue num=(FormattedValue) getInputs().get(qname+"_"+oe.getNumber());
                    Value code=quest.getAnswerValue(oe.getNumber());
                    num.updateValue(code,fm);
                    if (!num.valid) 
                        label.markError(true);
                    // The field size allows five characters beyond the format's display length.
                    // For example, a length of 3 gives a size of 8.
                    label.setSize(fm.getDisplayLength()+5);
                    // An empty or null formatted value leaves the label without a value, so the
                    // field renders blank.
                    if ((val=num.format(fm))!=null && val.length()>0)
                        label.setValue(val);
                    // The format's default value and whether it is allowed are passed on, which
                    // lets the script offer an abstention choice.
                    label.setNaVal(fm.getDefaultValue());
                    label.setAbstention(fm.isDefaultAllowed());
                    content.addLabel(label);
                }

            }// while groups are left
            Gson gson=new Gson();

            String json=gson.toJson(content);
            w.addLine("<script type='text/javascript'>");
            w.addLine("  gNumQ.create("+json+");");
            // QDot.dbSel is configured one field at a time, and create, called with the question
            // name, comes last so that it runs with all settings in place.
            if (quest.getDbList()!=null) {
                // add initializer for DB select
                w.addLine("  QDot.dbSel.request.list = '"+quest.getDbList()+"';");
                w.addLine("  QDot.dbSel.request.minInput = "+quest.getDbMinInput()+";");
                w.addLine("  QDot.dbSel.request.param = '"+quest.getDbParam()+"';");
                w.addLine("  QDot.dbSel.request.survey = '"+interview.getSurveyName()+"';");
                w.addLine("  QDot.dbSel.allowDuplicates = "+quest.isDbAllowDuplicates()+";");
                w.addLine("  QDot.dbSel.matchFromLineStart = "+quest.isDbMatchFromLineStart()+";");
                w.addLine("  QDot.dbSel.txtInput = '"+ quest.getDbTxtInput()+"';");
                w.addLine("  QDot.dbSel.txtChoice = '"+ quest.getDbTxtChoice()+"';");
                w.addLine("  QDot.dbSel.txtNoResult = '"+ quest.getDbTxtNoResult()+"';");
                w.addLine("  QDot.dbSel.create('"+qname+"');");
            }
            w.addLine("</script>");
        }

    }

}
