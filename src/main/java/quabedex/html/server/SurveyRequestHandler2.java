package quabedex.html.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.HitCounter;
import quabedex.base.LineBuffer;
import quabedex.base.ProgressStatistics;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.User;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.FileUploadRequest;
import quabedex.base.datatransfer.requests.responses.SurveyUploadRequest;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.filter.SurveyFileFilter;

/**
 * handles the action2 sub-commands of an authenticated client
 * and the upload of surveys.
 *
 */

public final class SurveyRequestHandler2
{

	/** instance to caller. */
	private SurveyRequestHandler3 surveyServer;
	
	/** reference to resource access. */
	private RessourceAccess access;

	/**
	 * constructor.
	 * @param _surveyServer initiating survey server
	 */
	public SurveyRequestHandler2(final SurveyRequestHandler3 _surveyServer)
	{
		this.surveyServer = _surveyServer;
		this.access = this.surveyServer.getResourceAccess();
	}

	/**
	 * evaluate the parameter list after authentification.
	 * @param request server request
	 * @param response server response
	 * @throws IOException because of possible writing error
	 */
	@SuppressWarnings("unused")
	public final void handleRequest(HttpServletRequest request, HttpServletResponse response)
		throws IOException
	{
        String action2, accessKey, company, clientName, clientPass;
        PrintWriter out;
        
        // get authentication data
        company = request.getParameter("company");
        clientName = request.getParameter("clientname");
        clientPass = request.getParameter("clientpass");
        
        // creates dataref internally
        // will check user access from the set parameters
        User user = this.access.createDataRef(company, clientName, clientPass);
        // With failed authentication nothing is written back.
        if (user == null)
        {
        	return;
        }

		// detailed subcommand processing, not part of a specific session
		action2 = request.getParameter("action2");
		// Without action2 the request ends with no output.
		if (action2 != null)
		{
	        accessKey = request.getParameter("survey");

			if (action2.equals("getandroidsurveyzip"))
			{
				ServletOutputStream os = response.getOutputStream();
				if (!isOwnSurvey(user, accessKey))
				{
					// A single zero byte tells the client there is no package, both on refusal and
					// when no data is found.
					os.write(0);
					os.flush();
					return;
				}

				// zipped survey contents are defined here
				SurveyFileFilter filter = new SurveyFileFilter(accessKey, true, false, false, 
															   true, true, true, false, true);
				
				// request package that holds binary data of the survey
				byte[] pack = this.access.readFiles(accessKey, filter, true);
				if (pack == null)
				{
					os.write(0);
				}
				else
				{
					os.write(pack);
				}
	
				os.flush();
				return;
			}
			
			if (action2.equals("getsurveylist"))
			{
				out = response.getWriter();
				
				// possible parameter
				boolean activeOnly = request.getParameter("activeOnly") != null;
				User userDataRef = user;
				
				LineBuffer lb = this.access.loadValueOpt(userDataRef, activeOnly);
				int lines = lb.skipAll();
				// Text replies have this form: a line count, then the lines, then "valid" as the
				// last line.
				out.println(lines);
				
				lb.writeTo(out);
				out.println("valid");
				return;
			}

			if (action2.equals("getprojectstats"))
			{
				out = response.getWriter();
				if (!isOwnSurvey(user, accessKey))
				{
					// A refusal looks like an empty result: count 0 followed by "valid".
					out.println(0);
					out.println("valid");
					return;
				}
				writeProjectStats(accessKey, out);	
				return;
			}
			
			if (action2.equals("getquotalist"))
			{
				out = response.getWriter();
				if (!isOwnSurvey(user, accessKey))
				{
					out.println(0);
					out.println("valid");
					return;
				}
				writeQuotaList(accessKey, out);	
				return;
			}
			
			if (action2.equals("requestsurveyupload"))
			{
				out = response.getWriter();
				
	    			// check if parameters are ok
	    			boolean hasError = false;
	    			// The checks run in order, and the first one that sets hasError decides the
	    			// code; each later check is skipped.
	    			Ressources.SU_RETURN_CODE errorcode = Ressources.SU_RETURN_CODE.NACK;
	    			
	    			// test for missing rights - no access
	    			if (!hasError && !user.hasRight(USERRIGHT.editsurvey))
	    			{
	    				hasError = true;
	    				errorcode = Ressources.SU_RETURN_CODE.NO_ACCESS;
	    			}
	    			
	    			// survey directory does not exist yet - upload is allowed
	    			if (!hasError)
	    			{
	    				File f = new File(this.access.getVersion() + "/" + accessKey);
	    				if (!f.exists())
	    				{
	    					// A missing survey directory is the one case that answers ACK, meaning
	    					// the upload may proceed.
	    					hasError = true;
	    					errorcode = Ressources.SU_RETURN_CODE.ACK;
	    				}
	    			}
	    			
	    			// test for missing rights - no entry
	    			if (!hasError)
	    			{
	    				LineBuffer lb = this.access.loadValue(user);
	    				if (!lb.containsLine(accessKey))
	    				{
	    					hasError = true;
	    					errorcode = Ressources.SU_RETURN_CODE.NO_ACCESS;
	    				}
	    			}
	    			
	    			// test for survey already uploaded and active
	    			if (!hasError && this.access.hasEntry(accessKey))
	    			{
	    				hasError = true;
	    				errorcode = Ressources.SU_RETURN_CODE.SURVEY_ACTIVE;
	    			}
	    			
	    			// otherwise the survey exists
	    			if (!hasError)
	    			{
	    				// Reached only when the directory exists, the user lists the survey and it
	    				// is not active.
	    				hasError = true; 
	    				errorcode = Ressources.SU_RETURN_CODE.SURVEY_EXISTS;
	    			}

	    			// result handling
	    			if (hasError)
	    			{
	    				// echo back the result code
	    				out.println(errorcode);
	    				out.println("valid");
	    				return;
	    			}

				return;
			}
			
			
			
		}
	}
	

	
	/**
	 * check whether the survey is listed for the user.
	 * @param user user to check
	 * @param key survey key
	 * @return true if the user may access the survey
	 */
	private boolean isOwnSurvey(User user, String key)
	{
		LineBuffer lb = this.access.loadValue(user);
		return lb.containsLine(key);
	}

	/**
	 * print out statistics of selected project.
	 * @param prjKey key of project to handle
	 * @param out output stream for server response
	 */
	private void writeProjectStats(String prjKey, PrintWriter out)
	{
		// load input data
		LineBuffer projectContent = this.access.getValueOrNull(prjKey);
		LineBuffer statData = this.access.loadField(prjKey, "surveystats.cfg");

		LineBuffer aux = new LineBuffer();
		
		// return empty buffer if content/def is not available
		if (projectContent != null && statData != null)
		{
			// load data, parse it and write it to aux for later output
			ProgressStatistics stats = new ProgressStatistics(statData);
			stats.update(projectContent);
			
			aux.addLine("total " + stats.getTotalCount());
			
			aux.addLine("stats:");
			for (Iterator<HitCounter> hc = stats.getCounters(); hc.hasNext();)
			{
				HitCounter counter = hc.next();
				// Each counter line holds three fields: name, value and count.
				aux.addLine(counter.getName() + " " + counter.getValue() + " " + counter.getCount());
			}
			
			aux.addLine("complete:");
			for (Iterator<HitCounter> hc = stats.getCompleteCounters(); hc.hasNext();)
			{
				HitCounter counter = hc.next();
				aux.addLine(counter.getName() + " " + counter.getValue() + " " + counter.getCount());
			}
			
			aux.addLine("cancel:");
			for (Iterator<HitCounter> hc = stats.getCancelCounters(); hc.hasNext();)
			{
				HitCounter counter = hc.next();
				aux.addLine(counter.getName() + " " + counter.getValue() + " " + counter.getCount());
			}
		}
		
		// write back output data to client
		out.println(aux.skipAll());
		aux.writeTo(out);
		out.println("valid");
	}
	
	/**
	 * list all quotas for a questionnaire and their curent state.
	 * @param prjKey key of questionnaire to handle
	 * @param out output stream for server response
	 */
	private void writeQuotaList(String prjKey, PrintWriter out)
	{
		// select all quotas for questionnaire and print them out
		LineBuffer aux = new LineBuffer();

		LinkedList<QuotaEntity> quotas = this.access.listAllQuotas(prjKey);
		for (QuotaEntity qe : quotas)
		{
			// Two lines per quota, "name current target" and then the description; the count
			// printed later covers both.
			aux.addLine(qe.name + " " + qe.current + " " + qe.target);
			aux.addLine(qe.desc);
		}

		out.println(aux.skipAll());
		aux.writeTo(out);
		out.println("valid");
	}
	
	/**
	 * upload a survey to the survey server.
	 * @param projectKey key of survey to upload
	 * @param user to act for
	 * @param fileName file name passed with the requests
	 * @param surveyFile file to transfer
	 * @param overwrite flag passed to the file transfer request
	 * @return result code for caller
	 */
	public final Ressources.SU_RETURN_CODE uploadSurvey(String projectKey, User user,
						String fileName, File surveyFile, boolean overwrite)
	{
		// Stays NACK if the first request fails with an IOException, which the default branch then
		// returns.
		Ressources.SU_RETURN_CODE response = Ressources.SU_RETURN_CODE.NACK;
		
		// try to create new project
		SurveyUploadRequest srq;
		srq = new SurveyUploadRequest(projectKey, user.getCompany(), user.getName(), 
				user.getPassword(), fileName);
		try
		{
			// go for sync request - e.g. wait for end of action
			srq.send(this.surveyServer.createProxy());
			response = srq.getReturnCode();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		// option to overwrite existing project
		switch (response)
		{
			// Falls through on purpose: an existing survey also gets its zip uploaded, and the
			// overwrite flag sets the backup option.
			case SURVEY_EXISTS:
				// proceed
			case ACK:
				// import file for survey
				FileUploadRequest tsrq = new FileUploadRequest(FileTransferType.SURVEYZIP, projectKey, user.getCompany(), user.getName(), 
																user.getPassword(), fileName, surveyFile);
				tsrq.setBackup(overwrite);
				try
				{
					// The boolean send result maps to ACK or NACK. An IOException turns into
					// TRANSFER_ERROR instead.
					response = tsrq.send(this.surveyServer.createProxy()) ?
								Ressources.SU_RETURN_CODE.ACK : Ressources.SU_RETURN_CODE.NACK;
				}
				catch (IOException ex2)
				{
					response = Ressources.SU_RETURN_CODE.TRANSFER_ERROR;
				}

				return response;
				
			default:
				// return on error
				return response;
		}
	}

}
