/*
 * Exposes a pre-quota cell, named by prefix and attribute, as a question variable that has no
 * format and is not persisted. getValue and getUsedCount each call findCell on every read.
 * findCell creates a session from the interview's CATI system variables and queries the cell.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.webcati.WebCatiHandler;
import de.jalvivan.q.webcati.model.CatiSysVariables;
import de.jalvivan.q.webcati.model.PreQuotaCell;

final class PreQuotaVariable extends QuestionVariable {

	private String prefix, attribute;

	PreQuotaVariable(String prefix, String attribute, SurveyInterview iv) {
		super(prefix + "." + attribute, iv);
		// no format
		format = null;
		this.prefix = prefix;
		this.attribute = attribute;
	}

	@Override
	public final boolean isPersistent() {
		return false;
	}

	private PreQuotaCell findCell() {		
		CatiSysVariables vars = context.getCatiSysVariables();
		DataEntity s = WebCatiHandler.createSession(vars);
		if(s==null)
			return null;
		PreQuotaCell result = null;
		String prefixName = prefix, attributeName = attribute;
		// The lookup runs only when the session exists and the prefix, attribute, service,
		// customer and study are all non-empty; otherwise the result is null.
		if(vars!=null &&
				!CapiActionHandler.isNullOrEmpty(prefixName)&&
				!CapiActionHandler.isNullOrEmpty(attributeName)) {
			String caticat = vars.getCatiServ();
			String cid = vars.getCustomer();
			String stid = vars.getStudy();
			if(!CapiActionHandler.isNullOrEmpty(caticat)&&
					!CapiActionHandler.isNullOrEmpty(stid)&&
					!CapiActionHandler.isNullOrEmpty(cid)) {				
				result = WebCatiHandler.findPrequotaCell(caticat, s, prefixName, attributeName, cid, stid);
			}
		}
		return result;
	}

	@Override
	public final Value getValue() {
		PreQuotaCell cell = findCell();
		Value result = Value.missing();
		if(cell==null)
			return result;
		// A missing cell or a null count yields a missing value; otherwise the value is the
		// current count with success.
		Integer res = cell.getCurrentWithSuccess();
		if(res!=null)
			result = new Value(res.intValue());
		return result;
	}

	@Override
	public final int getUsedCount() {
		int res = 0;
		PreQuotaCell cell = findCell();
		// max count allowed or 0 if not found
		if(cell==null)
			return res;
		Integer total = cell.getTotalWanted();
		if(total!=null)
			res = total;
		return res;
	}
}
