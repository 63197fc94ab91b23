package quabedex.base.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quabedex.base.Variable;
import quabedex.base.SurveyInterview;
import quabedex.base.QuestionVariable;
import quabedex.base.QArray;
import quabedex.base.Value;

public class QJSONDataParser {

	/**
	 * 
	 * Parse variable value data as JSON and make up variable values.
	 * 
	 * @param data json text 
	 * @param interview the interview
	 * @throws JSONException occurring on import
	 */
	public static void parseVariables(String data, SurveyInterview interview) throws JSONException {
		JSONObject jsonObj = new JSONObject(data);
			
		applyJsonValues(jsonObj, interview);
	}

	/**
	 * 
	 * Parse JSON data and apply variable values.
	 * 
	 * @param data json text 
	 * @param interview the interview
	 * @throws JSONException occurring on import
	 */
	public static void parseData(String data, SurveyInterview interview) throws JSONException {
		JSONObject jsonObj = new JSONObject(data);
		
		applyJsonValues(jsonObj, interview);		
	}

	private static void applyJsonValues(JSONObject jobj, SurveyInterview interview) throws JSONException {
		String[] names = JSONObject.getNames(jobj);
		
		for (int i = 0; names != null && i < names.length; i++) {
			String name = names[i];
			if (name.equals("variables")) {
				Object vsub = jobj.get(name);
				// Exact class checks; a subclass would not match and the key would be ignored.
				if (vsub.getClass() == JSONObject.class) {
					JSONObject vobj = (JSONObject)vsub;
					String[] vnames = JSONObject.getNames(vobj);
					for (int vidx = 0; vnames != null && vidx < vnames.length; vidx++) {
						String vname = vnames[vidx];
						Object vval = vobj.get(vname);
												
						QuestionVariable qvar = interview.getVariable(vname);
						if (qvar != null) {
							// An array variable given a non-array value is left unchanged.
							if (qvar.isArray()) {
								// request array contents
								if (vval.getClass() == JSONArray.class) {
									// ok, have the array
									QArray qarr = (QArray)qvar; 
									JSONArray jarr = (JSONArray)vval; 
									
									// The array is cleared before filling, so values absent from
									// the JSON do not survive.
									qarr.clear();
									
									int len = jarr.length();
									for (int arridx = 0; arridx < len; arridx++) {
										String arrval = jarr.get(arridx).toString();
										
										// Each element must parse as a number or a
										// NumberFormatException aborts the rest of the import.
										double d = Double.parseDouble(arrval);
										// Array positions are 1-based: JSON index 0 goes to
										// position 1.
										qarr.render(new Value(d), arridx + 1);
									}
								}								
								
							}
							else {
								// Strings are assigned as text; any other type is converted
								// through its string form to a double.
								if (vval.getClass() == String.class) {
									// text variable
									qvar.setValue(vval.toString());
								}
								else {
									// should be a number
									double d = Double.parseDouble(vval.toString());
									qvar.setValue(new Value(d));
								}
							}
						}
					}
				}
			}
			else if (name.equals("rvars")) {
				// process runtime variable list
				Object vsub = jobj.get(name);
				if (vsub.getClass() == JSONArray.class) {
					JSONArray vobj = (JSONArray)vsub;

					int len = vobj.length();
					for (int rvidx = 0; rvidx < len; rvidx++) {
						// An element that is not an object fails this cast and aborts the import.
						JSONObject rvobj = (JSONObject)vobj.get(rvidx);
						
						String vname = rvobj.optString("name", null);
						String vexp = rvobj.optString("value", null);
						
						if (vname != null && vexp != null) {
							// ok, get variable and apply expression
							Variable v = interview.getVariable(vname);
							if (v != null) {
								v.setValue(vexp);
							}
						}
						
					}
				}
				
			}
			
		}		
	}

}
