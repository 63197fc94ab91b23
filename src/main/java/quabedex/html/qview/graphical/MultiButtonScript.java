/*
 * Generates the browser JavaScript and hidden form inputs for one graphical multiple-choice
 * question whose answers are image buttons. Each button can show a checked, unchecked or inactive
 * image, and its hidden input records whether it is checked. The constructor takes the image maps
 * and answer limits and derives per-question JavaScript names. writeInitScript emits the image
 * preloads, the id arrays, the toggle functions, the minimum and maximum checks and the startup
 * function. writeBindingScript or writeRowScript then emits the event wiring, which must run after
 * those declarations because it reads their arrays and calls their functions.
 */
package quabedex.html.qview.graphical;

import static quabedex.html.qview.HTMLTools.CSSClass.*;

import java.util.HashMap;
import java.util.LinkedList;

import quabedex.base.LineBuffer;
import quabedex.html.qview.QuestionnaireView;

/**
 * Generates the JavaScript for graphical multiple-choice buttons.
 */
final class MultiButtonScript extends HTMLGJSHelper {
    /**
     * Upper bound on normal answers; Integer.MAX_VALUE means no limit, and then no max-handling
     * JavaScript is emitted or called.
     */
    private int maxAnswers;
    /**
     * Only the exact value "deselect" selects deselect mode; any other non-null value gives
     * 'deactivate'. A null value throws in writeInitScript.
     */
    private String mode;
    // Function names
    private String activateAllFunction;
    /**
     * Each generated JavaScript name below ends in "_" plus the question id, so several questions
     * on one page get distinct globals.
     */
    private String checkFunction;
    /**
     * Global running counter that only ever increases; each newly checked button stores its
     * current value in its hidden input, which records the order of checking.
     */
    private String checkedCounterVar;
    private String checkSingleFunction;
    private String checkValueFunction;
    private String deactivateAllFunction;
    private String handleDeactivateModeFunction;
    private String handleMaxNumAnswersFunction;
    private String orderedImgIdArray;
    private String orderedLValuesArray;
    /**
     * Global flag that is 1 while a single-type (exclusive) button is checked and 0 otherwise.
     */
    private String singleIsCheckedVar;
    // Images for inactive buttons
    private HashMap <Integer, String> inactiveImages;
    // Entries in the order they were added
    private LinkedList<GraphicalLabel> entries;

    /**
     * Stores the inputs and builds the per-question JavaScript names; minAnswers is kept in
     * labelCount, and 0 there means no minimum.
     */
    MultiButtonScript (String id, String name, String alias,
                       HashMap<Integer, String> labelsByIndex, HashMap<Integer, String> labelNames,
                       HashMap<Integer, String> inactiveImages, HashMap<Integer, String> labelTitles,
                       String mode, int minAnswers, int maxAnswers){
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.labelsByIndex = labelsByIndex;
        this.labelNames = labelNames;
        this.inactiveImages = inactiveImages;
        this.labelTitles = labelTitles;
        this.mode = mode;
        // labelCount holds the minimum number of answers, and writeInitScript reads it as such.
        labelCount = minAnswers;
        this.maxAnswers = maxAnswers;

        // This field is extra JavaScript that the binding scripts append to every click handler,
        // and only when it is non-empty; it starts empty here.
        script = "";
        // Items added through addItem go here in insertion order; writeInitScript replays them in
        // this order at startup.
        this.entries = new LinkedList<GraphicalLabel>();
        // Names of members and functions
        super.initNames();
        // For example, id "q7" gives "activateAll_q7".
        activateAllFunction = "activateAll_"+this.id;
        checkFunction = "check_"+this.id;
        checkedCounterVar = "checkedCounter_"+this.id;
        checkSingleFunction = "checkSingle_"+this.id;
        checkValueFunction = "checkValue_"+this.id;
        deactivateAllFunction = "deactivateAll_"+this.id;
        handleDeactivateModeFunction = "handleDeactivateMode_"+this.id;
        handleMaxNumAnswersFunction = "handleMaxNumAnswers_"+this.id;
        orderedImgIdArray = "orderedImgIdArr_"+this.id;
        orderedLValuesArray = "orderedLValues_"+this.id;
        singleIsCheckedVar = "singleIsChecked_"+this.id;
    }

    /**
     * Builds the hidden input that holds a button's state. The id "hl_"+lval must equal "hl_" plus
     * the button image id, because the generated script looks inputs up as "hl_"+imgId.
     */
    public final String buildHiddenInput (int index, boolean isChecked,
                                    String lval, boolean singleItem) {
        // Name for input tag
        String hiddenInputName;
        // Single items and normal items use different name layouts; with id "q1", name "x" and
        // index 3 these are "q1x3" and "q1_3x".
        if (singleItem) {
            hiddenInputName = id+name+index;
        } else {
            hiddenInputName = id+"_"+index+name;
        }
        // Id for input field
        String inputFieldId = "hl_"+lval;
        // Selected value
        String selectedVal = (isChecked)?String.valueOf(index):"";
        return ("<input type=\"hidden\" name=\"" + hiddenInputName + "\" id=\"" + inputFieldId + "\" value=\"" +
                selectedVal + "\">");
    }

    /**
     * Adds a normal label to the ordered entries list; labelMustBeDefined is not used here.
     */
    public final void addItem (String value, int length, boolean labelMustBeDefined) {
        entries.add(new GraphicalLabel(this, length, value, LabelType.NORMAL, true));
    }

    /**
     * Single labels go through addTypedLabel with type SINGLE rather than into the entries list.
     */
    public final void addSingleItem (String value, int length, boolean labelMustBeDefined) {
        addTypedLabel(value, length, labelMustBeDefined, LabelType.SINGLE);
    }

    /**
     * Emits the question's global variables and functions into the shared buffer. Every function
     * refers to the id-suffixed names, and the startup function ties them together by setting the
     * minimum flag and restoring the checked state.
     */
    public final void writeInitScript (LineBuffer script) {
        String allButtonIdsArray = "";
        String allButtonValuesArray = "";
        String buttonImgIdArray = "";
        String buttonImgValuesArray = "";
        String checkedArray = "";
        // Ids and values of the entries in insertion order
        String orderedIdList = "";
        String orderedLvaluesList = "";
        String singleImgIdArray = "";
        String singleLvaluesArray = "";

        // Takes the next slot of the page-wide counter n as this question's index into
        // minValuesReached.
        script.addLine("    var " + this.idName + " = n++;");
        // With no minimum the question counts as answered from the start; otherwise the minimum
        // function updates the flag on each click.
        if (this.labelCount == 0) {
            script.addLine("    minValuesReached[" + this.idName + "] = true;");
        } else {
            script.addLine("    minValuesReached[" + this.idName + "] = false;");
        }
        script.addLine("");
        // First add images
        script.addLine("    var " + this.checkedButtonName + " = new Array();");
        script.addLine("    var " + this.uncheckedButtonName + " = new Array();");
        script.addLine("    var " + this.inactiveButtonName + " = new Array();");
        // Add pressed buttons
        for (Integer curKey : this.labelsByIndex.keySet()) {
            String imgStr;
            // A null entry falls back to a bundled default image; otherwise the alias is prefixed
            // to the stored file name.
            if (labelsByIndex.get(curKey) == null) {
                imgStr = "./media/def_multi_button_checked.gif";
            } else {
                imgStr = this.alias + this.labelsByIndex.get(curKey);
            }
            script.addLine("    " + this.checkedButtonName + "[" + curKey + "] = new Image(); " + this.checkedButtonName
                    + "[" + curKey + "].src = \"" + imgStr + "\";");
        }
        // Add released buttons
        for (Integer curKey : this.labelNames.keySet()) {
            String imgStr;
            if (labelNames.get(curKey) == null) {
                imgStr = "./media/def_multi_button_unchecked.gif";
            } else {
                imgStr = this.alias + this.labelNames.get(curKey);
            }
            script.addLine("    " + this.uncheckedButtonName + "[" + curKey + "] = new Image(); " +
                    this.uncheckedButtonName + "[" + curKey + "].src = \"" + imgStr + "\";");
        }
        // Add inactive buttons
        for (Integer curKey : this.inactiveImages.keySet()) {
            String imgStr;
            if (this.inactiveImages.get(curKey) == null) {
                imgStr = "./media/def_multi_button_inactive.gif";
            } else {
                imgStr = this.alias + this.inactiveImages.get(curKey);
            }
            script.addLine("    " + this.inactiveButtonName +   "[" + curKey + "] = new Image(); " +
                    this.inactiveButtonName + "[" + curKey + "].src = \"" + imgStr + "\";");
        }

        // Concat image ids to list
        buttonImgIdArray = "    var " + this.imgIdsName + " = new Array(";
        // Each array literal is opened here and then filled with trailing ", " separators, which
        // are cut off afterwards.
        buttonImgValuesArray = "    var " + this.lvaluesName + " = new Array(";
        orderedIdList = "    var " + this.orderedImgIdArray + " = new Array(";
        orderedLvaluesList = "    var " + this.orderedLValuesArray + " = new Array(";
        singleImgIdArray = "    var " + this.sglImgIdsName + " = new Array(";
        singleLvaluesArray = "    var " + this.slvaluesName + " = new Array(";
        allButtonValuesArray = "    var " + this.allValuesName + " = new Array(";
        allButtonIdsArray = "    var " + this.allButtonIdsName + " = new Array(";
        checkedArray = "    var " + this.checkedName + " = new Array(";
        // Append entries
        for (GraphicalLabel curLabel : labels) {
            // These three arrays cover every label, normal and single alike, in the same order;
            // the binding scripts read them in parallel to set each button's first image.
            allButtonValuesArray += "\"" + curLabel.value + "\", ";
            allButtonIdsArray += "\"" + curLabel.id + "\", ";
            checkedArray += curLabel.checked + ", ";
            // Normal and single labels are split so the script can treat single buttons as
            // exclusive answers; other types are left out of both lists.
            switch (curLabel.type) {
                case NORMAL: {
                    buttonImgIdArray += "\"" + curLabel.id +  "\", ";
                    buttonImgValuesArray += "\""+ curLabel.value+ "\", ";
                    break;
                }
                case SINGLE: {
                    singleImgIdArray += "\"" + curLabel.id + "\", ";
                    singleLvaluesArray += "\"" + curLabel.value + "\", ";
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Only entries added via addItem appear in the ordered arrays that the init function
        // walks.
        for (GraphicalLabel anEntries : entries) {
            orderedIdList = orderedIdList.concat("\"" + anEntries.id + "\", ");
            orderedLvaluesList = orderedLvaluesList.concat("\"" + anEntries.value + "\", ");
        }
        // This removes the final separator before closing the literal. With no items "new Array("
        // has no ", " to match and becomes "new Array();", which is an empty array.
        buttonImgIdArray = buttonImgIdArray.replaceAll(", $", "");
        buttonImgIdArray = buttonImgIdArray.concat(");");

        buttonImgValuesArray = buttonImgValuesArray.replaceAll(", $", "");
        buttonImgValuesArray = buttonImgValuesArray.concat(");");

        orderedIdList = orderedIdList.replaceAll(", $", "");
        orderedIdList = orderedIdList.concat(");");

        orderedLvaluesList = orderedLvaluesList.replaceAll(", $", "");
        orderedLvaluesList = orderedLvaluesList.concat(");");

        singleImgIdArray = singleImgIdArray.replaceAll(", $", "");
        singleImgIdArray = singleImgIdArray.concat(");");

        singleLvaluesArray = singleLvaluesArray.replaceAll(", $", "");
        singleLvaluesArray = singleLvaluesArray.concat(");");

        allButtonValuesArray = allButtonValuesArray.replaceAll(", $", "");
        allButtonValuesArray = allButtonValuesArray.concat(");");

        allButtonIdsArray = allButtonIdsArray.replaceAll(", $", "");
        allButtonIdsArray = allButtonIdsArray.concat(");");

        checkedArray = checkedArray.replaceAll(", $", "");
        checkedArray = checkedArray.concat(");");

        // Emitted as globals before the functions that read them.
        script.addLine(buttonImgIdArray);
        script.addLine(buttonImgValuesArray);
        script.addLine(orderedIdList);
        script.addLine(orderedLvaluesList);
        script.addLine(singleImgIdArray);
        script.addLine(singleLvaluesArray);
        script.addLine(allButtonValuesArray);
        script.addLine(allButtonIdsArray);
        script.addLine(checkedArray);
        // All three counters start at zero; the init function rebuilds them from the images that
        // are checked at load time.
        script.addLine("    var " + this.singleIsCheckedVar + " = 0;");
        script.addLine("    var " + this.numCheckedName + " = 0;");
        script.addLine("    var " + this.checkedCounterVar + " = 0;");
        if (this.mode.equals("deselect")) {
            script.addLine("    var " + this.modeName + " = 'deselect';");
        } else {
            script.addLine("    var " + this.modeName + " = 'deactivate';");
        }

        script.addLine("");
        // The toggle compares the current image with the unchecked and checked images for val.
        // Unchecked becomes checked, increases both counters and stores the running counter in the
        // hidden input; checked becomes unchecked and clears it. Inactive images match neither
        // branch and are ignored.
        script.addLine("    function " + this.checkFunction + "(imgId, val){");
        script.addLine("      if(document.getElementById(imgId).src == " + this.uncheckedButtonName + "[val].src){");
        script.addLine("        document.getElementById(imgId).src = " + this.checkedButtonName + "[val].src;");
        script.addLine("        " + this.numCheckedName + "++;");
        script.addLine("        " + this.checkedCounterVar + "++;");
        // For example, checking A then B stores 1 and 2. Unchecking A clears its value while B
        // keeps 2, and checking C next stores 3.
        script.addLine("        document.getElementById(\"hl_\"+imgId).value = " + this.checkedCounterVar + ";");
        script.addLine("      }else if(document.getElementById(imgId).src == " + this.checkedButtonName + "[val].src){");
        script.addLine("        document.getElementById(imgId).src = " + this.uncheckedButtonName + "[val].src;");
        script.addLine("        document.getElementById(\"hl_\"+imgId).value = \"\";");
        script.addLine("        " + this.numCheckedName + "--;");
        script.addLine("      }else{ // not activated");
        script.addLine("        ;");
        script.addLine("      }");

        // The minimum and maximum handlers run after every toggle, but only when those functions
        // are emitted.
        if (this.labelCount != 0) {
            script.addLine("      " + this.minAnswersName + "();");
        }
        if (this.maxAnswers != Integer.MAX_VALUE) {
            script.addLine("      " + this.handleMaxNumAnswersFunction + "();");
        }
        script.addLine("    }");
            
        script.addLine("");
        // This is the click path for normal buttons.
        script.addLine("    function " + this.checkValueFunction + "(imgId, val){");
        // In deselect mode, clicking a normal button first unchecks every single button,
        // subtracting each one that was checked from the counted total, then toggles the clicked
        // button.
        script.addLine("      if(" + this.modeName + " == 'deselect'){");
        script.addLine("        " + this.singleIsCheckedVar + " = 0;");
        script.addLine("        for(var i=0; i<" + this.sglImgIdsName + ".length; i++){");
        script.addLine("          if(document.getElementById(" + this.sglImgIdsName + "[i]).src == " + this.checkedButtonName +
                "[" + this.slvaluesName + "[i]].src)");
        script.addLine("            " + this.numCheckedName + "--;");
        script.addLine("          document.getElementById(" + this.sglImgIdsName + "[i]).src = " + this.uncheckedButtonName +
                "[" + this.slvaluesName + "[i]].src;");
        script.addLine("          document.getElementById(\"hl_\"+" + this.sglImgIdsName + "[i]).value = \"\";");
        script.addLine("        }");
        script.addLine("        " + this.checkFunction + "(imgId, val);");
        script.addLine("      }else{");
        // In deactivate mode the toggle runs first, so handleDeactivateMode sees the updated count
        // when it decides whether single buttons stay clickable.
        script.addLine("        " + this.checkFunction + "(imgId, val);");
        script.addLine("        " + this.handleDeactivateModeFunction + "();");
        script.addLine("      }");
        script.addLine("    }");

        script.addLine("");
        // This is the click path for exclusive single buttons; clicks on an inactive single image
        // do nothing.
        script.addLine("    function " + this.checkSingleFunction + "(imgId, val){");
        script.addLine("      if(document.getElementById(imgId).src != " + this.inactiveButtonName + "[val].src){");
        // When the clicked single is already checked, activateAll resets everything and the two
        // toggles check and then uncheck it. The net result is that no button is checked,
        // numChecked is 0 and singleIsChecked is 0, so the click deselects it.
        script.addLine("        if(" + this.singleIsCheckedVar + " == 1){");
        script.addLine("          if(document.getElementById(imgId).src == " + this.checkedButtonName + "[val].src){");
        script.addLine("            " + this.activateAllFunction + "();");
        script.addLine("            " + this.checkFunction + "(imgId, val);");
        script.addLine("            " + this.checkFunction + "(imgId, val);");
        script.addLine("          }else{");
        // Switching from one checked single to another resets all buttons, checks the new one and
        // marks a single as checked again.
        script.addLine("            " + this.activateAllFunction + "();");
        script.addLine("            " + this.checkFunction + "(imgId, val);");
        script.addLine("            " + this.singleIsCheckedVar + " = 1;");
        script.addLine("          }");
        script.addLine("        }else{");
        // When no single was checked, normal buttons are cleared to unchecked in deselect mode or
        // greyed to inactive in deactivate mode.
        script.addLine("          if(" + this.modeName + " == 'deselect')");
        script.addLine("            " + this.activateAllFunction + "();");
        script.addLine("          else");
        script.addLine("            " + this.deactivateAllFunction + "();");
        // The clicked image is first set to unchecked so the toggle, which ignores inactive
        // images, will check it.
        script.addLine("          document.getElementById(imgId).src = " + this.uncheckedButtonName + "[val].src;");
        // The flag is set before the toggle so the minimum and maximum handlers that the toggle
        // calls already treat the question as answered by a single.
        script.addLine("          " + this.singleIsCheckedVar + " = 1;");
        script.addLine("          " + this.checkFunction + "(imgId, val);");
        script.addLine("        }");
        script.addLine("      }");
        script.addLine("    }");

        script.addLine("");
        // Sets every normal and single button to its inactive image, clears all hidden inputs and
        // resets both counters; checkedCounter itself is kept.
        script.addLine("    function " + this.deactivateAllFunction + "(){");
        script.addLine("      " + this.singleIsCheckedVar + " = 0;");
        script.addLine("      " + this.numCheckedName + " = 0;");
        script.addLine("      for(var i=0; i<" + this.imgIdsName + ".length; i++){");
        script.addLine("        document.getElementById(" + this.imgIdsName + "[i]).src = " + this.inactiveButtonName +
                "[" + this.lvaluesName + "[i]].src;");
        script.addLine("        document.getElementById(\"hl_\"+" + this.imgIdsName + "[i]).value = \"\";");
        script.addLine("      }");
        script.addLine("      for(var i=0; i<" + this.sglImgIdsName + ".length; i++){");
        script.addLine("        document.getElementById(" + this.sglImgIdsName + "[i]).src = " + this.inactiveButtonName +
                "[" + this.slvaluesName + "[i]].src;");
        script.addLine("        document.getElementById(\"hl_\"+" + this.sglImgIdsName + "[i]).value = \"\";");
        script.addLine("      }");
        script.addLine("    }");

        script.addLine("");
        // Same reset as deactivateAll, except that all buttons return to their unchecked image so
        // they stay clickable.
        script.addLine("    function " + this.activateAllFunction + "(){");
        script.addLine("      " + this.singleIsCheckedVar + " = 0;");
        script.addLine("      " + this.numCheckedName + " = 0;");
        script.addLine("      for(var i=0; i<" + this.imgIdsName + ".length; i++){");
        script.addLine("        document.getElementById(" + this.imgIdsName + "[i]).src = " + this.uncheckedButtonName +
                "[" + this.lvaluesName + "[i]].src;");
        script.addLine("        document.getElementById(\"hl_\"+" + this.imgIdsName + "[i]).value = \"\";");
        script.addLine("      }");
        script.addLine("      for(var i=0; i<" + this.sglImgIdsName + ".length; i++){");
        script.addLine("        document.getElementById(" + this.sglImgIdsName + "[i]).src = " + this.uncheckedButtonName +
                "[" + this.slvaluesName + "[i]].src;");
        script.addLine("        document.getElementById(\"hl_\"+" + this.sglImgIdsName + "[i]).value = \"\";");
        script.addLine("      }");
        script.addLine("    }");

        script.addLine("");
        // In deactivate mode single buttons are greyed out while any normal answer is checked and
        // become clickable again when none is.
        script.addLine("    function " + this.handleDeactivateModeFunction + "(){");
        script.addLine("      var count = 0;");
        // Any checked single buttons are counted first; only when none is checked are the singles
        // greyed out, so a checked single keeps its image.
        script.addLine("      if(" + this.numCheckedName + " > 0){");
        script.addLine("        for(var i=0; i<" + this.sglImgIdsName + ".length; i++){");
        script.addLine("          if(document.getElementById(" + this.sglImgIdsName + "[i]).src == " + this.checkedButtonName +
                "[" + this.slvaluesName + "[i]].src)");
        script.addLine("            count++;");
        script.addLine("        }");
        script.addLine("        if(count == 0){");
        script.addLine("          for(var i=0; i<" + this.sglImgIdsName + ".length; i++)");
        script.addLine("            document.getElementById(" + this.sglImgIdsName + "[i]).src = " + this.inactiveButtonName +
                "[" + this.slvaluesName + "[i]].src;");
        script.addLine("        }");
        script.addLine("      }else{");
        script.addLine("        for(var i=0; i<" + this.sglImgIdsName + ".length; i++)");
        script.addLine("          document.getElementById(" + this.sglImgIdsName + "[i]).src = " + this.uncheckedButtonName +
                "[" + this.slvaluesName + "[i]].src;");
        script.addLine("      }");
        script.addLine("    }");

        // Restores the state of already checked buttons on startup
        script.addLine("");
        // The init function rebuilds the counters and flags from the images that the binding
        // script set from the checked array.
        script.addLine("    function " + this.initName + "(){");
        script.addLine("      for(var i=0; i<" + this.sglImgIdsName + ".length; i++){");
        script.addLine("        if(document.getElementById(" + this.sglImgIdsName + "[i]).src == " + this.checkedButtonName +
                "[" + this.slvaluesName + "[i]].src){");
        script.addLine("          " + this.numCheckedName + "++;");
        script.addLine("          " + this.singleIsCheckedVar + " = 1;");
        script.addLine("          sval = document.getElementById(\"hl_\"+" + this.sglImgIdsName + "[i]).value;");
        // activateAll resets the flag and counters, so checkSingle takes its not-yet-checked path
        // and checks the single again with consistent state.
        script.addLine("          " + this.activateAllFunction + "();");
        script.addLine("          " + this.checkSingleFunction + "(" + this.sglImgIdsName + "[i], sval);");
        script.addLine("        }");
        script.addLine("      }");
        // Normal entries are restored only when no single was found checked.
        script.addLine("      if(" + this.singleIsCheckedVar + " == 0){");
        script.addLine("        for(var i=0; i<" + this.orderedImgIdArray + ".length; i++){");
        script.addLine("          if(document.getElementById(" + this.orderedImgIdArray + "[i]).src == " +
                this.checkedButtonName + "[" + this.orderedLValuesArray + "[i]].src){");
        script.addLine("            " + this.numCheckedName + "++;");
        script.addLine("            val = document.getElementById(\"hl_\"+" + this.orderedImgIdArray + "[i]).value;");
        // Calling the click path twice on a checked button first unchecks it and then checks it
        // again. With the preceding increment this adds one to numChecked per checked entry and
        // renumbers the hidden values in insertion order.
        script.addLine("            " + this.checkValueFunction + "(" + this.orderedImgIdArray + "[i], val);");
        script.addLine("            " + this.checkValueFunction + "(" + this.orderedImgIdArray + "[i], val);");
        script.addLine("          }");
        script.addLine("        }");
        script.addLine("      }");
        script.addLine("    }");
        script.addLine("");
        // The minimum function is emitted only when a minimum exists, which matches the calls
        // guarded the same way above.
        if (this.labelCount != 0) {
            script.addLine("    function " + this.minAnswersName +"(){");
            // A checked single answer meets the minimum on its own; otherwise numChecked must
            // reach it, so with a minimum of 2 one normal answer leaves the flag false.
            script.addLine("      if(" + this.singleIsCheckedVar + "){");
            script.addLine("        minValuesReached[" + this.idName + "] = true;");
            script.addLine("      }else{");
            script.addLine("        if(" + this.numCheckedName + " >= " + this.labelCount + "){");
            script.addLine("          minValuesReached[" + this.idName + "] = true;");
            script.addLine("        }else{");
            script.addLine("          minValuesReached[" + this.idName + "] = false;");
            script.addLine("        }");
            script.addLine("      }");
            script.addLine("      handleContinueButton();");
            script.addLine("    }");
            script.addLine("");
        }
        // With a maximum of 2, once two normal buttons are checked every normal button with an
        // empty hidden value becomes inactive. Unchecking one brings them back to unchecked.
        if (this.maxAnswers != Integer.MAX_VALUE) {
            script.addLine("    function " + this.handleMaxNumAnswersFunction+ "(){");
            // While a single is checked the normal buttons are left as checkSingle set them.
            script.addLine("      if(" + this.singleIsCheckedVar + "){");
            script.addLine("        ;");
            script.addLine("      }else{");
            script.addLine("        if(" + this.numCheckedName + " < " + this.maxAnswers + "){");
            script.addLine("          for(var i=0; i<" + this.imgIdsName + ".length; i++){");
            // An empty hidden value marks an unchecked button, so checked buttons keep their
            // image.
            script.addLine("            if(document.getElementById(\"hl_\"+" + this.imgIdsName+ "[i]).value == \"\"){");
            script.addLine("              document.getElementById(" + this.imgIdsName + "[i]).src = " +
                    this.uncheckedButtonName + "[" + this.lvaluesName + "[i]].src;");
            script.addLine("            }");
            script.addLine("          }");
            script.addLine("        }else{");
            script.addLine("          for(var i=0; i<" + this.imgIdsName + ".length; i++){");
            script.addLine("            if(document.getElementById(\"hl_\"+" + this.imgIdsName+ "[i]).value == \"\"){");
            script.addLine("              document.getElementById(" + this.imgIdsName + "[i]).src = " +
                    this.inactiveButtonName + "[" + this.lvaluesName + "[i]].src;");
            script.addLine("            }");
            script.addLine("          }");
            script.addLine("        }");
            script.addLine("      }");
            script.addLine("    }");
            script.addLine("");
        }
        // The startup function sets the minimum flag before rebuilding the checked state.
        script.addLine("    function " + this.startupName + "(){");
        if (this.labelCount != 0) {
            script.addLine("      " + this.minAnswersName + "();");
        }
        script.addLine("      " + this.initName + "();");
        script.addLine("    }");
    }

    /**
     * Emits a script block that gives each button its first image and wires hover highlighting and
     * clicks by element name. It relies on the globals and functions from writeInitScript being
     * declared earlier on the page.
     */
    public final void writeBindingScript (LineBuffer script) {
        String bindId;
        String imgStr;
        // The parameter script is the output buffer; this.script is the field holding the extra
        // handler code.
        script.addLine("  <script type=\"text/javascript\">");
        // init check state
        script.addLine("    for(var i=0; i<" + this.allButtonIdsName + ".length; i++){");
        // The checked array decides whether each button starts with its checked or unchecked
        // image.
        script.addLine("      var idx = " + this.allValuesName + "[i];");
        // A checked label starts with the checked image.
        script.addLine("      var bSrc = (" + this.checkedName + "[i])?" + this.checkedButtonName + "[idx].src:" + uncheckedButtonName +
                "[idx].src;");
        script.addLine("      $(\"#\"+" + this.allButtonIdsName + "[i]).attr('src', bSrc);");
        script.addLine("    }");
        // set for each cell its column (=row) val. This can be used to
        // toggle corresponding cell data on mouseover.
        if (columns > 0) {
            // Tags the elements that share each button's name with a row class numbered by
            // position modulo columns; with 3 columns, positions 0, 1, 3 and 4 get suffixes 1, 2,
            // 1 and 2.
            script.addLine("    for(var i=0; i<" + this.allButtonIdsName + ".length; i++){");
            script.addLine("      $('[name=\"" + "id_" + id + "' +" + this.allValuesName + "[i]+ '" + "\"]').addClass(\"" +
                    QuestionnaireView.cssClassesToString(QROWCLASS) + "\"+(i%" + columns + "+1));");
            script.addLine("    }");
        }
        // bind checkboxes:
        script.addLine("    $('." + id + "." + QuestionnaireView.cssClassesToString(QBUTTONCELL) +"').each( function(index){");
        // Clicks bind to the CHECKABLE elements sharing the cell's name when there are any, and
        // otherwise to every same-named element except open cells; hover highlighting always uses
        // the wider set.
        script.addLine("      var checkables = $('[name=\"'+$(this).attr(\"name\")+'\"]').filter('." +
                QuestionnaireView.cssClassesToString(CHECKABLE) + "').not('." + QuestionnaireView.cssClassesToString(QOPENCELL)
                + "');");
        script.addLine("      var equalNames = $('[name=\"'+$(this).attr(\"name\")+'\"]').not('." + QuestionnaireView.cssClassesToString(QOPENCELL)
                + "');");
        script.addLine("      $.each(equalNames, function() {");
        script.addLine("        $(this).mouseover( function(){");
        script.addLine("          $('[name=\"'+$(this).attr(\"name\")+'\"]').addClass(\"" +
                QuestionnaireView.cssClassesToString(QHIGHLIGHT) + "\");");
        script.addLine("        }).mouseout( function(){");
        script.addLine("          $('[name=\"'+$(this).attr(\"name\")+'\"]').removeClass(\"" +
                QuestionnaireView.cssClassesToString(QHIGHLIGHT) + "\");");
        script.addLine("        });");
        script.addLine("      });");
        script.addLine("      if(checkables.length > 0){ equalNames = checkables; }");
        script.addLine("      $.each(equalNames, function() {");
        script.addLine("        $(this)." + mouseEvent + "( function(){");
        // The button image id and label index come from the element name; with id "q1", the name
        // "id_q13" gives bid "id_q1_bi3" and label "3".
        script.addLine("          var bid = $(this).attr(\"name\").replace('id_" + id + "', 'id_" + id + "_bi');");
        script.addLine("          var label = $(this).attr(\"name\").replace('id_" + id + "', '');");
        // Ids listed among the single buttons take the exclusive path; all others take the normal
        // path.
        script.addLine("          if($.inArray(bid, " + this.sglImgIdsName + ") >= 0){");
        script.addLine("            " + this.checkSingleFunction + "(bid, label);");
        script.addLine("          }else{");
        script.addLine("            " + this.checkValueFunction + "(bid, label);");
        script.addLine("          }");
        // Extra handler code is added inside each click handler after the toggle.
        if (this.script.length() > 0) {
            script.addLine("          " + this.script);
        }
        script.addLine("        });");
        script.addLine("      });");
        script.addLine("    });");

        // Enable preview pictures
        if (!this.labelTitles.isEmpty()) {
            // Preload the preview images
            script.addLine("    var " + this.previewButtonName + " = new Array();");
            // Keys whose title is null get no preview image and no hover binding.
            for (Integer curKey : labelTitles.keySet()) {
                imgStr = (this.labelTitles.get(curKey) == null) ? null : this.alias + this.labelTitles.get(curKey);
                if (imgStr != null) {
                    script.addLine("    " + this.previewButtonName + "[" + curKey + "] = new Image(); " +
                            this.previewButtonName + "[" + curKey + "].src = \"" + imgStr + "\";");
                    // The preview hover binds to the button image id built the same way as bid
                    // above.
                    bindId = "id_" + this.id + "_bi" + curKey;
                    script.addLine("    $(\"#" + bindId + "\").mouseover(function(event) {");
                    script.addLine("      mouseOverPreview(event, \""+imgStr+"\");");
                    script.addLine("    }).mouseout(function(){");
                    script.addLine("      mouseOutPreview('mouseOverLayer');");
                    script.addLine("    });");
                }
            }
        }
        // The wrapped startup call comes last in the block, after all bindings.
        script.addLine(GraphicalTools.wrapScript(this.startupName));
        script.addLine("  </script>");
    }

    /**
     * This variant wires each button's parent cell directly rather than matching elements by name,
     * and it also sets the first images from the checked array.
     */
    public final void writeRowScript (LineBuffer lb) {
        lb.addLine("  <script type=\"text/javascript\">");
        lb.addLine("    for(var i=0; i<" + this.allButtonIdsName + ".length; i++){");
        lb.addLine("      var idx = " + this.allValuesName + "[i];");
        lb.addLine("      var bSrc = (" + this.checkedName + "[i])?" + this.checkedButtonName +
                "[idx].src:" + this.uncheckedButtonName + "[idx].src;");
        lb.addLine("      $(\"#\"+" + this.allButtonIdsName + "[i]).attr('src', bSrc);");
        lb.addLine("    }");
        // The handlers are attached to the parent cell of each button image.
        lb.addLine("    for(var i=0; i<" + this.allButtonIdsName + ".length; i++){");
        lb.addLine("      $(\"#\"+" + this.allButtonIdsName + "[i]).parent()");
        lb.addLine("        .mouseover( function(){");
        lb.addLine("          $(this).addClass(\"" + QuestionnaireView.cssClassesToString(QHIGHLIGHT) + "\");");
        // At row granularity hovering also highlights the sibling cells, except spacing, text
        // label, text item and header cells.
        if (this.granularity.equals("row")) {
            lb.addLine("          $(this).siblings().not('." + QuestionnaireView.cssClassesToString(QGRIDSPACING) + ", ." +
                    QuestionnaireView.cssClassesToString(QTEXTLABELCELL) + ", ." +
                    QuestionnaireView.cssClassesToString(QTEXTITEMCELL) + ", ." +
                    QuestionnaireView.cssClassesToString(QGRIDHEADER) + "').addClass(\"" +
                    QuestionnaireView.cssClassesToString(QHIGHLIGHT) + "\");");
        }
        lb.addLine("        })");
        lb.addLine("        .mouseout( function(){");
        lb.addLine("          $(this).removeClass(\"" + QuestionnaireView.cssClassesToString(QHIGHLIGHT) + "\");");
        if (this.granularity.equals("row")) {
            lb.addLine("          $(this).siblings().not('." + QuestionnaireView.cssClassesToString(QGRIDSPACING) + ", ." +
                    QuestionnaireView.cssClassesToString(QTEXTLABELCELL) + ", ." +
                    QuestionnaireView.cssClassesToString(QTEXTITEMCELL) + ", ." +
                    QuestionnaireView.cssClassesToString(QGRIDHEADER) + "').removeClass(\"" +
                    QuestionnaireView.cssClassesToString(QHIGHLIGHT) + "\");");
        }
        lb.addLine("        })");
        lb.addLine("        ." + this.mouseEvent + "( function(){");
        // The image id is read from the cell's img child.
        lb.addLine("          var bid = $(this).children('img').attr(\"id\");");
        // The label passed on is the text after the last underscore of the image id, because the
        // regular expression is greedy.
        lb.addLine("          var label = bid.replace(/.*_/, '');");
        lb.addLine("          if($.inArray(bid, " + this.sglImgIdsName + ") >= 0){");
        lb.addLine("            " + this.checkSingleFunction + "(bid, label);");
        lb.addLine("          }else{");
        lb.addLine("            " + this.checkValueFunction + "(bid, label);");
        lb.addLine("          }");
        // Extra handler code is added after the toggle in each click handler, as in
        // writeBindingScript.
        if (this.script.length() > 0) {
            lb.addLine("          " + this.script);
        }
        lb.addLine("        }");
        lb.addLine("      );");
        lb.addLine("    }");
        // The startup call again closes the block, after the handlers are attached.
        lb.addLine(GraphicalTools.wrapScript(this.startupName));
        lb.addLine("  </script>");
    }
}
