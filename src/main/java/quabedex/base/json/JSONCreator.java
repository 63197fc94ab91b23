/*
 * Produces JSON text for survey requests as lines in a LineBuffer, with buildResource picking one
 * builder from a mode string. Survey statistics, quota summaries, survey lists and data lists are
 * assembled by string concatenation. Filtered lists, survey content, survey data and raw data load
 * the survey through a QuestionnaireView, restore stored cases into its runtime and serialize the
 * result with Gson pretty printing. All builders share the RessourceAccess taken from the owning
 * handler at construction. Builders that catch exceptions print the stack trace and return
 * whatever lines they had written by then.
 */
package quabedex.base.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.DataIdentifier;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.FilterCondition;
import quabedex.base.SurveyState;
import quabedex.base.SurveyInterview;
import quabedex.base.QuestionVariable;
import quabedex.base.User;
import quabedex.base.HitCounter;
import quabedex.base.LineBuffer;
import quabedex.base.ProgressStatistics;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.reporting.JBlock;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.json.reporting.JInterview;
import quabedex.base.json.reporting.JVar;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.SurveyRequestHandler3;

/**
 * 
 * Builds JSON formatted resources.
 * 
 */
public class JSONCreator {
	
	/**
	 * Fetched once from the owner in the constructor and used by every builder afterwards.
	 */
	private RessourceAccess ressourceAccess;
	
	private SurveyRequestHandler3 owner;
	
	/**
	 * The owner must be non-null, since its resource access is read immediately; it is also handed
	 * to every QuestionnaireView created here.
	 */
	public JSONCreator(SurveyRequestHandler3 owner) {
		this.owner = owner;
		this.ressourceAccess = this.owner.getResourceAccess();
	}
	
	/**
	 * 
	 * The actual JSON content generation.
	 * 
	 * @param project name of survey
	 * @param mode operation mode: datalist, quotasummary, ...
	 * @param hint operation dependent hint: record id (lfd) for surveydata and rawdata
	 * @param filter data filter (as expression) 
	 * @param condIdx operation dependent parameter: space separated variable names for surveydata
	 * @param screenId screen id applied to the survey content
	 * @param user the effective user
	 * @return buffered result
	 */
	public final LineBuffer buildResource(String project, 
			 							   String mode, 
									       String hint, 
									       String filter,
									       String condIdx,
									       String screenId, 
									       User user) {
		// Remains null when the mode matches none of the branches, so unknown modes yield a null
		// result rather than an empty buffer.
		LineBuffer result = null;
		
		String userid = user.getId();
		
		// Used only by the quotasummary mode, where it limits the output to quotas assigned to
		// this user.
		boolean isReporter = user.hasRight(USERRIGHT.viewreporting);
		
		// When either the survey data or its surveystats.cfg cannot be loaded, this mode returns
		// an empty buffer with no braces at all.
		if (mode.equals("surveystats")) {
			LineBuffer raw = new LineBuffer();
			
			LineBuffer data = ressourceAccess.getValueOrNull(project);
			LineBuffer cfg = ressourceAccess.loadField(project, "surveystats.cfg");
			
			if (data != null && cfg != null) {
				ProgressStatistics stats = new ProgressStatistics(cfg);
				stats.update(data);
				
				raw.addLine("{");
				raw.addLine("   \"project\": \"" + project + "\",");
				raw.addLine("   \"title\": \"" + ressourceAccess.getLabel(project) + "\",");
				
				raw.addLine("   \"summary\": [");
				// The summary percentages are relative to the total count; sum is reassigned below
				// so that the cancelled and completed percentages use their own totals.
				int sum = stats.getTotalCount();
				Iterator<HitCounter> statIter = stats.getCounters();
				while (statIter.hasNext()) {
					HitCounter hc = statIter.next();
					String key = hc.getName();
					int hcval = hc.getCount();
					// Percentage of the section total, e.g. 25 of 200 gives 12.5; a zero total
					// gives 0.
					float hcpercval = sum != 0 ? hcval / (float)sum * 100 : 0;
					// A comma is appended only while the iterator has more counters, so the last
					// object in the array carries none.
					String line = "      { \"key\": \"" + key + "\", \"label\": \"" + hc.getValue() + "\", \"abs\": " + hcval + ", \"prz\": " + hcpercval + " }";
					if (statIter.hasNext()) {
						line += ",";
					}
					raw.addLine(line);
				}
				raw.addLine("   ],");

				raw.addLine("\n   \"cancelled\": [");
				// Cancelled percentages are shares of all cancellations, e.g. 3 of 12 cancelled
				// interviews gives 25.0.
				sum = stats.getCancelledCount();
				statIter = stats.getCancelCounters();
				while (statIter.hasNext()) {
					HitCounter hc = statIter.next();
					int hcval = hc.getCount();
					float hcpercval = sum != 0 ? hcval / (float)sum * 100 : 0;
					String line = "      { \"label\": \"" + hc.getValue() + "\", \"abs\": " + hcval + ", \"prz\": " + hcpercval + " }";
					if (statIter.hasNext()) {
						line += ",";
					}
					raw.addLine(line);
				}
				raw.addLine("   ],");

				raw.addLine("\n   \"completed\": [");
				sum = stats.getFinishedCount();
				statIter = stats.getCompleteCounters();
				while (statIter.hasNext()) {
					HitCounter hc = statIter.next();
					int hcval = hc.getCount();
					float hcpercval = sum != 0 ? hcval / (float)sum * 100 : 0;
					String line = "      { \"label\": \"" + hc.getValue() + "\", \"abs\": " + hcval + ", \"prz\": " + hcpercval + " }";
					if (statIter.hasNext()) {
						line += ",";
					}
					raw.addLine(line);
				}
				// The completed array is the last member, so it closes without a trailing comma
				// before the final brace.
				raw.addLine("   ]");

				raw.addLine("}");
			}
						
			result = raw;
		}
		else if (mode.equals("quotasummary")) {
			result = buildQuotaSummary(project, userid, isReporter);
		}
		else if (mode.equals("surveylist")) {
			result = buildSurveyList(user);
		}
		else if (mode.equals("datalist")) {
			result = buildDataList(project);
		}
		else if (mode.equals("filtereddatalist")) {
			result = buildFilteredDataList(project, filter);
		}
		else if (mode.equals("surveycontent")) {
			result = buildSurveyContent(project, screenId);
		}
		else if (mode.equals("surveydata")) {
			// For this mode, hint carries the record id (lfd) and condIdx carries the
			// space-separated variable names to append.
			result = buildSurveyData(project, hint, condIdx);
		}
		else if (mode.equals("rawdata")) {
			result = buildRawData(project, hint);
		}
		
		return result;
	}
	
	/**
	 * 
	 * Builds JSON object - holding information about specified survey's quotas.
	 * 
	 * @param surveyname survey name
	 * @param userid user id
	 * @param isReporter true, if caller is a reporter user
	 * @return buffered lines
	 */
	private LineBuffer buildQuotaSummary(String surveyname, String userid, boolean isReporter) {
		// The opening brace is written before the try, so a failure part way through returns an
		// unclosed object.
		LineBuffer output = new LineBuffer();		
		try {
			output.addLine("{");
			
			Set<String> quotas = null; 
			// Each line of this source starts with a quota name followed by user ids. A quota is
			// collected when the current user is listed, e.g. "q1 alice bob" with userid bob adds
			// q1.
			LineBuffer quotaLiterals = ressourceAccess.loadOriginal(surveyname);
			if (quotaLiterals != null) {
				quotas = new HashSet<String>();
				quotaLiterals.rewind();
				while (quotaLiterals.hasNext()) {
					String l = quotaLiterals.nextLine();
					Token[] t = Token.parse(l);
					// A line with only a quota name assigns that quota to nobody.
					if (t.length > 0) {
						String key = t[0].getText();
						if (t.length > 1) {
							for (int i = 1; i < t.length; i++) {
								String name = t[i].getText();
								if (name.equals(userid)) {
									quotas.add(key);
								}
							}
						}
					}
				}
			}
			
			List<QuotaEntity> qlist = ressourceAccess.listAllQuotas(surveyname);
			LineBuffer groupbuf     = ressourceAccess.loadField(surveyname, "quotagroups.lst");
			int len = qlist.size();
			// With no quotas the result is just "{" and "}", with no quota member.
			if (len > 0) {
				String defEntries = "";
				
				// Keyed by quota name, so a duplicate name keeps the last entity, and iteration is
				// alphabetical.
				Map<String, QuotaEntity> qemap = new TreeMap<String, QuotaEntity>();
				for (QuotaEntity qe : qlist) {
					// Reporters are restricted only when the assignment source exists; without it
					// they, like every non-reporter, see all quotas.
					if (isReporter && quotaLiterals != null) {
						if (!quotas.contains(qe.getName())) continue;
					}
					qemap.put(qe.getName(), qe);
					// The space-separated name list is needed only when no quotagroups.lst exists,
					// because it becomes the entry list of the synthetic group.
					if (groupbuf == null) {
						defEntries += " " + qe.getName();
					}
				}
				if (groupbuf == null) {
					// build default group holding all quotas
					groupbuf = new LineBuffer();
					// Follows the group line layout QuotaSpec reads: name, hint, title, then quota
					// names, e.g. default "default" "default" q1 q2.
					groupbuf.addLine("default \"default\" \"default\"" + defEntries);
				}

					
				output.addLine("   \"quota\":");	
				output.addLine("   [");
				
				groupbuf.rewind();
								
				while (groupbuf.hasNext()) {
					String groupline = groupbuf.nextLine();
									
					// A group line with fewer than three tokens leaves entries null, so the rewind
					// below throws and the catch ends the output early.
					QuotaSpec qs = new QuotaSpec(groupline);
					output.addLine("      {");
					
					output.addLine("         \"name\": \"" + qs.name + "\",");
					
					output.addLine("         \"title\": \"" + qs.title + "\",");
					
					output.addLine("         \"hint\": \"" + qs.hint + "\",");
					
					output.addLine("         \"entries\":");
					
					output.addLine("         [");
										
					boolean firstEntry = true;
					qs.entries.rewind();
					while (qs.entries.hasNext()) {
						// An entry missing from qemap, such as one filtered out for a reporter,
						// gives null here and is skipped.
						QuotaEntity qe = qemap.get(qs.entries.nextLine());
						if (qe == null) continue;
						
						String qdesc = "";
						if (qe.desc != null) {
							qdesc = qe.desc;
						}
								
						// The separator is written before an entry rather than after, because
						// skipped entries make it unknown whether another entry follows;
						// firstEntry suppresses it on the first one written.
						String quotaline = "            " + (firstEntry ? "" : ", ") + "{ \"label\": \"" + qe.name + "\", \"description\": \"" + qdesc + "\", \"current\": " + qe.current + ", \"target\": " + qe.target + " }";
						
						firstEntry = false;
						
						output.addLine(quotaline);				

							
					}
					
					output.addLine("         ]");
					
					String ldata = "      }";
					// Groups are comma-separated by checking for another group line; a group whose
					// entries were all skipped still appears with an empty entries array.
					if (groupbuf.hasNext()) ldata += ",";
					
					output.addLine(ldata);
				}

				output.addLine("   ]");
			}
			
			output.addLine("}");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return output;
	}
	
	/**
	 * 
	 * Builds survey list JSON object.
	 * 
	 * @param user the assigning user
	 * @return buffered lines
	 */
	private LineBuffer buildSurveyList(User user) {
		// If no resource list exists for the user, the result is an empty object with no surveys
		// member.
		LineBuffer output = new LineBuffer();
		
        output.addLine("{");
		
		// get resource list
		LineBuffer resource = ressourceAccess.loadValue(user);
		if (resource != null) {
			String svals = "";
			resource.rewind();
			while (resource.hasNext()) {
				// Each line is quoted and joined with ", ", e.g. lines a and b give "surveys": [
				// "a", "b" ].
				svals += "\"" + resource.nextLine() + "\"";
				if (resource.hasNext()) svals += ", ";
			}			
			output.addLine("   \"surveys\": [ " + svals + " ]");
		}
		output.addLine("}");
		
		return output;
	}

	/**
	 * 
	 * Builds data list object, which holds all identifiers of specified survey
	 * 
	 * @param surveyname survey name
	 * @return buffered lines
	 */
	private LineBuffer buildDataList(String surveyname) {
		// A null identifier list gives an empty object; an empty list gives a data array
		// containing only whitespace.
		LineBuffer output = new LineBuffer();
		
        output.addLine("{");
		
		List<DataIdentifier> datalist = ressourceAccess.listIdentifiers(surveyname);		
				
		if (datalist != null) {
			String lval = "";
			Iterator<DataIdentifier> idIter = datalist.iterator();
			while (idIter.hasNext()) {
				DataIdentifier id = idIter.next();
				lval += "      { ";
				
				lval += "\"respid\": \"" + id.respid + "\", \"lfd\": \"" + id.lfd + "\", \"date\": \"" + id.date + "\"";
				
				lval += " }";
				
				if (idIter.hasNext()) {
					lval += ",\n";
				}
			}
			// The entries and their newlines go into a single buffer line, so the buffer's line
			// count does not match the printed lines.
			output.addLine("   \"data\": [\n" + lval + "\n   ]");
		}
		output.addLine("}");
		
		return output;
	}

	/**
	 * Keeps the identifiers of stored records for which the filter expression evaluates true,
	 * serialized as a Gson array. A null survey name yields "[]"; on an exception the array holds
	 * the matches found before the failure.
	 */
	private LineBuffer buildFilteredDataList(String surveyname, String filter) {
		LineBuffer output = new LineBuffer();
			
		List<DataIdentifier> filteredlist = new LinkedList<DataIdentifier>();
		
		try {		
			if (surveyname != null) {
				QuestionnaireView qv = new QuestionnaireView(owner, 
										 					  "", 
															  null,
				                                              surveyname, 
				                                              "9999", 
				                                              "9999", 
				                                              "",
				                                              "",
				                                              "",
				                                              null,
				                                              null);
				
				List<DataIdentifier> identifiers = ressourceAccess.listIdentifiers(surveyname);		
				
				if (identifiers != null) {
					// The condition is bound to the runtime once, before the loop; evaluate then
					// reads whichever case was most recently restored into that runtime.
					FilterCondition cond = new FilterCondition(filter);
					cond.init(qv.getRuntime());
					for (DataIdentifier i : identifiers) {
						SurveyState state = ressourceAccess.openSurvey(surveyname, 
																	    i.lfd, 
																	    true);
						if (state != null) {
							// Restoring replaces the runtime's values with this record's, so the
							// condition is tested against each record in turn; records whose state
							// cannot be opened are never matched.
							qv.getRuntime().restoreCase(state,null);
							if (cond.evaluate()) {
								filteredlist.add(i);
							}
						}
					}
				}			
				
			}

		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

        // Serialization sits outside the try, so output is produced even after an exception.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String json = gson.toJson(filteredlist);          		
		
        output.addLine(json);
				
		return output;
	}


	
	/**
	 * 
	 * Generate JSON object from specified survey.
	 * 
	 * @param surveyname survey name
	 * @param screenId - screen identifier for separation of screen contents
	 * @return buffered lines
	 */
	private LineBuffer buildSurveyContent(String surveyname, String screenId) {
		// Serializes the questionnaire structure as a JInterview wrapping the main block's report
		// tree. A null survey name, or an exception such as a failed cast, leaves the buffer
		// empty.
		LineBuffer output = new LineBuffer();
			
		try {		
			if (surveyname != null) {
				QuestionnaireView qv = new QuestionnaireView(owner, 
										 					 "", 
															 null,
				                                             surveyname, 
				                                             "9999", 
				                                             "9999", 
				                                             "",
				                                             "",
				                                             "",
				                                             null,
				                                             null);

				// The screenId parameter is passed here as the language to load before the report
				// tree is built.
				qv.getRuntime().loadLanguage(screenId);
				
				SurveyInterview interview = qv.getRuntime();
				
				JInterview jint = new JInterview();
				jint.setMainBlock((JBlock)interview.mainBlock.toReport());
				
		        Gson gson = new GsonBuilder().setPrettyPrinting().create();
		        String json = gson.toJson(jint);          		
				
		        output.addLine(json);
				
			}

		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return output;
	}

	/**
	 * Serializes the runtime's JSON data for the record lfd after restoring it. A missing survey
	 * name, record id or stored state leaves the buffer empty.
	 */
	private LineBuffer buildSurveyData(String surveyname, String lfd, String params) {
		LineBuffer output = new LineBuffer();
			
		try {		
			if (surveyname != null && lfd != null) {
				QuestionnaireView qv = new QuestionnaireView(owner, 
										 					 "", 
															 null,
				                                             surveyname, 
				                                             "9999", 
				                                             lfd, 
				                                             "",
				                                             "",
				                                             "",
				                                             null,
				                                             null);
				
				SurveyState state = ressourceAccess.openSurvey(surveyname, 
															    lfd, 
															    true);
				if (state != null) {
					qv.getRuntime().restoreCase(state,null);
					
					JDataObject dobj = qv.getRuntime().getJsonData();
					
					if (params != null) {
						// selected variables defined
						Token[] vs = Token.split(params, ' ');
						for (int i = 0; i < vs.length; i++) {
							QuestionVariable var = qv.getRuntime().getVariable(vs[i].getText());
							if (var != null) {
								JVar jv = new JVar();
								jv.setName(var.getName());
								jv.setValue(var.getValueText(false));
								// Requested variables are appended after the entries getJsonData
								// already supplied, holding their value text.
								dobj.getData().add(jv);
							}
						}
						
					}

			        Gson gson = new GsonBuilder().setPrettyPrinting().create();
			        String json = gson.toJson(dobj);          		
					
			        output.addLine(json);					
				}
				
			}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return output;
	}

	/**
	 * Restores the record lfd and serializes the runtime's variable data list; it follows the same
	 * empty-output rules as buildSurveyData.
	 */
	private LineBuffer buildRawData(String surveyname, String lfd) {
		LineBuffer output = new LineBuffer();
			
		try {		
			if (surveyname != null && lfd != null) {
				QuestionnaireView qv = new QuestionnaireView(owner, 
										 					 "", 
															 null,
				                                             surveyname, 
				                                             "9999", 
				                                             lfd, 
				                                             "",
				                                             "",
				                                             "",
				                                             null,
				                                             null);
				
				SurveyState state = ressourceAccess.openSurvey(surveyname, 
															    lfd, 
															    true);
				if (state != null) {
					qv.getRuntime().restoreCase(state,null);
					
					List<?> rawdata = qv.getRuntime().getVariableData();
					
			        Gson gson = new GsonBuilder().setPrettyPrinting().create();
			        String json = gson.toJson(rawdata);          		
					
			        output.addLine(json);					
				}
				
			}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return output;
	}


}
