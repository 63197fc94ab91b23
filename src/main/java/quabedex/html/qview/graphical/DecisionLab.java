/*
 * Renders and reads a decision-lab question whose labels are split into groups: the first group
 * lists features and each later group, matched by position, lists the characteristics of one
 * feature. The constructor cuts the @openFeatureText(...) marker out of the title and sorts the
 * groups into fields. writeBody pairs features with groups, builds one DLFeature per visible
 * feature and hands them as JSON to qDecisionLab.create. updateValues reads the chosen numbers
 * back from the request, and fillValues rejects an exclusive answer combined with others. Setup
 * problems are only logged as warnings, never thrown.
 */
package quabedex.html.qview.graphical;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import quabedex.base.ElementGroup;
import quabedex.base.EntityMap;
import quabedex.base.Expression;
import quabedex.base.LineBuffer;
import quabedex.base.MediaEntry;
import quabedex.base.QArray;
import quabedex.base.QuestionMulti;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyElement;
import quabedex.base.SurveyInterview;
import quabedex.base.Value;
import quabedex.base.ValueLabel;
import quabedex.base.CheckResult;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.qview.HtmlSurveyState;
import quabedex.html.qview.QuestionView;
import quabedex.html.qview.QuestionnaireView;

public final class DecisionLab extends QuestionView {

    /**
     * Same object as question, cast once so the multi-answer methods can be used throughout.
     */
    private QuestionMulti question2;
    private String questionName;
    private String openFeatureText;
    private String title;
    /**
     * First label group of the question; holds the features.
     */
    private ElementGroup featureGroup = null;
    /**
     * Every later label group, in order; the n-th group belongs to the n-th feature.
     */
    private List<ElementGroup> characteristicGroups = new LinkedList<>();
    /**
     * Filled by writeBody on each render; put() replaces the entry of a feature already present,
     * so repeated renders don't grow it.
     */
    private LinkedHashMap<ValueLabel, ElementGroup> featureCharacteristics = new LinkedHashMap<ValueLabel, ElementGroup>();

    public DecisionLab(QuestionMulti q, ScreenDefinition sd, SurveyInterview ei) {
        super(q, (HtmlSurveyState) sd);
        question2 = (QuestionMulti) question;
        questionName = question2.getName();

        Expression titleExp = question2.getTitleText();
        if (titleExp == null) {
            ei.getLogger().warning("You need to define a title including @openFeatureText(...) for decision lab [" + questionName + "]");
        } else {
            title = titleExp.toString();
            //now evaluate @openFeatureText(...)
            openFeatureText = titleExp.toString();
            int i0 = 17; //length of "@openFeatureText("
            if (!openFeatureText.toLowerCase().contains("@openfeaturetext")) {
                ei.getLogger().warning("You need to define an @openFeatureText(...) inside of the title for decision lab [" + questionName + "]");
            } else {
                // The index is found in the lowercased text but used on the original, which has
                // the same length. Example: title "Pick @openFeatureText(Other) now" gives i1 = 5
                // and i2 = 22, the marker "@openFeatureText(Other)" is cut out of title, leaving
                // "Pick  now", and substring(17, 22) yields "Other".
                int i1 = openFeatureText.toLowerCase().indexOf("@openfeaturetext");
                openFeatureText = openFeatureText.substring(i1);
                int i2 = openFeatureText.indexOf(')');
                if (i2 < 0) {
                    ei.getLogger().warning("You need to close @openFeatureText(...) with ')' inside of the title for decision lab [" + questionName + "]");
                    openFeatureText = null;
                } else {
                    openFeatureText = openFeatureText.substring(0, i2 + 1);
                    title = title.replace(openFeatureText, "").trim();
                    openFeatureText = openFeatureText.substring(i0, openFeatureText.length() - 1);
                }
            }
        }

        //scan the instruction for all label groups
        int groupCount = 0;
        List<SurveyElement> labels = question2.getLabels().getChildren(false);
        for (int i = 0; i < labels.size(); i++) {
            SurveyElement next = labels.get(i);
            ValueLabel vl;
            ElementGroup eg;

            switch (next.getType()) {
                case 1: // element group
                    groupCount++;
                    eg = (ElementGroup) next;

                    //check the content of the group
                    List<SurveyElement> subElements = eg.getChildren(false);
                    for (SurveyElement subElement : subElements) {
                        // Elements of another type are only logged and stay in the group.
                        if (subElement.getType() != 2) {
                            ei.getLogger().warning("Only valuelabels are allowed in groups of decision lab: [" + subElement.getLabelText() + "]");
                        }
                    }

                    // Groups are told apart only by their order, so the first group met becomes
                    // the feature group.
                    if (groupCount == 1) {
                        //it is the first group of labels so it is the feature group
                        this.featureGroup = eg;
                    } else {
                        //it is one of the additional groups which automatically become the characteristic groups
                        this.characteristicGroups.add(eg);
                    }
                    break;
                case 2: // value label
                    //seems like a label without a group in the question
                    vl = (ValueLabel) next;
                    ei.getLogger().warning("All labels of a decision lab have to be grouped: [" + vl.getNumber() + "] " + vl.getLabelText());
                    break;
                default:
                    break;
            }
        }

        if (groupCount >= 2 && this.featureGroup != null) {
            //check if the length of the feature group (i.e. number of elements) fits with the number of characteristic groups
            int featureCaseCount = this.featureGroup.countLabels();
            int charGroupCount = this.characteristicGroups.size();
            // A feature count that doesn't match the number of characteristic groups is only
            // logged; writeBody pairs them by index and skips features without a group.
            if (featureCaseCount != charGroupCount) {
                ei.getLogger().warning("Number of features in decision Lab [" + featureCaseCount + "] doesn't fit "
                        + "to according characteristic groups [" + charGroupCount + "]");
            }
        } else {
            ei.getLogger().warning("You need at least 2 labelgroups to run a decision lab.");
        }
    }

    @Override
    protected final void updateValues(EntityMap map, SurveyInterview ei) {
        question2.apply();
        ElementGroup g = question2.getLabels();
        String name = question2.getName();

        // Maps each label number to the integer posted as <name>_<number>m; a missing or
        // non-numeric value makes parseInt throw, so that label is left out. Example: label 3 with
        // q_3m = "2" stores 3 → 2.
        HashMap<Integer, Integer> ikvmap = new HashMap<>();
        for (ValueLabel label : g.getLabels()) {
            int num = label.getNumber();
            if (ikvmap.get(num) == null) { //dont check twice
                String evalString = name + "_" + (num) + "m";
                try {
                    int top = Integer.parseInt(map.firstValue(evalString));
                    ikvmap.put(num, top);
                } catch (NumberFormatException nfe) {
                    //ignore
                }
            }
        }

        // Keys are ordered by IntKeyComparator, which is given the posted values, and setValue is
        // then called in that order.
        IntKeyComparator comp = new IntKeyComparator(ikvmap);
        TreeMap<Integer, Integer> sortedMap = new TreeMap<Integer, Integer>(comp);
        sortedMap.putAll(ikvmap);
        
        //enter the values...
        for (Integer num : sortedMap.keySet()) {
            question2.setValue(new Value(num));
        }
        
        // Runs after the values above have been set.
        updateFromSource(map, g);
    }

    @Override
    public final void fillValues(CheckResult fs, int id) {
        super.fillValues(fs, id);
        if (!fs.enabled) {
            return;
        }
        //anything to do regarding exclusive entries?
        ElementGroup root = question2.getLabels();
        LinkedList<ValueLabel> labels = root.getLabels();
        boolean exclFound = false;
        int count = 0;
        for (ValueLabel l : labels) {
            // Labels are scanned in label order and the set ones counted; once an exclusive one
            // has been seen, any second set label fails the check. Example: labels 1 and 9 set, 9
            // exclusive: at label 9 the count is 2 and exclFound is true, so the result is the
            // same whichever of them comes first.
            boolean set = question2.checkValue(new Value(l.getNumber()));
            if (set) {
                if (l.isExclusive()) {
                    exclFound = true;
                }
                count++;
                if (exclFound && count > 1) {
                    String textFieldMap = question2.getTextFieldMap();
                    //exclusive + additional value => report as problem
                    fs.enabled = false;
                    fs.entries.add(new MediaEntry(textFieldMap, 1, question.getName()));
                    break;
                }
            }
        }
    }

    /**
     * Emits nothing; the script block is written inline by writeBody.
     */
    @Override
    public final void writeHead(LineBuffer buff) {
    }

    @Override
    protected final void writeBody(LineBuffer buff, boolean active, boolean problem, SurveyInterview ei) {
        // Used for the indexOf2 lookups that give each feature and characteristic its position.
        QArray thisQuestion = (QArray) ei.getVariable(questionName);
        
        HtmlSurveyState st = (HtmlSurveyState) question.getFormat();
        
        // The answer count serves as the index for the per-question format properties read below.
        int idx = question.getAnswerCount();
        
        //get column layout
        String str = st.getProperty("dl_layout", idx);
        if (str == null) {
            str = "";
        }
        str = str.trim();
        String cols = "";
        // Only whole-number tokens survive: "3 4 x 5" becomes "3,4,5"; a double space yields an
        // empty token, which parseInt rejects, so it is skipped.
        String[] parts = str.split(" ");
        for (int i=0; i < parts.length; i++){
            try{
              Integer.parseInt(parts[i]);
              if (!cols.isEmpty())
                  cols = cols.concat(",");
              cols = cols.concat(parts[i]);
            }
            catch(NumberFormatException nfe){
                //ignore
            }
        }
        
        

        List<ValueLabel> flabels = featureGroup.getLabels();
        // Pairs by position and stops at the shorter list, so features beyond the number of
        // characteristic groups get no entry.
        for (int i = 0; i < flabels.size() && i < characteristicGroups.size(); i++) {
            ValueLabel vl = flabels.get(i);
            featureCharacteristics.put(vl, characteristicGroups.get(i));
        }

        boolean showTitle = st.isShowTitle(idx);
        if (showTitle) {
            buff.addLine("  " + QuestionnaireView.wrapElement(HTMLTag.SPAN, title, CSSClass.QTITLE) + "<br>\n");
        }

        List<DLFeature> features = new LinkedList<DLFeature>();
        // Only the elements that getElements returns for the filter flag and the question index
        // are rendered.
        for (SurveyElement suel : featureGroup.getElements(ei.isIgnoreFilter(), question2.getIndex())) {
            ValueLabel label = (ValueLabel) suel;

            DLFeature dlFeature = new DLFeature(questionName, label.getNumber(), label.getLabelText(), openFeatureText, thisQuestion.indexOf2(new Value(label.getNumber())));
            //which feature has been selected?
            boolean selected = question2.checkValue(new Value(label.getNumber()));
            // Characteristics are attached only to a selected feature that has a paired group;
            // other features are sent without characteristics.
            if (selected && featureCharacteristics.containsKey(label)) {
                //search corresponding characteristics...
                //...and also render which one has been selected
                ElementGroup characteristicGroup = featureCharacteristics.get(label);
                for (SurveyElement o : characteristicGroup.getElements(ei.isIgnoreFilter(), question2.getIndex())) {
                    ValueLabel label1 = (ValueLabel) o;
                    DLCharacteristic charac = new DLCharacteristic(label1.getNumber(), label1.getLabelText(), thisQuestion.indexOf2(new Value(label1.getNumber())));
                    dlFeature.add(charac);
                    // Reuses selected for the characteristic; if several are set, the last one
                    // becomes the selected characteristic.
                    selected = question2.checkValue(new Value(label1.getNumber()));
                    if (selected) {
                        dlFeature.setSelected(true);
                        dlFeature.setSelectedCharacteristic(charac);
                    }
                }
                if (dlFeature.isComplete())
                    dlFeature.finish();
            }
            features.add(dlFeature);
        }
        
        // The whole feature list is serialized with Gson, so the fields of DLFeature define what
        // the client script receives.
        Gson g = new Gson();
        buff.addLine("<script type='text/javascript'>");
        if (!cols.isEmpty())
            buff.addLine("  qDecisionLab.layout = [" + cols + "];");
        buff.addLine("  qDecisionLab.create(" + g.toJson(features) + ");");
        buff.addLine("</script>");
    }

    /**
     * Nothing to add here, because writeBody already writes the script that creates the lab.
     */
    @Override
    public final void writeScripts(SurveyInterview ei, LineBuffer buff) {

    }
}
