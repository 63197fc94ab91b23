/*
 * Lists the user roles with a numeric code and a display label, and answers permission checks
 * against the rights that USERRIGHT.getInstance assigns to the role. The rights set is built on
 * the first check and then kept on the enum constant, so every caller asking about the same role
 * shares it. The numeric codes do not follow declaration order.
 */
package quabedex.base.enums;

import java.util.Set;

public enum USERROLE {
		full(1, "Admin"), 
		reduced(2, "Regular User"), 
		rep(10, "Reporting"),
		rep_export(6, "Reporting + Export"), 
		rep_data(8, "Reporting + Data-Edit"), 
		rep_quota(9, "Reporting + Quota-Edit"), 
		rep_export_data(4, "Rep + Exp + Data"), 
		rep_export_quota(5, "Rep + Exp + Quota"), 
		rep_data_quota(7, "Rep + Data + Quota"),
		rep_export_data_quota(3, "Rep + Exp + Data + Quota"),
		translator(11, "Translator");
		
	private int value;
	
	private String description;
	
	/**
	 * Stays null until the first hasRight or hasARight call fills it; both methods test for null
	 * before use.
	 */
	private Set<USERRIGHT> rights = null;
	
	private USERROLE(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public final int getValue() {
		return this.value;
	}
	
	public final String getDescription() {
		return this.description;
	}
	
	public final boolean hasRight(USERRIGHT right) {
		if (rights == null) {
			// initialize rights
			rights = USERRIGHT.getInstance(this); 
		}
		return rights.contains(right);
	}
	
	/**
	 * True as soon as any one of the given rights is held. Calling it with no arguments returns
	 * false.
	 */
	public final boolean hasARight(USERRIGHT... userrights) {
		if (rights == null) {
			// initialize rights
			rights = USERRIGHT.getInstance(this); 
		}
		for(USERRIGHT right : userrights) {
			if (rights.contains(right)) return true;
		}
		return false;
	}
	
	/**
	 * Prints "full", because Enum's default toString gives the constant name, not the description.
	 */
	public static void main(String... args) {
		USERROLE role = USERROLE.valueOf("full");
		System.out.println(role);
	}
}
