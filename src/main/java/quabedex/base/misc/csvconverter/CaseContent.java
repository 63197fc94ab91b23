package quabedex.base.misc.csvconverter;

import java.util.LinkedHashMap;

/**
 * The media files of one case by question; two contents are equal when their case numbers are.
 */
public final class CaseContent extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	private final String caseNumber;

	public CaseContent(String caseNumber) {
		this.caseNumber = caseNumber;
	}

	public final String getCaseNumber() {
		return caseNumber;
	}

	@Override
	public boolean equals(Object o) {
		// LinkedHashMap would compare the entries; here only the case number counts, and hashCode
		// matches it. caseNumber must not be null, since both methods dereference it.
		return o instanceof CaseContent && caseNumber.equals(((CaseContent) o).caseNumber);
	}

	@Override
	public int hashCode() {
		return caseNumber.hashCode();
	}
}
