/*
 * Renders one survey screen as an HTML page and accepts the answers posted back from it. The
 * constructors read this screen's button flags, labels and show conditions from the
 * HtmlSurveyState definition. render fills a NameTree with "@…" placeholders: form fields, texts,
 * errors, renderer output, JavaScript, buttons, progress, images and language links. The template
 * sections then turn that tree into the page, and "$surveyname" is replaced afterwards.
 * writeResponse and finishWrite write answers only when the posted "qname" matches this screen and
 * the posted "_rpass" matches the interview's random id.
 */
package quabedex.html.qview;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.AbstractQuestion2;
import quabedex.base.DataEntity;
import quabedex.base.Expression;
import quabedex.base.FilterCondition;
import quabedex.base.LabelledText;
import quabedex.base.LiteralString;
import quabedex.base.MediaEntry;
import quabedex.base.NameTree;
import quabedex.base.NamedValue;
import quabedex.base.RessourceAccess;
import quabedex.base.Screen2;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyElement;
import quabedex.base.SurveyInterview;
import quabedex.base.LineBuffer;
import quabedex.base.RequestParams;
import quabedex.base.QuestionDefinition;
import quabedex.base.EntityMap;
import quabedex.base.TextElement;
import quabedex.base.Logger;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.CheckResult;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.graphical.GraphicalTools;

/**
 * Declared final, like its overriding methods, so the rendering and answer-writing paths here
 * cannot be changed by a subclass.
 */
public final class HtmlScreen extends Screen2 {

    /**
     * Logger des HTMLScreens. Verwendet den Logger des Interviews.
     */
    private Logger logger;
    /**
     * Flags, ob die Buttons Weiter, Zurueck und Abbrechen angezeigt werden.
     */
    private boolean showContinue;
    /**
     * Together with showContinue, these flags are read once in setupDuration per screen index.
     * They stay false when the second constructor gets a null question, so no navigation buttons
     * are then rendered.
     */
    private boolean showBack;
    private boolean showCancel;

    private boolean showQText;
    /**
     * Button labels are registered in the interview context as text elements and are later joined
     * into the button's value attribute by string concatenation.
     */
    private Expression continueLabel;
    private Expression backLabel;
    private Expression cancelLabel;

    /**
     * A null condition means the matching button is shown whenever its flag allows it; a non-null
     * one is evaluated anew on every render.
     */
    private FilterCondition continueCondition;
    private FilterCondition backCondition;
    private FilterCondition cancelCondition;

    public HtmlScreen(String strScreenName, QuestionDefinition rawsource,
            Token[] includeHtml, Map<String, AbstractQuestion2> allDynamicTexts, SurveyInterview context,
            RessourceAccess resourceaccess, ScreenDefinition screendefinition) {
        // The base constructor sets definition, index, context and screenName, all of which
        // setupDuration reads next, so it must run first.
        super(strScreenName, rawsource, includeHtml, allDynamicTexts, context,
                screendefinition);
        logger = context.getLogger();
        // This constructor always runs the setup, so definition must be an HtmlSurveyState or the
        // cast inside throws ClassCastException.
        setupDuration();
    }

    public HtmlScreen(AbstractQuestion2 question,
            SurveyInterview surveyContext) {
        super(question, surveyContext);
        // logger des interviews auch fuer Screens verwenden.
        logger = surveyContext.getLogger();
        // Without a question there is no per-screen setup; the flags keep their default false and
        // the labels and conditions stay null.
        if (question != null) {
            setupDuration();
        }

    }

    /**
     * Versorgt den Screen mit Daten, die einmalig zur Initialisierung
     * notwendig sind.
     */
    private void setupDuration() {
        // All per-screen settings are looked up by this.index in the survey definition.
        HtmlSurveyState chdef = (HtmlSurveyState) this.definition;
        this.showQText = chdef.isShowQText(this.index);
        this.showContinue = chdef.isShowContinue(this.index);
        this.showBack = chdef.isShowBack(this.index);
        this.showCancel = chdef.isShowCancel(this.index);
        // Text element names are built from the screen name plus a suffix, e.g. screen "s1" gives
        // "s1_qscr_cont", "s1_qscr_back" and "s1_qscr_cancel".
        this.continueLabel = context.addTextElement(this.screenName + "_qscr_cont",
                chdef.getContinueLabel(this.index));
        this.backLabel = context.addTextElement(this.screenName + "_qscr_back",
                chdef.getBackLabel(this.index));
        this.cancelLabel = context.addTextElement(this.screenName + "_qscr_cancel",
                chdef.getCancelLabel(this.index));

        // ...und Filter setzen
        String strContinueCondition;
        // Conditions are cleared first so a null string from the definition leaves no condition
        // from an earlier call behind.
        this.continueCondition = null;
        this.backCondition = null;
        this.cancelCondition = null;

        // The same local variable is reused for the continue, back and cancel condition strings;
        // each non-null one gets its own FilterCondition, initialised against the interview
        // context.
        strContinueCondition = chdef.getContinueCondition(this.index);
        if (strContinueCondition != null) {
            this.continueCondition = new FilterCondition(strContinueCondition);
            this.continueCondition.init(this.context);
        }
        strContinueCondition = chdef.getBackCondition(this.index);
        if (strContinueCondition != null) {
            this.backCondition = new FilterCondition(strContinueCondition);
            this.backCondition.init(this.context);
        }
        strContinueCondition = chdef.getCancelCondition(this.index);
        if (strContinueCondition != null) {
            this.cancelCondition = new FilterCondition(strContinueCondition);
            this.cancelCondition.init(this.context);
        }
    }

    /**
     * Schreibt die Ausgaben des Screens. Ist der Status nicht dirty, wird der
     * Screen als Fehler gerendert.
     */
    @Override
    public final void writeCustom(CheckResult huf, PrintWriter pw,
            RequestParams rpar) {
        // A non-dirty result goes through render in error mode with no exit code; a dirty one is
        // passed straight to the renderer's final output.
        if (huf.dirty == false) {
            render(pw, huf, SCREENRENDERREASON.error, null);
        } else {
            renderer.writeFinal(pw, huf, rpar);
        }
    }

    /**
     * Rendert den Screen: Holt alle notwendigen Objekte, wie Fortschrittsbalken
     * etc. und baut den Screen auf. Optional kann ein Fehlertext beigemischt
     * werden.
     */
    @Override
    public final void render(PrintWriter pw, CheckResult huf,
            SCREENRENDERREASON rmodus, Integer exitCodeToRender) {
        // The base class renders first; everything below builds this screen's own page.
        super.render(pw, huf, rmodus, exitCodeToRender);

        Integer iCaseNumber;
        // When the context has a case number, no template is rendered. A dirty, disabled result
        // carrying that number and an "exitAction" entry goes through writeCustom, which takes the
        // writeFinal branch because dirty is true, so there is no loop back into render.
        if ((iCaseNumber = this.context.getCaseNumber()) != null) {
            CheckResult huf_mmedia = new CheckResult(); // Mediafiles
            huf_mmedia.mode = iCaseNumber;
            huf_mmedia.dirty = true;
            huf_mmedia.enabled = false;
            huf_mmedia.entries.add(new MediaEntry("", 5, "exitAction"));
            this.writeCustom(huf_mmedia, pw, null);
            return;
        }

        // Defaults used for normal rendering; the switch below overrides them for cobrowse and
        // postedit.
        String actionURL = "next";
        String actionWord = "<form action=\"SurveyServlet\" "
                + "enctype=\"multipart/form-data\" "
                + "onsubmit=\"return QDot.preSubmit(false);\" "
                + "method=\"POST\" name=\"test\" novalidate>";

        boolean rawmode = false;
        boolean noBack = false;
        boolean noContinue = false;
        boolean noCancel = false;
        // Cobrowse hides all three buttons and empties the form tag so no form is opened. Postedit
        // keeps the continue button, posts action "postedit" and adds the client hidden field.
        switch (rmodus) {
            case cobrowse:
                noBack = true;
                noCancel = true;
                noContinue = true;
                actionWord = "";
                break;
            case postedit:
                rawmode = true;
                actionURL = "postedit";
                noBack = true;
                noCancel = true;
                break;
            default:
                break;
        }

        HtmlSurveyState chdef = (HtmlSurveyState) this.definition;

        TemplateSections sections = chdef.getSections();
        NameTree ntTemplate = new NameTree();

        DataEntity de;
        LineBuffer hh;

        // "@form" collects the form opening tag and every hidden field the server reads back,
        // among them "qname" and "_rpass", which writeSingleCheck and the random pass check
        // compare.
        de = new DataEntity("@form", "");
        hh = new LineBuffer();

        hh.addLine(actionWord);
        if (rawmode) {
            hh.addLine("<input type=\"hidden\" name=\"client\" value=\"webcati\">");
        }
        hh.addLine("<input type=\"hidden\" name=\"action\" value=\""
                + actionURL + "\">");
        hh.addLine("<input type=\"hidden\" name=\"qname\" value=\""
                + screenName + "\">");
        hh.addLine("<input type=\"hidden\" name=\"survey\" value=\""
                + getSurveyTitle() + "\">");
        hh.addLine("<input type=\"hidden\" name=\"respid\" value=\""
                + getRandomId() + "\">");
        hh.addLine("<input type=\"hidden\" name=\"lfd\" value=\""
                + getCaseId() + "\">");
        hh.addLine("<input type=\"hidden\" name=\"_rpass\" value=\""
                + context.getRandomId() + "\">");

        // Aktuelle Position schreiben
        hh.addLine("<input type=\"hidden\" name=\"yOffset\" id=\"yOffset\" value=\""
                + getFlags() + "\">");

        String istr;
        // The servername field is written only when the context knows a server name.
        if ((istr = context.getServerName()) != null) {
            hh.addLine(
                    "<input type=\"hidden\" name=\"servername\" value=\""
                    + istr + "\">");
        }
        de.setValue(hh.toString());
        ntTemplate.add(de);

        // Nun noch die Templates
        TextElement texe;
        // Runs for i = 1 to 8, mapping variables "template1" to "template8" onto "@tt1" to "@tt8".
        // Each must exist as a TextElement, as the cast and the getText call assume.
        for (int i = 1; i < 9; i++) {
            texe = (TextElement) context.getVariable("template" + i);
            de = new DataEntity("@tt" + i, texe.getText());
            ntTemplate.add(de);
        }

        // qtext
        String strQuestionText;
        // The question text is wrapped in a DIV with the QTEXT class and paired with an empty
        // "@end_qtext" entry, the same start/end pairing used for the other blocks below.
        if (this.showQText
                && (strQuestionText = this.getQuestionText()) != null
                && strQuestionText.length() > 0) {

            strQuestionText = QuestionnaireView.wrapElement(HTMLTools.HTMLTag.DIV,
                    strQuestionText, HTMLTools.CSSClass.QTEXT);

            de = new DataEntity("@qtext", strQuestionText);
            ntTemplate.add(de);
            de = new DataEntity("@end_qtext", "");
            ntTemplate.add(de);
        }

        // textEnabled gates the respondent help texts and mouseEnabled the interviewer help texts,
        // both before and after the question.
        boolean textEnabled = this.context.isShowHelpText();
        boolean mouseEnabled = this.context.isShowInterviewerHelpText();

        // htmlhelpertext
        boolean hasPreHelptext = false;
        String strPreHelptext = "";
        String strPreHelptextContent = "";
        String localInterviewerHelpTextContent = "";

        strPreHelptextContent = getPreHelpText();
        localInterviewerHelpTextContent = getPreInterviewerHelpText();
        // Both pre-help texts can go into one "@prehelptext" value, respondent first. With both
        // present the value is two DIVs, QPREHELPTEXT then QPREINTERVIEWERHELPTEXT, each also
        // carrying QHELPTEXT.
        if (textEnabled && strPreHelptextContent != null && strPreHelptextContent.length() > 0) {

            hasPreHelptext = true;

            strPreHelptext += QuestionnaireView.wrapElement(HTMLTools.HTMLTag.DIV,
                    strPreHelptextContent, HTMLTools.CSSClass.QPREHELPTEXT,
                    HTMLTools.CSSClass.QHELPTEXT);
        }

        if (mouseEnabled && localInterviewerHelpTextContent != null && localInterviewerHelpTextContent.length() > 0) {

            hasPreHelptext = true;

            strPreHelptext += QuestionnaireView.wrapElement(HTMLTools.HTMLTag.DIV,
                    localInterviewerHelpTextContent,
                    HTMLTools.CSSClass.QPREINTERVIEWERHELPTEXT, HTMLTools.CSSClass.QHELPTEXT);
        }

        if (hasPreHelptext == true) {
            de = new DataEntity("@prehelptext", strPreHelptext);
            ntTemplate.add(de);
            de = new DataEntity("@end_prehelptext", "");
            ntTemplate.add(de);

        }
        
        // posthelptext
        boolean hasposthelptext = false;
        String posthelptext = "";
        String posthelptextcontent = "";
        String posthelpinterviewercontent = "";

        posthelptextcontent = getPostHelpText();
        posthelpinterviewercontent = getPostInterviewerHelpText();
        
        // Post-help texts follow the same rule as the pre-help texts, using the QPOSTHELPTEXT and
        // QPOSTINTERVIEWERHELPTEXT classes.
        if (textEnabled && posthelptextcontent != null && posthelptextcontent.length() > 0) {

            hasposthelptext = true;

            posthelptext += QuestionnaireView.wrapElement(HTMLTools.HTMLTag.DIV,
                    posthelptextcontent, HTMLTools.CSSClass.QPOSTHELPTEXT,
                    HTMLTools.CSSClass.QHELPTEXT);
        }

        if (mouseEnabled && posthelpinterviewercontent != null && posthelpinterviewercontent.length() > 0) {

            hasposthelptext = true;

            posthelptext += QuestionnaireView.wrapElement(HTMLTools.HTMLTag.DIV,
                    posthelpinterviewercontent,
                    HTMLTools.CSSClass.QPOSTINTERVIEWERHELPTEXT, HTMLTools.CSSClass.QHELPTEXT);
        }

        if (hasposthelptext == true) {
            de = new DataEntity("@posthelptext", posthelptext);
            ntTemplate.add(de);
            de = new DataEntity("@end_posthelptext", "");
            ntTemplate.add(de);

        }

        // qerror. Ausgabe des Fehlerblocks wird hier direkt von der
        // htmlview-Klasse übernommen.
        boolean bSingleError = chdef.isBlockErrors(this.index);
        String messages;
        // With block errors, entries of kind 2 for this screen are collected, otherwise kind 4; a
        // null result skips the error block entirely.
        if (huf != null) {
            List<MediaEntry> lm;
            if (bSingleError == true) {
                lm = huf.findEntries(2, this.screenName);
            } else {
                lm = huf.findEntries(4, this.screenName);
            }

            // Messages are joined with "<br>" only between entries, e.g. three errors give DIV,
            // br, DIV, br, DIV.
            if (lm.size() > 0) {
                // Fehlermeldungen aufsammeln
                messages = "";
                Iterator<MediaEntry> itme = lm.iterator();
                while (itme.hasNext()) {
                    MediaEntry me = itme.next();
                    messages += QuestionnaireView.wrapElement(HTMLTools.HTMLTag.DIV,
                            me.text, HTMLTools.CSSClass.QERROR);

                    if (itme.hasNext()) {
                        messages += "<br>";
                    }
                }

                de = new DataEntity("@error", messages);
                ntTemplate.add(de);
                de = new DataEntity("@end_error", "");
                ntTemplate.add(de);
            }

        }

        // hasMedia is true whenever a check result was passed; huf2 forwards that result to the
        // content renderer only in block-error mode, otherwise null.
        boolean hasMedia = huf != null;
        // Fehler werden nur bei Blockfehlern an den Renderer weitergegeben
        CheckResult huf2 = null;
        if (bSingleError) {
            huf2 = huf;
        }

        // Die Liste der Fragen vor dem Rendern wird hier nochmal geprueft.
        // Fragen mit ungueltigen Antworten (flag valid) werden zurueckgesetzt.
        if (this.content instanceof BlockContainer) {
            List<AbstractQuestion2> lquest = new LinkedList<>();

            this.content.collectQuestions(lquest);

            Iterator<AbstractQuestion2> itquest = lquest.iterator();
            AbstractQuestion2 tmp;
            while (itquest.hasNext()) {
                tmp = itquest.next();
                if (tmp.isValid() == false) {
                    tmp.reset();
                    tmp.setAnswered(false);
                }
            }
        }

        // Bei Abschluss den Endcode als verstecktes Feld mitgeben.
        LineBuffer tmpum = new LineBuffer();
        // The finish code field is written into the buffer before the renderer appends its output,
        // so it comes first within "@input".
        if ((rmodus == SCREENRENDERREASON.finished) && (exitCodeToRender != null)) {
            tmpum.addLine(
                    "<input type='hidden' name='qfinishcode' value='"
                    + exitCodeToRender + "'>");
        }

        // Renderer...
        ((HtmlScreenRenderer) this.content).render(tmpum, huf2, hasMedia,
                context);

        // "@input" and its end marker are added only when the finish field or the renderer
        // produced lines.
        if (tmpum.size() > 0) {
            de = new DataEntity("@input", tmpum.toString());
            ntTemplate.add(de);
            de = new DataEntity("@end_input", "");
            ntTemplate.add(de);
        }

        // JavaScript rendern
        tmpum = new LineBuffer();
        
        // keyboard-settings
        String ac = chdef.getProperty("ki_autoComplete", this.index);
        String af = chdef.getProperty("ki_autoFocus", this.index);
        String ac2=ac;
        String af2=af;
        String ac3 = chdef.getProperty("ki_autoCheck", this.index);
        StringBuilder kbsettings = new StringBuilder();

        if (ac2 != null && ac2.equalsIgnoreCase("yes")) {
            kbsettings.append("\n".concat("  keyboard.setAutoComplete(true);"));
            }
        if (af2 != null && af2.equalsIgnoreCase("yes")) {
            kbsettings.append("\n".concat("  keyboard.setAutoFocus(true);"));
            }
        if (ac3 != null && ac3.equalsIgnoreCase("yes")) {
            kbsettings.append("\n".concat("  keyboard.setAutoCheck(true);"));
            }
                    
        String keyboardinitjs = kbsettings.toString();
        // The keyboard setting lines and any pending renderer script are written before the
        // document-ready handler, outside it.
        tmpum.addLine(keyboardinitjs);
        
        
        ((HtmlScreenRenderer) this.content).writeIfPending(context, tmpum);
        // The scroll handler keeps the hidden yOffset field in step with the page position, so the
        // next request carries the current scroll offset.
        tmpum.addLine("jQuery(document).ready(function() {");
        tmpum.addLine("  jQuery(window).scroll(function() {");
        tmpum.addLine("    jQuery(\"#yOffset\").val(window.pageYOffset);");
        tmpum.addLine("  });"); 
        
        /* Prüfen ob Keyboard anzuzeigen ist und ggf. handleKeyBoardActivation() erzeugen*/
        if (GraphicalTools.isGraphical(chdef,this.index)){
        tmpum.addLine("  keyboard.handleKeyBoardActivation();");
        }
        
        if (this.context.isKeyboardEnabled()) {
            tmpum.addLine("  QDot.keyboard.activate();");
        }

        // Bei Cobrowsing wird die Seite nur angezeigt ("genagelt").
        if (rmodus == SCREENRENDERREASON.cobrowse) {
            tmpum.addLine(
                    "  $(\"*\").off(\"click mousedown mouseup keypress keydown keyup\");");
            tmpum.addLine("  $(\"input, textarea\").attr(\"disabled\", \"disabled\");");

        }

        // Closes the ready handler; every conditional line above must be added before this one to
        // land inside it.
        tmpum.addLine("});");

        de = new DataEntity("@javascript", tmpum.toString());
        ntTemplate.add(de);

        // Header: Labels sammeln, je Name nur einmal.
        tmpum = new LineBuffer();

        // Alle Label zusammensuchen...
        LinkedList<LabelledText> allTagsLabel = new LinkedList<>();
        // Labels from the whole content are collected; only the first label for each name is kept,
        // and later ones with the same name are dropped.
        content.collectItems(allTagsLabel);

        // .. und nach Namen auseinanderfieseln.
        NameTree ntags = new NameTree();

        Iterator<LabelledText> itil = allTagsLabel.iterator();
        Iterator<LabelledText> itl;
        LabelledText tmpLabel;
        while (itil.hasNext()) {
            tmpLabel = itil.next();
            if (ntags.contains(tmpLabel.getName()) == false) {
                ntags.add(tmpLabel);
            }
        }

        // The header is written in the order the name tree gives back, not in
        // the order the labels were collected.
        itl = ntags.iterator();
        while (itl.hasNext()) {
            tmpum.addLine(itl.next().getValue());
        }

        de = new DataEntity("@header", tmpum.toString());
        ntTemplate.add(de);

        // body...
        de = new DataEntity("@body", "");
        tmpum = new LineBuffer();

        ((HtmlScreenRenderer) this.content).renderDeferred(context, tmpum);
        de.setValue(tmpum.toString());
        ntTemplate.add(de);

        // q-continue
        boolean showit;
        String strButton;
        // The continue button needs its flag, no suppression by the render mode, and a true
        // condition if one is set. A non-empty custom continue markup from the definition replaces
        // the whole default button.
        if (this.showContinue == true && noContinue == false) {
            showit = true;

            if (this.continueCondition != null) {
                showit = this.continueCondition.evaluate();
            }

            if (showit == true) {
                strButton = "<input type=submit name=\"qcontinue\" value=\""
                        + continueLabel + "\" id=\"continuebutton\">";
                String strCustomContinue = chdef.getCustomContinue(this.index);
                if (!CapiActionHandler.isNullOrEmpty(strCustomContinue)) {
                    strButton = strCustomContinue;
                }
                de = new DataEntity("@submit", strButton);
                ntTemplate.add(de);
                de = new DataEntity("@end_submit", "");
                ntTemplate.add(de);
            }
        }

        // q-back
        if (this.showBack == true && noBack == false) {
            showit = true;

            if (this.backCondition != null) {
                showit = this.backCondition.evaluate();
            }

            if (showit == true) {
                strButton = "<input type=submit name=\"qback\" value=\""
                        + backLabel + "\" id=\"backbutton\">";
                String strCustomBack = chdef.getCustomBack(this.index);
                if (!CapiActionHandler.isNullOrEmpty(strCustomBack)) {
                    strButton = strCustomBack;
                }
                
                de = new DataEntity("@back", strButton);
                ntTemplate.add(de);
                de = new DataEntity("@end_back", "");
                ntTemplate.add(de);
            }
        }

        // q-cancel
        if (this.showCancel == true && noCancel == false) {
            showit = true;

            if (this.cancelCondition != null) {
                showit = this.cancelCondition.evaluate();
            }

            if (showit == true) {
                // Cancelmenu erzeugen, falls Einträge angegeben sind.
                String selectMenu = "";
                List<Expression> aliste;
                // The first option uses value 99999 with the cancel menu label, and the items are
                // numbered from 1. Two items give the option values 99999, 1 and 2.
                if ((aliste = chdef.getCancelMenuItems(this.index)) != null) {
                    String cancelmenulabel = chdef.getCancelMenuLabel();
                    selectMenu
                            = "<select name=\"cancelmenu\"><option value=\"99999\">"
                            + cancelmenulabel;
                    Iterator<Expression> itali = aliste.iterator();
                    int it = 1;
                    while (itali.hasNext()) {
                        selectMenu
                                += "<option value=\"" + it + "\">"
                                + itali.next().toString();
                        it++;
                    }
                    selectMenu += "</select>";
                }

                strButton = selectMenu
                        + "<input type=submit name=\"qcancel\" value=\""
                        + cancelLabel + "\" id=\"cancelbutton\">";
                de = new DataEntity("@cancel", strButton);
                ntTemplate.add(de);
                de = new DataEntity("@end_cancel", "");
                ntTemplate.add(de);
            }
        }

        // q-pbar - Diese Markierung bleibt immer drin.
        String vfp;
        // When finished, the progress value from the definition is shown as is. Otherwise the
        // progress object is updated and the percent is position times ratio, truncated; e.g.
        // position 5 and ratio 12.5 give 62.
        if (rmodus == SCREENRENDERREASON.finished) {
            vfp = new Integer(chdef.getProgressValue(this.index)).toString();
        } else {
            this.progress.setCompleted(chdef.getProgressValue(this.index));
            int progresspercent = (int) (this.position * this.progress.getRatio());
            vfp = new Integer(progresspercent).toString();
        }
        de = new DataEntity("@pbar", vfp);
        ntTemplate.add(de);
        de = new DataEntity("@end_pbar", "");
        ntTemplate.add(de);

        // Imageentities schreiben
        if (firstEntity != null) {
            de = new DataEntity("@src1", finishHtml(firstEntity));
            ntTemplate.add(de);
        }

        if (secondEntity != null) {
            de = new DataEntity("@src2", finishHtml(secondEntity));
            ntTemplate.add(de);
        }

        if (thirdEntity != null) {
            de = new DataEntity("@src3", finishHtml(thirdEntity));
            ntTemplate.add(de);
        }

        if (fourthEntity != null) {
            de = new DataEntity("@src4", finishHtml(fourthEntity));
            ntTemplate.add(de);
        }

        // liste mit Labels
        if (handler != null) {
            LineBuffer lbtagl = new LineBuffer();
            if (htmlPre != null) {
                lbtagl.addLine(htmlPre.toString());
            }
            SurveyElement sete;
            List<SurveyElement> lel = handler.getElements(context.isIgnoreFilter(), 0);

            Iterator<SurveyElement> iter = lel.iterator();
            while (iter.hasNext()) {
                sete = iter.next();
                lbtagl.addLine(sete.getLabelText());
            }
            if (htmlPost != null) {
                lbtagl.addLine(htmlPost.toString());
            }


            // Und ausgeben
            de = new DataEntity("@htmllabels", lbtagl.toString());
            ntTemplate.add(de);

        }

        // > sprachlinks
        String langlinks = getLanguageLinks();
        de = new DataEntity("@language", langlinks);

        // Wichtig: Endeklammer...
        ntTemplate.add(de);
        de = new DataEntity("@end_language", "");
        ntTemplate.add(de);

        // > surveyname
        de = new DataEntity("@surveyname", this.renderer.getPageName());
        ntTemplate.add(de);

        // dummy-screenname, damit leere Variablen nicht ersatzlos gestrichen werden.
        de = new DataEntity("@dummy", "");
        ntTemplate.add(de);

        // Seite aus den Templates erzeugen...
        LineBuffer rendered = sections.render(ntTemplate);
        // Nacharbeiten...
        NamedValue nvName = new NamedValue("$surveyname",
                new LiteralString(null, this.renderer.getPageName()));
        // ..in den Nametree
        NameTree ntName = new NameTree();
        ntName.add(nvName);
        // .. und gleich noch einseitig ersetzen.
        rendered = rendered.substitute(ntName);

        rendered.writeTo(pw);
    }

    /**
     * Baut die Links zum Wechseln der Sprache (changeLanguage()).
     *
     * @return HTML der Sprachlinks.
     */
    private String getLanguageLinks() {
        // Langlink HTML-Element bauen
        LineBuffer hb = new LineBuffer();

        // Each language entry becomes one link: its name is the link text and its value is passed
        // to changeLanguage. With no languages the result holds no links.
        HtmlSurveyState hss2 = (HtmlSurveyState) this.definition;
        LinkedList<DataEntity> l = hss2.getLanguages();
        Iterator<DataEntity> it = l.iterator();
        DataEntity de;

        String name, action;
        while (it.hasNext()) {
            de = it.next();
            name = de.getName();
            action = de.getValue();

            hb.addLine(
                    "<br><a href=\"javascript:changeLanguage('"
                    + action + "')\">" + name + "</a>");
        }

        return hb.toString();
    }

    /**
     * Ersetzt die Parameter im übergebenen Puffer.
     *
     * @param entity Puffer der Quelle.
     * @return Den HTML-String fertig gerendert.
     */
    private String finishHtml(LineBuffer entity) {
        // Parameter replacement runs only when replacements exist; otherwise the entity's text is
        // returned unchanged.
        LineBuffer currentbuffer = entity;

        // Eventuelle Parameter ersetzen
        if (replacements.size() > 0) {
            currentbuffer = currentbuffer.substitute(replacements);
        }

        return currentbuffer.toString();
    }

    /**
     * Prüft, ob der Request diesen Screen meint. Falls nicht, werden die Daten
     * zurückgesetzt und eine Meldung ausgegeben.
     */
    private boolean writeSingleCheck(String strScreenFromRequest, PrintWriter pw, RequestParams rpar) {
        boolean writeNormally;
        // A null or different posted screen name counts as a mismatch. The data is reset and a
        // non-dirty result with the definition's message is written, which writeCustom renders as
        // an error page.
        if ((writeNormally = this.screenName.equals(strScreenFromRequest)) == false) {
            // Dieser Screen ist nicht gemeint: Meldung ausgeben.
            CheckResult huf = new CheckResult();
            huf.enabled = false;
            huf.dirty = false;
            HtmlSurveyState hss = (HtmlSurveyState) this.definition;
            String hui_message = hss.getMessage(this.index);
            huf.entries.add(
                    new MediaEntry(hui_message, 1,
                            this.screenName));
            resetData();
            this.writeCustom(huf, pw, rpar);
        }

        return writeNormally;
    }

    /**
     * Startet das Fortschrittsbalken-Objekt.
     */
    @Override
    public final void onInit() {
        // Sets the progress count to this screen's position; render later uses position and the
        // progress ratio for the percent.
        this.progress.setCount(this.position);
    }

    /**
     * Schreibt die Antworten, sofern Screen und Zufallspasswort passen.
     */
    @Override
    public final void writeResponse(PrintWriter pw,
            EntityMap listMappedPostAnswers,
            DatabaseAccess db, RequestParams rpar) {
        // The base class handles the response first, then progress is initialised before any
        // check.
        super.writeResponse(pw, listMappedPostAnswers, db, rpar);

        onInit();

        if (writeSingleCheck(
                listMappedPostAnswers.firstValue("qname"), pw, rpar)) {

            // Vergleich der Zufallszahl.
            String strHiddenRandomPass
                    = listMappedPostAnswers.firstValue("_rpass");
            // A missing "_rpass" makes equals return false and takes the failure path. On success
            // the posted answers are stored first and only then written out.
            if (context.getRandomId().equals(strHiddenRandomPass)) {
                writeQuestions(listMappedPostAnswers);
                writeQuestions(pw, this.logger, db, rpar);
            } // Integritaetsverletzung. Log, schliessen, fertig.
            else {
                // On a failed pass check nothing is written: the event is logged and the writer
                // closed, with any exception from closing sent to the logger.
                this.logger.print((Object) "\n-- random pass check failed --");
                try {
                    pw.close();
                } catch (Exception exe) {
                    this.logger.report(exe);
                }
            }
        }
    }

    /**
     * Schreibt die Fragen ohne neue Antworten, sofern Screen und
     * Zufallspasswort passen.
     */
    @Override
    public final void finishWrite(PrintWriter pw,
            EntityMap listMappedPostAnswers, DatabaseAccess db, RequestParams rpar) {

        // Same screen and pass checks as writeResponse, but with no base call, no progress setup
        // and no new answers stored; only the existing questions are written.
        if (writeSingleCheck(
                listMappedPostAnswers.firstValue("qname"), pw, rpar)) {

            // Vergleich der Zufallszahl.
            String strHiddenRandomPass
                    = listMappedPostAnswers.firstValue("_rpass");
            if (context.getRandomId().equals(strHiddenRandomPass)) {
                this.writeQuestions(pw, db, rpar);
            } else {
                this.logger.print((Object) "\n-- random check failed --");

                try {
                    pw.close();
                } catch (Exception exe) {
                    this.logger.report(exe);
                }
            }
        }
    }
}
