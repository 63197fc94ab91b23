package quabedex.base.enums;

/**
 * Modes of respondent ids, read from the idmode request parameter.
 */
public enum IDMODE {a, m, s, t}
