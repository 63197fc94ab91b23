/*
 * Holds the base state for graphical question helpers: configuration fields set by a subclass,
 * plus JavaScript identifier names derived from id. initNames has to run after id is assigned and
 * before any label is added, because it creates the labels list and builds each name as a prefix
 * plus id; for id "q7", checkedName becomes "checked_q7". The setters normalize their input, such
 * as the mouse event, script and granularity.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;

public abstract class HTMLGJSHelper {

    protected String id;
    protected String name;
    protected String alias;
    protected LinkedList<GraphicalLabel> labels;
    protected int labelCount;
    protected String mouseEvent; //"mouseup" or "mousedown";
    protected boolean multiSelect;
    protected String script;
    protected int columns;
    protected String granularity;
    protected String groupName;

    //Javascript names (use id in name)
    protected String idName;
    protected String lvaluesName;
    protected String slvaluesName;
    protected String allValuesName;
    protected String allButtonIdsName;
    protected String checkedButtonName;
    protected String uncheckedButtonName;
    protected String inactiveButtonName;
    protected String previewButtonName;
    protected String imgIdsName;
    protected String sglImgIdsName;
    protected String checkedName;
    protected String numCheckedName;
    protected String modeName;
    protected String qdivName;
    protected String minAnswersName;
    protected String initName;
    protected String startupName;
    protected HashMap<Integer, String> labelsByIndex;
    protected HashMap<Integer, String> labelNames;
    protected HashMap<Integer, String> labelTitles;

    /**
     * Also resets labels, mouseEvent and granularity, so calling it again discards any labels
     * added earlier.
     */
    protected final void initNames() {
        this.labels = new LinkedList<>();
        this.mouseEvent = "";
        this.granularity = "";
        this.idName = this.id + "ID";
        this.lvaluesName = "lvalues_" + this.id;
        this.slvaluesName = "slvalues_" + this.id;
        this.allValuesName = "allValues_" + this.id;
        this.allButtonIdsName = "allButtonIDs_" + this.id;
        this.checkedButtonName = "Button_Checked_" + this.id;
        this.uncheckedButtonName = "Button_Unchecked_" + this.id;
        this.inactiveButtonName = "Button_Inactive_" + this.id;
        this.previewButtonName = "Button_Preview_" + this.id;
        this.imgIdsName = "ImgIds_" + this.id;
        this.sglImgIdsName = "SglImgIds_" + this.id;
        this.checkedName = "checked_" + this.id;
        this.numCheckedName = "numChecked_" + this.id;
        this.modeName = "mode_" + this.id;
        String colorsName = "colors_" + this.id;
        this.qdivName = "qdiv_" + this.id;
        this.minAnswersName = "handleMinNumAnswers_" + this.id;
        this.initName = "init_" + this.id;
        this.startupName = "startup_" + this.id;
    }

    protected final void addLabel(String labelName, int row, boolean clickable) {
        addTypedLabel(labelName, row, clickable, LabelType.NORMAL);
    }

    /**
     * Each label keeps a reference to this helper along with its row, name, type and clickable
     * flag.
     */
    protected final void addTypedLabel(String labelName, int row, boolean clickable, LabelType labType) {
        GraphicalLabel newLabel = new GraphicalLabel(this, row, labelName, labType, clickable);
        this.labels.add(newLabel);
    }

    /*
    if mEvent is null:
      mouseEvent=mousedown
    else if mEvent contains String mouseup:
      mouseEvent=mouseup
    else
      mouseEvent=mousedown 
     */
    protected final void setMouseEvent(String mEvent) {
        // This default covers null and any text without "mouseup"; the match ignores case, so
        // "onMouseUp" gives "mouseup".
        this.mouseEvent = "mousedown";
        if (mEvent != null && mEvent.toLowerCase().contains("mouseup")) {
            this.mouseEvent = "mouseup";
        }
    }

    protected final void setMultiSelect(boolean value) {
        this.multiSelect = value;
    }

    protected final void setScript(String script) {
        // Null becomes empty; a script longer than one character gets a trailing semicolon, so
        // "go()" becomes "go();", while a single character is left as it is.
        this.script = script != null ? script : "";
        if (this.script.length() > 1 && !this.script.endsWith(";")) {
            this.script = this.script.concat(";");
        }
    }

    protected final void setColumns(int cols) {
        this.columns = cols;
    }

    protected final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    protected final void setGranularity(String g) {
        g = g == null ? "" : g;
        // Only the exact, case-sensitive "row" is kept; null, "Row" or anything else becomes
        // "cell".
        this.granularity = g.equals("row") ? g : "cell";
    }
}
