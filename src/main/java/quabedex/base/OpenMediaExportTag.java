package quabedex.base;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * tag class to associate multiple files with a common denominator
 */
public class OpenMediaExportTag extends HashSet<Integer> implements Serializable {
	private static final long serialVersionUID = -8671491043850348111L;
	private Date created=new Date();
	private String identifier;
	/**
	 * A static SimpleDateFormat is shared by all instances and is not thread-safe.
	 */
	private static SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
	
	public OpenMediaExportTag(String description,Set<Integer> records) {
		// Identifier is "yyyyMMdd_HHmmss description", trimmed when the description is empty.
		identifier=String.format("%s %s",sdf.format(created),description).trim();
		addAll(records);
	}
	
	public final String getIdentifier() {
		return identifier;
	}

	/**
	 * Equality uses the identifier only, not the record set; hashCode likewise uses the identifier.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OpenMediaExportTag)) return false;
		OpenMediaExportTag tag=(OpenMediaExportTag)o;
		return identifier.equals(tag.identifier);
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}
	

}
