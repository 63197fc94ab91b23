/*
 * Enumerates four viewing-time choices: first, last, all or none.
 */
package quabedex.base.enums;

public enum VIEWING_TIME {
	first, last, all, none;
}
