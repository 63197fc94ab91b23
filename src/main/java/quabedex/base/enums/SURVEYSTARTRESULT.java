package quabedex.base.enums;

/**
 * possible outcomes of starting a survey
 */
public enum SURVEYSTARTRESULT {brokenlink, idclosed, idinvalid, inuse, success, surveyclosed}
