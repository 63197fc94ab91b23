package quabedex.base;

import java.io.Serializable;

/**
 * container class to hold metadata and data for persistence storage
 */
public class DataIdentifier implements Serializable,Named {
	private static final long serialVersionUID = -5983702501972289633L;
	/**  data holder key */
	public String lfd;
	/**data holder break */
	public boolean isBrkDat;

	/**
	 * Set only by the constructor; it has no setter.
	 */
	private long lastModified;

	/**
	 * create an unique ressource identifier entry to hold data fields.
	 * @param respid value to identify this data identifier.
	 * @param lfd value used as name.
	 * @param date timestamp of interview.
	 * @param isBrkDat flag set, if this data container is created by a breakoff interview.
	 * @param lastModified timestamp of last access to this record.
	 */
	public DataIdentifier(final String respid, final String lfd, final String date, final boolean isBrkDat,long lastModified) {
		this.respid=respid;
		this.lfd = lfd;
		this.date = date;
		this.isBrkDat = isBrkDat;
		this.lastModified = lastModified;
	}

	@Override
	public final String getName() {
	  return lfd;
	}
	
	/**
	 * 
	 * @return the timestamp of last access to this record.
	 */
	public final long getLastModified() {
	  return lastModified;
	}
	
	/**
	 * value to identify this data identifier.
	 */
	public String respid;

	/**
	 * timecode for this record.
	 */
	public String date;
	
	/**
	 * number of breakoffs of this participant.
	 */
	public int numBreaks;
	
	/**
	 * Identity is respid plus lfd. Date, the break flag and timestamps are ignored; both fields
	 * must be non-null.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof DataIdentifier))
			return false;
		final DataIdentifier id = (DataIdentifier) obj;
		if (respid.equals(id.respid) && lfd.equals(id.lfd))
		  return true;
		return false;
	};
}
