package quabedex.base.enums;

/**
 * Post edit modes; the names are script keywords.
 */
public enum POSTEDIT {none, all, opens}
