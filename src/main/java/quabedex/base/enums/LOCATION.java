package quabedex.base.enums;

/**
 * Folders of a survey that files can be read from or written to; the names are request parameter values.
 */
public enum LOCATION {doc, gtc, surveyroot, text}
