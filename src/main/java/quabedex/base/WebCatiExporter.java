/*
 * On execute, reads the CATI system variables from the survey stored by prepare, creates a WebCATI
 * session from them, and passes that session and the same variables to stopPlayback; prepare must
 * run first.
 */
package quabedex.base;

import de.jalvivan.q.webcati.WebCatiHandler;
import de.jalvivan.q.webcati.model.CatiSysVariables;

/**
 * Passes the CATI system variables to the WebCATI handler
 * 
 */

final class WebCatiExporter implements Action{
    private SurveyInterview survey;
    
    WebCatiExporter(){    	
    }
    
    @Override
    public final void prepare(SurveyInterview survey){
    	this.survey = survey;
    }
    
    @Override
    public final void execute(){
    	CatiSysVariables catiSysVariables = survey.getCatiSysVariables();

    	DataEntity webCati = WebCatiHandler.createSession(catiSysVariables);
    	
        WebCatiHandler.stopPlayback(webCati, catiSysVariables);
    }

}
