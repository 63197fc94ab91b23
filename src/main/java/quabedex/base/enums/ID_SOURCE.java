package quabedex.base.enums;

/**
 * Source of the respondent ids of a survey.
 */
public enum ID_SOURCE {database}
