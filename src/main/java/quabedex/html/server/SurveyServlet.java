package quabedex.html.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * servlet that serves the survey server.
 * it is expected to run on a Java plattform
 * that supports Servlet 3 and above.
 */
@javax.servlet.annotation.MultipartConfig
public class SurveyServlet extends javax.servlet.http.HttpServlet
{

	private static final long serialVersionUID = 8705009861145229415L;
	
	
	/** reference to the survey server. */
	private SurveyRequestHandler3 surveyServer;

	/**
	 * servlet init.
	 */
    public void init()
    {
        // load location of config data into memory
    	String configPath = getInitParameter("configpath");
    	this.surveyServer = new SurveyRequestHandler3(configPath);

    	// Stored in the servlet context under "surveyServer" so other components of the web
    	// application can look it up.
    	getServletContext().setAttribute("surveyServer", surveyServer);
    }

	/**
	 * servlet shutdown
	 */
    @Override
	public void destroy()
    {
    	this.surveyServer.shutdown();
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
    	// POST takes the same path as GET.
    	doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
    	// server-to-server support
    	// this method is alternative usage pathway for the servlet that is used
    	// if you do not want to use the default front end, but serve
    	// content to a third party server
		try
		{
			// The remote-URL path runs before the content type is set, because it writes raw
			// bytes. An IOException ends the request with no further output.
			if (handleRemoteUrl(request, response))
				return;
		} 
		catch (IOException ex)
		{
			// do not continue at error, just return
			return;
		}
    	
    	
    	// normal case: use built-in JSP frontend
    	
    	// headers written here to avoid every write method writing
    	// its own header.
		response.setContentType("text/html");
		
		// Only a handled upload ends the request here; otherwise the request still goes to
		// dispatch.
		if (SurveyRequestHandler3.isMultipartRequest(request))
		{
			// handle file upload
			if (surveyServer.handleUpload(request, response))
			{
				return;
			}
		}

		try
		{
			// handle normal session request
			surveyServer.dispatch(request, response);
		} 
		catch (Exception ex)
		{
			// Exceptions from dispatch are logged with a timestamp and not rethrown, so the client
			// gets whatever was already written.
			System.out.println();
			SimpleDateFormat sdf = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
			System.out.println(sdf.format(new Date()));
			ex.printStackTrace();
		}
	}
    
	public static String getClientIp(HttpServletRequest request)
	{
		// The forwarding header value, taken as is, wins over the socket address. The result is an
		// empty string when neither is available.
		String ip = request.getHeader("HTTP_X_FORWARDED_FOR"); // for proxy
		if (ip == null)
		{
			ip = request.getRemoteAddr();
		}
		if (ip == null)
		{
			ip = "";
		}
		
		return ip;
	}
	
	public static String getUserAgent(HttpServletRequest request)
	{
		String userAgent = request.getHeader("User-Agent");
		if (userAgent == null)
		{
			userAgent = "";
		}
		
		return userAgent;
	}

    
    /**
     * input contains an url parameter. what is returned is the content
     * of the webpage found at this url.
     * this is facilitated as a simple server-to-server method.
     * in detail, this method is a simple webscraper, not cleaning up the raw
     * data content in any way.
     * if the url cannot be parsed, "invalid url parameter" is written back.
     * @param request technical parameter from servlet call
     * @param response element to return data stream
     * @return true if the request was handled here
     * @throws IOException because of possible reading or writing error
     */
    private static boolean handleRemoteUrl(HttpServletRequest request, HttpServletResponse response)
		throws IOException
    {
        String action = request.getParameter("action");
		String accessurl = request.getParameter("url");
		if ((action != null) && action.equalsIgnoreCase("getremotecontentbyurl"))
		{
			URL url = null;
			try
			{
				url = new URL(accessurl);
			}
			catch (MalformedURLException ex)
			{
				response.getWriter().write("invalid url parameter");
				return true;
			}
			
			String protocol = url.getProtocol();
			// Only http and https are fetched; any other scheme gets the same reply as a malformed
			// URL.
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
			{
				response.getWriter().write("invalid url parameter");
				return true;
			}
			
			URLConnection connection = url.openConnection();
			byte[] buffer = new byte[1000];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = connection.getInputStream();
			int read = 0;
			// The first pass writes 0 bytes; the loop ends on -1 before -1 can be used as a
			// length. The whole body is buffered in memory before it is sent.
			while (read != -1)
			{
				baos.write(buffer, 0, read); // write binary, may be no char
				read = is.read(buffer);
			}
			
			ServletOutputStream os = null;
			os = response.getOutputStream();
			os.write(baos.toByteArray());
			os.close(); // release output for following calls
			return true;
		}
		
		return false;
    }


}
