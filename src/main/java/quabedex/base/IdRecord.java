package quabedex.base;

import quabedex.base.enums.IDSTATE;

/**
 * Request to resolve an ID. The field 'kind' is one of the constants defined in this
 * class and selects the list (respo or respm) the id is looked up in. The result is
 * returned in state, lfd and assigned.
 *
 */
public final class IdRecord {

	/**
	 * List to search in: RESPO_KIND or RESPM_KIND
	 */
	public int kind; // 1..Respo,2..Respm

	public IDSTATE state;

	public long lfd;

	public String id;

	public boolean assigned;

	/**
	 * Search as respondent multi (respm.lst)
	 */
	public static final int RESPM_KIND = 2;

	/**
	 * Search as respondent one (respo.lst)
	 */
	public static final int RESPO_KIND = 1;


	public IdRecord() {
		this.assigned = false;
	}
}
