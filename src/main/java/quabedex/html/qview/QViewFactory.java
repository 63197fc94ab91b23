/*
 * Builds the HTML forms of screens and screen parts and writes a finished screen page. For choice,
 * numeric and grid questions the view class is chosen by a mode string that HtmlSurveyState gives
 * for the question's answer count. The mode is lower-cased, null counts as empty, and any
 * unmatched mode falls back to a default view. writeScreen gathers named entities (forward meta
 * tag, error block, inputs, survey name) into a NameTree, renders the template sections with them,
 * substitutes $surveyname in a second pass and writes the result to the PrintWriter.
 */
package quabedex.html.qview;

import java.io.PrintWriter;
import java.util.Map;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.AbstractQuestion2;
import quabedex.base.DataEntity;
import quabedex.base.ForwardEntity;
import quabedex.base.LineBuffer;
import quabedex.base.ListQuestion;
import quabedex.base.Logger;
import quabedex.base.LiteralString;
import quabedex.base.NameTree;
import quabedex.base.NamedValue;
import quabedex.base.NumQuestion;
import quabedex.base.OpenQuestion;
import quabedex.base.OpenTextQuestion;
import quabedex.base.QuestionDefinition;
import quabedex.base.QuestionMulti;
import quabedex.base.QuestionMultiGrid;
import quabedex.base.RessourceAccess;
import quabedex.base.Screen2;
import quabedex.base.ScreenDefinition;
import quabedex.base.ScreenPart;
import quabedex.base.SingleGridQuestion;
import quabedex.base.SingleQuestion;
import quabedex.base.StemQuestion;
import quabedex.base.SurveyInterview;
import quabedex.base.TextPrinter;
import quabedex.base.json.export.ElementList;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.qview.HTMLTools.MultiGridQType;
import quabedex.html.qview.HTMLTools.MultiQType;
import quabedex.html.qview.HTMLTools.NumQType;
import quabedex.html.qview.HTMLTools.SingleGridQType;
import quabedex.html.qview.HTMLTools.SingleQType;
import quabedex.html.qview.graphical.DecisionLab;
import quabedex.html.qview.graphical.HTMLSliderQ;
import quabedex.html.qview.graphical.MultiChoiceRenderer;
import quabedex.html.qview.graphical.MultiGridRenderer;
import quabedex.html.qview.graphical.NumericQuestionRenderer;
import quabedex.html.qview.graphical.PackagingRenderer;
import quabedex.html.qview.graphical.SingleGridRenderer;
import quabedex.html.qview.graphical.SingleQuestionRenderer;

@SuppressWarnings ("javadoc")
public class QViewFactory extends Logger
{
  public QViewFactory(TextPrinter tp)
  {
    super(tp);
  }
  

  
  @Override
  public Screen2 createScreen(String name,QuestionDefinition def,Token[] tokens,Map<String,AbstractQuestion2> forwardMap,SurveyInterview x,RessourceAccess ra,ScreenDefinition screendef)
  {
    return new HtmlScreen(name, def, tokens, forwardMap, x, ra,screendef);
  }

  @Override
  public Screen2 createQuestionScreen(AbstractQuestion2 q,SurveyInterview x)
  {
    return new HtmlScreen(q, x);
  }
  
  // Text passes through unchanged.
  @Override
  public String convertText(String input)
  {
    return input;
  }
  
  @Override
  public final ScreenPart parseScreenPart(Screen2 screen,Token[] tokens,
      Map<String,AbstractQuestion2> forwardMap,ScreenDefinition screendef,ElementList elements)
  {
    // Every screen part parsed here becomes a ProgressBar.
    return new ProgressBar(screen, tokens, forwardMap,screendef,this,elements);
  }
  
  @Override
  public final ScreenPart parseScreenPartAlt(Screen2 scr,Token[] tokens,Map<String,AbstractQuestion2> ehm, ScreenDefinition screendef,ElementList elementlist)
  {
    return new AlternateView(scr, tokens, ehm,screendef,this,elementlist);
  }
  
  @Override
  public final ScreenPart parseSingle(SingleQuestion question,ScreenDefinition options,SurveyInterview x)
  {
    // The cast assumes the interview's screen definition is always an HtmlSurveyState; any other one
    // throws ClassCastException here.
    HtmlSurveyState hs=(HtmlSurveyState)x.getScreenDefinition();
    // The mode is looked up by answer count, so questions with different answer counts can get
    // different views.
    String m = hs.getSingleQMode(question.getAnswerCount());
    SingleQType type = SingleQType.DEFAULT;
    // Null maps to "" so equals never throws, and matching ignores case: "GSingleQ" selects the
    // graphical view.
    String mode = m == null ? "" : m.toLowerCase();
    if (mode.equals("gsingleq"))
      type = SingleQType.GRAPHICAL;
    QuestionView qv = null;
    switch (type)
    {
      case GRAPHICAL:
        qv = new SingleQuestionRenderer(question,options);
        break;
      default:
        qv = new ChoiceView(question,options);
    }
    return qv;
  }
  
  @Override
  public final ScreenPart parseMulti(QuestionMulti question,ScreenDefinition options,SurveyInterview x)
  {
    HtmlSurveyState hs=(HtmlSurveyState)x.getScreenDefinition();
    String m = hs.getMultiQMode(question.getAnswerCount());
    MultiQType type = MultiQType.DEFAULT;
    // The modes are distinct strings, so at most one of the following checks matches.
    String mode = m == null ? "" : m.toLowerCase();
    if (mode.equals("gmultiq"))
      type = MultiQType.GRAPHICAL;
    if (mode.equals("packagingq"))
      type = MultiQType.PACKAGING;
    if (mode.equals("decisionlab"))
      type = MultiQType.DECISIONLAB;
    QuestionView qv;
    switch (type)
    {
      case DECISIONLAB:
        qv = new DecisionLab(question,options,x);
        break;
      case GRAPHICAL:
        qv = new MultiChoiceRenderer(question, options);
        break;
      case PACKAGING:
        qv= new PackagingRenderer(question, options);
        break;
      default:
        // Any other mode, including an empty one, gets the checkbox view.
        qv = new CheckboxQuestionView(question,options);
    }
    return qv;
  }
  


  @Override
  public final ScreenPart parseOpen(OpenQuestion question,ScreenDefinition options)
  {
    return  new OpenQuestionView(question, options);
  }
  
  @Override
  public final ScreenPart parseStem(StemQuestion question,ScreenDefinition options)
  {
    return new TextView(question,options);
  }
  
  @Override
  public final ScreenPart parseNum(NumQuestion question, ScreenDefinition options,SurveyInterview x)
  {
    HtmlSurveyState hs=(HtmlSurveyState)x.getScreenDefinition();
    String g = hs.getNumQMode(question.getAnswerCount());
    NumQType type = NumQType.DEFAULT;
    // Same normalization as the other parse methods; "gnumq" and "sliderq" each pick their own
    // renderer.
    String mode = g == null ? "" : g.toLowerCase();
    if (mode.equals("gnumq"))
      type = NumQType.GNUMQ;
    if (mode.equals("sliderq"))
      type = NumQType.SLIDER;
    if (mode.equals("rankingq"))
      type = NumQType.RANKING;
    NumericQuestionView nv;
    switch (type)
    {
      case GNUMQ:
        nv = new NumericQuestionRenderer(question, options,x);
        break;
      case SLIDER:
        nv = new HTMLSliderQ(question, options,x);
        break;
      default:
        nv=new NumericQuestionView(question, options);
    }
    return nv;
  }
  
  @Override
  public final ScreenPart parseSingleGrid(SingleGridQuestion question,ScreenDefinition options,SurveyInterview x)
  {
    HtmlSurveyState hs=(HtmlSurveyState)x.getScreenDefinition();
    String g = hs.getSingleGridQMode(question.getAnswerCount());
    SingleGridQType type = SingleGridQType.DEFAULT;
    String mode = g == null ? "" : g.toLowerCase();
    if (mode.equals("gsinglegridq"))
      type = SingleGridQType.GRAPHICAL;
    QuestionView qv;
    switch (type)
    {
      case GRAPHICAL:
        qv = new SingleGridRenderer(question,options);
        break;
      default:
        // The default single-grid view is GraphicalQuestionView, which also receives the
        // interview.
        qv=new GraphicalQuestionView(question, options,x);
    }
    return qv;
  }
  
  @Override
  public final ScreenPart parseMultiGrid(QuestionMultiGrid question,ScreenDefinition options,SurveyInterview x)
  {
    HtmlSurveyState hs=(HtmlSurveyState)x.getScreenDefinition();

    String g = hs.getMultiGridQMode(question.getAnswerCount());
    MultiGridQType type = MultiGridQType.DEFAULT;
    String mode = g == null ? "" : g.toLowerCase();
    if (mode.equals("gmultigridq"))
      type = MultiGridQType.GRAPHICAL;
    QuestionView qv;
    switch (type)
    {
      case GRAPHICAL:
        qv = new MultiGridRenderer(question,options);
        break;
      default:
        // Unmatched modes get MultiGridQView, which reads its own selection and grid modes from
        // the screen definition.
        qv = new MultiGridQView(question,options,x);
    }
    return qv;
  }

  @Override
  public final ScreenPart parseOpenText(OpenTextQuestion q,ScreenDefinition o)
  {
    return new OpenTextView(q,o);
  }

  @Override
  public final ScreenPart parseList(ListQuestion q,ScreenDefinition o)
  {
    return new FileUpload(q,o);
  }
   
  @Override
  public void writeScreen(Screen2 scr,PrintWriter w,String buttons,String fehler,String surveyname,ForwardEntity forwent,int fincode)
  {
    HtmlSurveyState def=(HtmlSurveyState)scr.getDefinition();
    
    TemplateSections setup=def.getSections();
    NameTree nt=new NameTree();

    // The forward meta tag is added only when an entity is given and its hr value is non-empty;
    // the target index sits in the delay position, e.g. 3 and "next.html" give content='3;
    // url=next.html'.
    if(forwent!=null)
    {
      String fwd=forwent.getHrValue();
      if(fwd.length()>0)
      {  
        DataEntity meta=new DataEntity("@forward","<meta http-equiv='refresh' content='"+forwent.getTargetIndex()+"; url="+forwent.getHrValue()+"'>");
  
        nt.add(meta);
      }  
    }  
    
    // An error adds the wrapped message and an empty end marker; without one neither name is
    // bound.
    if(!CapiActionHandler.isNullOrEmpty(fehler))
    {
      String errstr=QuestionnaireView.wrapElement(HTMLTag.DIV, fehler, CSSClass.QERROR);
      DataEntity werr=new DataEntity("@error",errstr);
  
      nt.add(werr);
      DataEntity endError=new DataEntity("@end_error","");
      nt.add(endError);
    }  
    
    LineBuffer lb=new LineBuffer();
    // The hidden field sends fincode back with the form submission.
    lb.addLine("<input type='hidden' name='qfinishcode' value='"+fincode+"'>");
    lb.addLine(buttons);
    // The forward entity's T value follows the buttons only when an entity is present.
    if(forwent!=null)
      lb.addLine(forwent.getTValue());
    
    DataEntity butts=new DataEntity("@input",lb.toString());
    nt.add(butts);
    
    // Bound to an empty string.
    DataEntity giftelement=new DataEntity("@dummy","");
    nt.add(giftelement);
    
    DataEntity surname=new DataEntity("@surveyname",surveyname);
    nt.add(surname);
    
    // Template placeholders are filled from the names collected above.
    LineBuffer lb1=setup.render(nt);


    NamedValue sn=new NamedValue("$surveyname", new LiteralString(null, surveyname));
    NameTree posttree=new NameTree();
    posttree.add(sn);
    // A second pass replaces $surveyname with the literal survey name in the rendered output.
    LineBuffer lb2=lb1.substitute(posttree);
    lb2.writeTo(w);
  }
}
