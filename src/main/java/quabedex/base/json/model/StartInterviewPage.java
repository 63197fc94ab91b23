/*
 * Holds the start interview page: fixed labels and tooltips for starting an interview in test,
 * single or multi mode and for a robot section. It also keeps the survey name, the server name and
 * the name of the respondent ID parameter. None of the private fields has a getter, so outside
 * code reads them only by reflection. The constructor takes from the build flags whether the robot
 * section shows, and it keeps the empty default server name when given null.
 */
package quabedex.base.json.model;

import quabedex.base.Ressources;
import quabedex.base.BuildFlags;
import quabedex.base.CSS_CLASS;
import quabedex.base.enums.UI_PAGE;

public class StartInterviewPage extends Base
{
  private static final long serialVersionUID = 4722769355746021152L;

  @SuppressWarnings("unused")
  private final String cssTable = Ressources.cssClassName(CSS_CLASS.START_TABLE);

  @SuppressWarnings("unused")
  private String idparam = "RespID";

  @SuppressWarnings("unused")
  private final String mainHeader = "Start interview";
  @SuppressWarnings("unused")
  private String servername = "";
  @SuppressWarnings("unused")
  private String survey;
  @SuppressWarnings("unused")
  private final String txtDefines = "Defines";
  @SuppressWarnings("unused")
  private final String txtDefinesInfo = "Here you can enter start defines for your interview.<br>Please use spaces to separate several defines.";
  @SuppressWarnings("unused")
  private final String txtId = "ID";
  @SuppressWarnings("unused")
  private final String txtIdInfo = "Here you can enter the respondent Id to use.<br>Please only use a-z A-Z 0-9 without any spaces.<br>For the testmode Ids are optional.";

  @SuppressWarnings("unused")
  private final String txtMissingId = "Please enter an ID.";
  @SuppressWarnings("unused")
  private final String txtStartTest = "Test mode";
  @SuppressWarnings("unused")
  private final String txtStartSingle = "Single mode";
  @SuppressWarnings("unused")
  private final String txtStartMulti = "Multi mode";
  
  @SuppressWarnings("unused")
  private boolean showRobot;
  @SuppressWarnings("unused")
  private final String txtRobot = "Q. Robot (Using InternetExplorer x64)";
  @SuppressWarnings("unused")
  private final String txtStartRobot = "Run robot";
  @SuppressWarnings("unused")
  private final String txtRobotDelay = "Delay in ms";
  @SuppressWarnings("unused")
  private final String txtRobotDelayTT = "Defines how long the robot has to wait after the screen finished loading and before capturing the browser's content.<br>This can be used if you have screens that are showing contents with a delay.";
  @SuppressWarnings("unused")
  private final String txtRobotUrl = "Entry URL";
  @SuppressWarnings("unused")
  private final String txtRobotUrlMissing = "Please enter an URL";
  @SuppressWarnings("unused")
  private final String txtRobotUrlTT = "Please enter the full URL that you would use to start the interview.<br>Make sure to ignore filter, assert and nomissing to let the robot pass the full questionnaire.";
  @SuppressWarnings("unused")
  private final String txtRobotWidth = "Browser width";

  
  public StartInterviewPage(String survey, String servername)
  {
    super(UI_PAGE.startinterview);
    this.survey = survey;
    this.showRobot = BuildFlags.isClientBuild();
    if (servername != null) {
      this.servername = servername;
    }
  }
  public final void setIdParam(String idParam)
  {
    // Accepts any value, including null, with no check against the ID characters described in
    // txtIdInfo.
    this.idparam = idParam;
  }

}
