package quabedex.html.server;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.json.model.ListData;

/**
 * One instance of this class is used to hold one named list.
 *
 */

public class Datalist extends java.util.LinkedList<ListData>
{
	private static final long serialVersionUID = 3271525235359403414L;

	/** the survey key and the name of the list. */
	private String survey, name;
	
	/** date of latest access to the list. */
	private Date latestAccess;
	
	/**
	 * Defaults to false, so search() matches anywhere in a value until setMatchFromLineStart(true)
	 * is called.
	 */
	private boolean matchFromLineStart;
	
	/**
	 * constructor for list instance
	 * @param survey key of survey that this list belongs to
	 * @param name name of the list
	 */
	public Datalist(String survey, final String name)
	{
		this.survey = survey;
		this.name = name;
		// Creation counts as an access, so a new list gets the full hour before it can expire.
		this.latestAccess = new Date();
	}
	
	/**
	 * search for list entries where an attribute matches a value.
	 * depending on matchFromLineStart, the value must match at the start
	 * of the entry or anywhere in it
	 * @param attrib attribute
	 * @param value the value to search
	 * @return list of entries matching the given value
	 */
	@SuppressWarnings("unchecked")
	public final java.util.List<ListData> search(String attrib, String value)
	{
		List<ListData> result = new LinkedList<ListData>();
		// A null or empty attribute or value yields an empty result, never the whole list.
		if (CapiActionHandler.isNullOrEmpty(attrib) || CapiActionHandler.isNullOrEmpty(value))
		{
			// do not return whole list if empty value was given
			return result;
		}
		
		// matching is always case-insensitive
		attrib = attrib.toLowerCase();
		value = value.toLowerCase();
		
		// expensive part of search - there probably is a faster way
		if (attrib.equals("label"))
		{
			// search label
			for (ListData rec : this)
			{
				// The label goes through StringBuilder, so a non-string label is searched by its
				// text form and a null label as the text "null".
				String rawstring = new StringBuilder().append(rec.getLabel()).toString().toLowerCase();
				if (matchFromLineStart && rawstring.startsWith(value)
					|| !matchFromLineStart && rawstring.contains(value))
				{
					result.add(rec);
				}
			}
			
		}
		else if (attrib.equals("text"))
		{
			// search text
			for (ListData rec : this)
			{
				String rawstring = rec.getText().toLowerCase();
				if (matchFromLineStart && rawstring.startsWith(value)
					|| !matchFromLineStart && rawstring.contains(value))
				{
					result.add(rec);
				}
			}
		}
		else
		{
			// search attribute
			for (ListData rec : this)
			{
				// search all attribs defined for rec
				String strValue = rec.getAttribute(attrib);
				// A single attribute value takes precedence; the list values are only searched
				// when no single value exists.
				if (strValue != null)
				{
					strValue = strValue.toLowerCase();
					if (matchFromLineStart && strValue.startsWith(value)
						|| !matchFromLineStart && strValue.contains(value))
					{
						result.add(rec);
					}
				}
				else
				{
					List<String> listValues = rec.getAttributeValues(attrib);
					if (listValues != null)
					{
						for (String listValue : listValues)
						{
							listValue = listValue.toLowerCase();
							if (matchFromLineStart && listValue.startsWith(value)
									|| !matchFromLineStart && listValue.contains(value))
							{
								result.add(rec);
								// Stop after the first matching list value so a record is added at
								// most once.
								break;
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * get the entries with the given id
	 * @param id id to search
	 * @return matching records, empty if none found or id is null
	 */
	@SuppressWarnings("unchecked")
	public final java.util.List<ListData> findById(Integer id)
	{
		List<ListData> result = new LinkedList<ListData>();
		if (id == null)
		{
			return result;
		}
		
		for (ListData rec : this)
		{
			// Ids are compared against the label; Integer.equals only matches a label that is an
			// Integer of the same value.
			if (id.equals(rec.getLabel()))
			{
				result.add(rec);
			}
		}
		
		return result;
	}
	
	/**
	 * get the survey this list is associated to
	 * @return survey key
	 */
	public final String getSurvey() {
		return survey;
	}

	/**
	 * get the name of this list
	 * @return name of the list
	 */
	public final String getName() {
		return name;
	}

	/**
	 * set the last access to now.
	 * do this in order to prevent list being removed
	 */
	public final void touch() {
		this.latestAccess = new Date();
	}

	public final void setMatchFromLineStart(final boolean matchFromLineStart) {
		this.matchFromLineStart = matchFromLineStart;
	}
	
	/**
	 * test if the list has reached timeout
	 * timeout is 3600 seconds (1 hour)
	 * @return true if last access to list is longer ago than 3600 seconds
	 */
	public final boolean isExpired() 
	{
		Date now = new Date();
		long diff = now.getTime()-this.latestAccess.getTime();
		
		// 3600000 ms = 3600 s = one hour; an age of exactly one hour is not yet expired.
		if (diff > 3600000)
			return true;
		
		return false;
	}

}
