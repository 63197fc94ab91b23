/*
 * View factory whose two creation methods both return a PassCheckScreen, so the qname and
 * random-pass checks apply to every screen it builds. writeScreen sends the screen state as one
 * JSON object through Gson, carrying navigation, the finish code, an optional autoforward, a
 * warning and an info message. toFrameJson wraps a page string in a ResponseFrame.
 */
package quabedex.html.screen;

import com.google.gson.Gson;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.PrintWriter;
import java.util.Map;

import quabedex.base.AbstractQuestion2;
import quabedex.base.ForwardEntity;
import quabedex.base.QuestionDefinition;
import quabedex.base.RessourceAccess;
import quabedex.base.Screen2;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;
import quabedex.base.TextPrinter;
import quabedex.base.json.export.JsonScreen;
import quabedex.base.json.model.ResponseFrame;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QViewFactory;

public final class ScreenRenderer extends QViewFactory {

   public ScreenRenderer(final TextPrinter printer) {
      super(printer);
   }

   /**
    * Takes the full screen definition and passes everything except access on to PassCheckScreen.
    */
   @Override
   public final Screen2 createScreen(final String screenName,
                                     final QuestionDefinition definition,
                                     final Token[] text,
                                     final Map<String,AbstractQuestion2> questions,
                                     final SurveyInterview runner,
                                     final RessourceAccess access,
                                     final ScreenDefinition screenDefinition) {
      return new PassCheckScreen(screenName,
                                 definition,
                                 text,
                                 questions,
                                 runner,
                                 access,
                                 screenDefinition);
   }

   /**
    * Builds a single-question screen, again guarded by the pass checks.
    */
   @Override
   public final Screen2 createQuestionScreen(final AbstractQuestion2 question,
                                     final SurveyInterview interview) {
      return new PassCheckScreen(question,
                                 interview);
   }

   @Override
   public final void writeScreen(final Screen2 screen2,
                                 final PrintWriter out,
                                 final String info,
                                 final String warning,
                                 final String errorMessage,
                                 final ForwardEntity forward,
                                 final int surveyStatus) {
      final JsonScreen output = new JsonScreen(screen2, false);
      // An exception while filling navigation or setting the finish code is not rethrown; its
      // stack trace goes into the output, so the client still gets a JSON reply.
      try {
         output.fillNavigation(screen2, true);
         output.setFinishCode(surveyStatus);
      } catch (Exception e) {
         output.setException(e.getStackTrace());
      }
      String url;
      // Autoforward is set only when a forward exists and its target value is non-empty; an empty
      // value leaves the output without autoforward fields.
      if ((forward != null) && ((url = forward.getHrValue()).length() > 0)) {
         output.setAutoforward(forward.getTargetIndex());
         output.setAutoforwardUrl(forward.getHrValue());
      }
      
      // The warning goes into the error message list and info into the single message field, and
      // isNullOrEmpty skips either one when null or empty.
      if (!CapiActionHandler.isNullOrEmpty(warning)){
         output.addErrorMessage(warning);
      }
      
      if (!CapiActionHandler.isNullOrEmpty(info)){
         output.setMessage(info);
      }
      out.write(new Gson().toJson(output));
   }

   @Override
   public final String toFrameJson(final String page) {
      // The page string is placed in a ResponseFrame and serialized as one JSON object.
      return new Gson().toJson(new ResponseFrame(page));
   }
}
