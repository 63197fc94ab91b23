package quabedex.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of one request to the servlet.
 */
public final class RequestParams
{
	private HttpServletRequest request;

	private Map<String, String[]> parameters;

	public RequestParams(HttpServletRequest request)
	{
		this.request = request;
		init();
	}

	/**
	 * read the parameters of the request
	 */
	public final void init()
	{
		// The map is copied, but the value arrays are the request's own.
		parameters = new HashMap<String, String[]>();
		// Without a request, every lookup gives null or an empty array.
		if (request != null)
			parameters.putAll(request.getParameterMap());
	}

	/**
	 * @return String the first value of the parameter, or null
	 */
	public final String getParameter(String name)
	{
		String[] values = parameters.get(name);
		if (values == null || values.length == 0)
			return null;
		return values[0];
	}

	/**
	 * @return String[] all values of the parameter, empty if absent
	 */
	public final String[] getParameterValues(String name)
	{
		String[] values = parameters.get(name);
		// A new empty array is returned on each call for a missing name.
		if (values == null)
			return new String[0];
		// The stored array itself is returned, so a caller's change shows in later calls.
		return values;
	}

	public final List<String> getParameterNames()
	{
		List<String> names = new LinkedList<String>(parameters.keySet());
		// Names are sorted so the order does not depend on the hash map.
		Collections.sort(names);
		return names;
	}

	public final HttpServletRequest getRequest()
	{
		return request;
	}

	public final String getServerName()
	{
		// With no request, this returns null.
		return request == null ? null : request.getServerName();
	}
}
