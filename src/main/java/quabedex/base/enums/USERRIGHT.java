/*
 * Defines the individual permission flags, each with a numeric code, and maps each user role to
 * the set of flags it grants. getInstance builds a new set on every call from a switch over the
 * role; USERROLE calls it once per role constant and keeps the result for later permission checks.
 */
package quabedex.base.enums;

import java.util.HashSet;
import java.util.Set;

public enum USERRIGHT {
	createsurvey(0),
	exportdata(1),
	viewserverstatus(2),
	editquota(3),
	viewreporting(4),
	viewallsurveys(5),
	editusers(6),
	editdatasets(7),
	editsurvey(8), 
	translate(9), 
	voting(10),
	license(11);
	
	private int value;
	
	private USERRIGHT(int value) {
		this.value = value;
	}
	
	public final int getValue() {
		return this.value;
	}
	
	/**
	 * Returns an empty set for a null role, and would also return one for any role that has no
	 * case in the switch. Every case adds rights only through the shared set, so a role added to
	 * USERROLE without a case here silently gets no rights.
	 */
	public static Set<USERRIGHT> getInstance(USERROLE role) {
		Set<USERRIGHT> rights = new HashSet<USERRIGHT>();
		if (role == null) return rights;
		switch(role) {
		    // Admins receive every constant declared above, currently twelve rights.
		    case full: 
		    	for(USERRIGHT right : USERRIGHT.values()) {
		    		rights.add(right);
		    	}
		    	break;
		    case rep: 
		    	rights.add(viewreporting);
		    	break;
		    case rep_export_data: 
		    	rights.add(viewreporting);
		    	rights.add(exportdata);
		    	rights.add(editdatasets);
		    	break;
		    // Regular users start from all twelve rights and lose viewallsurveys and license,
		    // leaving ten.
		    case reduced:
		    	for(USERRIGHT right : USERRIGHT.values()) {
		    		rights.add(right);
		    	}
		    	rights.remove(USERRIGHT.viewallsurveys);
		    	rights.remove(USERRIGHT.license);
		    	break;
		    case rep_export:
            	rights.add(viewreporting);
            	rights.add(exportdata);
            	break;
		    case rep_data:
            	rights.add(viewreporting);
            	rights.add(editdatasets);
            	break;
		    case rep_quota:
            	rights.add(viewreporting);
            	rights.add(editquota);
            	break;
		    case rep_export_quota:
            	rights.add(viewreporting);
            	rights.add(exportdata);
            	rights.add(editquota);
            	break;
		    case rep_data_quota:
            	rights.add(viewreporting);
            	rights.add(editdatasets);
            	rights.add(editquota);
            	break;
		    case rep_export_data_quota:
            	rights.add(editdatasets);
            	rights.add(editquota);
            	rights.add(exportdata);
            	rights.add(viewreporting);
            	break;
			case translator:
				rights.add(translate);
				break;
		}
		
		return rights;
	}
	
    @Override
    public final String toString() {
    	// Returns the bare constant name, e.g. "editquota", so string output never shows the
    	// numeric code.
    	return this.name();
    }
}
