/*
 * Script function that returns 1 when the resource access's isSameValue check accepts the media
 * file derived from the survey, the case and the argument variable, and 0 otherwise.
 */
package quabedex.base;

import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.misc.FileUtils;
import quabedex.base.tokenizer.Token;

final class MediaExistsCheck extends ArgVariable {
  MediaExistsCheck(final Token[] tokens,final SurveyInterview ri) {
    super(tokens,ri);
  }

  @Override
  public final Value getValue() {
    final RessourceAccess access=context.getResources();
    final String blockName = context.getSurveyName();
    final String  caseId=context.getCaseId(), surveyName=context.surveyContext.getSurveyName(), varName = ((QuestionVariable) argValue).getName();
    // The file name is built from the misc media type, the survey name, the case id and the
    // variable name; the extension of the argument's text is appended before the lookup under the
    // block name.
    final String fileName=FileUtils.buildMediaFileName(MEDIA_TYPE.misc,surveyName,caseId,  varName);
    return new Value(access.isSameValue(blockName,caseId,fileName.concat(FileUtils.extensionOf(argValue.getText())))?1:0);
  }
}
