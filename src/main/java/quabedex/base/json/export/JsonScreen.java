/*
 * Turns a Screen2 into an exportable screen. The constructor copies the question text, the help
 * texts, the HTML labels, the layout rows and the questions. After that, fillNavigation adds
 * either the finished flag or the form parameters, the button labels, the cancel menu and the
 * progress value. The setters attach messages, autoforward, exception frames and finish codes.
 * Maps and lists other than content and layout are created on first use, so unused ones stay null.
 */
package quabedex.base.json.export;

import de.jalvivan.q.capi.CapiActionHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.AbstractQuestion2;
import quabedex.base.ContentBase;
import quabedex.base.ElementGroup;
import quabedex.base.Expression;
import quabedex.base.FilterCondition;
import quabedex.base.Screen2;
import quabedex.base.SurveyInterview;
import quabedex.base.TextElement;
import quabedex.html.qview.BlockContainer;
import quabedex.html.qview.HtmlSurveyState;
import quabedex.html.qview.LayoutCell;

public class JsonScreen extends JsonQElement {

  private List<JsonQuestion> screenContent;
  private String cancelbutton;
  private String backbutton;
  private String continuebutton;
  private Integer autoforward;
  private String autoforwardUrl;
  private Boolean isFinishedScreen;
  private List<List<JsonScreenElement>> screenLayout;
  private Integer finishCode;
  private String message;
  private Map<String, String> params;
  private String method;
  private String servlet;
  private Map<String, String> placeholder;
  private Map<Integer, String> cancelmenu;
  private Integer process;
  protected String htmlPreLabels;
  protected List<JsonLabelEntity> htmlLabels;
  protected String htmlPostLabels;
  private List<String> exception;
  private List<String> errorMessages;

  public JsonScreen(Screen2 S, boolean set) {
    super(S, set);
    screenContent = new LinkedList<>();
    screenLayout = new LinkedList<>();
    // Each run of line breaks becomes one space and the text is trimmed; an empty result becomes
    // null, so "Hi\r\nthere\n" gives "Hi there".
    text = S.getQuestionText(set).replaceAll("[\\r\\n]+", " ").trim();
    if (text.length() == 0) {
      text = null;
    }
    // Help texts are read only when the context enables them; otherwise they keep what the
    // superclass constructor set.
    if (S.getContext().isShowHelpText()) {
      preHelptext = S.getPreHelpText(set).replaceAll("[\\r\\n]+", " ").trim();
      if (preHelptext.length() == 0) {
        preHelptext = null;
      }
      postHelptext = S.getPostHelpText(set).replaceAll("[\\r\\n]+", " ").trim();
      if (postHelptext.length() == 0) {
        postHelptext = null;
      }
    }
    if (S.getContext().isShowInterviewerHelpText()) {
      preInterviewerHelptext = S.getPreInterviewerHelpText(set).replaceAll("[\\r\\n]+", " ")
          .trim();
      if (preInterviewerHelptext.length() == 0) {
        preInterviewerHelptext = null;
      }
      postInterviewerHelptext = S.getPostInterviewerHelpText(set)
          .replaceAll("[\\r\\n]+", " ").trim();
      if (postInterviewerHelptext.length() == 0) {
        postInterviewerHelptext = null;
      }
    }
    // pre html
    htmlPreLabels = S.getHtmlPre(set).replaceAll("[\\r\\n]+", " ").trim();
    if (htmlPreLabels.length() == 0) {
      htmlPreLabels = null;
    }
    // get handler labels 
    boolean c = set;
    ElementGroup e = S.getHandler();
    // Handler labels are gathered only when the handler has children, and an empty result is reset
    // to null.
    if (e != null && e.childCount() > 0) {
      htmlLabels = new LinkedList<>();
      JsonLabelgroup.addLabels(e, htmlLabels, c);
      if (htmlLabels.isEmpty()) {
        htmlLabels = null;
      }
    }
    htmlPostLabels = S.getHtmlPost(set).replaceAll("[\\r\\n]+", " ").trim();
    if (htmlPostLabels.length() == 0) {
      htmlPostLabels = null;
    }
    // screen layout rows
    if (S.getContent() instanceof BlockContainer) {
      BlockContainer C = (BlockContainer) S.getContent();
      Map<Integer, List<LayoutCell>> rows = new LinkedHashMap<>();
      C.collectRows(rows, 0, C.getElementCount(), false);
      List<JsonScreenElement> jse;
      for (List<LayoutCell> row : rows.values()) {
        jse = new LinkedList<>();
        for (LayoutCell U : row) {
          jse.add(new JsonScreenElement(U.getElement().getQuestion().getName(), U.getColumn(), U.getRow()));
        }
        screenLayout.add(jse);
      }
    }
    for (AbstractQuestion2 q : S.getQuestions()) {
      // When set is false and filters are not ignored, invalid questions are skipped; when set is
      // true, every question is kept.
      if (!set && !S.getContext().isIgnoreFilter()) {
        if (!q.isValid()) {
          continue;
        }
      }
      screenContent.add(new JsonQuestion(q, S, set));
    }
  }

  /**
   * additional nav form elements
   *
   * @param S
   * @param finished
   */
  public final void fillNavigation(Screen2 S, boolean finished) {
    // if finished, only flag the screen
    if (finished) {
      isFinishedScreen = finished;
      // if not - fill navigation and meta
    } else {
      ContentBase C0, C1, C2;
      SurveyInterview I = S.getContext();
      // The definition must be an HtmlSurveyState or the cast throws; i is the screen index used
      // for every per-screen lookup below.
      HtmlSurveyState H = (HtmlSurveyState) S.getDefinition();
      int i = S.getIndex();
      boolean isC, isB, isC2;
      isC = H.isShowContinue(i);
      isB = H.isShowBack(i);
      isC2 = H.isShowCancel(i);
      // The three label elements are registered even when their button stays hidden; for screen
      // "q1" the names are "q1_qscr_cont", "q1_qscr_back" and "q1_qscr_cancel".
      C0 = I.addTextElement(this.name + "_qscr_" + "cont", H.getContinueLabel(i));
      C1 = I.addTextElement(this.name + "_qscr_" + "back", H.getBackLabel(i));
      C2 = I.addTextElement(this.name + "_qscr_" + "cancel", H.getCancelLabel(i));
      // make conditions if needed
      FilterCondition Fc = null, Fb = null, Fd = null;
      String s;
      // A condition is built only when a condition string exists; without one, an enabled button
      // is shown unconditionally.
      if ((s = H.getContinueCondition(i)) != null) {
        Fc = new FilterCondition(s);
        Fc.init(I);
      }
      if ((s = H.getBackCondition(i)) != null) {
        Fb = new FilterCondition(s);
        Fb.init(I);
      }
      if ((s = H.getCancelCondition(i)) != null) {
        Fd = new FilterCondition(s);
        Fd.init(I);
      }
      // fill in and evaluate
      List<Expression> L;
      // fill in form keys 
      this.method = "POST";
      this.servlet = "SurveyServlet";
      putParam("action", "next");
      putParam("qname", name);
      putParam("survey", S.getSurveyTitle());
      putParam("respid", S.getRandomId());
      putParam("lfd", S.getCaseId());
      putParam("_rpass", I.getRandomId());
      // The flags value is sent as its string form.
      putParam("yOffset", S.getFlags() + "");
      // servername is added only when isNullOrEmpty reports false for the server name.
      if (!CapiActionHandler.isNullOrEmpty(I.getServerName())) {
        putParam("servername", I.getServerName());
      }
      // additional templates 
      for (int j = 1; j < 9; j++) {
        String tn = "template" + j;
        String tv = ((TextElement) S.getContext().getVariable(tn)).getText();
        if (this.placeholder == null) {
          this.placeholder = new HashMap<>();
        }
        this.placeholder.put(tn, tv);
      }
      // Each button label is set only when the button is enabled and its condition holds;
      // otherwise the field stays null.
      if (isC) {
        Boolean b = (Fc == null || Fc.evaluate());
        if (b) {
          this.continuebutton = C0.toString();
        }
      }
      if (isB) {
        Boolean b = (Fb == null || Fb.evaluate());
        if (b) {
          this.backbutton = C1.toString();
        }
      }
      if (isC2) {
        Boolean b = (Fd == null || Fd.evaluate());
        if (b) {
          this.cancelbutton = C2.toString();
          // cancel menu
          L = H.getCancelMenuItems(i);
          if (L != null) {
            this.putCancelMenuItem(99999, H.getCancelMenuLabel());
            for (int j = 0; j < L.size(); j++) {
              this.putCancelMenuItem((j + 1), L.get(j).toString());
            }
          }
        }
      }
      // Progress is the counter's percentage for this screen's position.
      this.process = I.getProgressCounter().getPercent(S.getPosition());
    }
  }

  /**
   * set autoforward url
   * @param s 
   */
  public final void setAutoforwardUrl(String s) {
    this.autoforwardUrl = s;
  }

  public final void setMessage(String M) {
    this.message = M;
  }

  public final void setAutoforward(Integer i) {
    this.autoforward = i;
  }

  /**
   * The map is created on first use, and a repeated key replaces the earlier value.
   */
  private void putParam(String k, String v) {
    if (this.params == null) {
      this.params = new HashMap<>();
    }
    this.params.put(k, v);
  }

  /**
   * Messages are kept in the order they are added.
   */
  public final void addErrorMessage(String s) {
    if (this.errorMessages == null) {
      this.errorMessages = new LinkedList<>();
    }
    this.errorMessages.add(s);
  }

  /**
   * A repeated key replaces the earlier entry.
   */
  private void putCancelMenuItem(int k, String v) {
    if (this.cancelmenu == null) {
      this.cancelmenu = new HashMap<>();
    }
    this.cancelmenu.put(k, v);
  }

  /**
   * Each call replaces any earlier list, with one string per stack frame; a null array throws.
   */
  public final void setException(StackTraceElement[] se) {
    this.exception = new LinkedList<>();
    for (StackTraceElement E : se) {
      this.exception.add(E.toString());
    }
  }

  public final void setFinishCode(Integer c) {
    this.finishCode = c;
  }

}
