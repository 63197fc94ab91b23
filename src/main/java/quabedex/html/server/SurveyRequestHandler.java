package quabedex.html.server;

import com.google.gson.Gson;

import java.io.IOException;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.json.model.ErrorPage;

/**
 * Helper of the survey server: writes JSON, text and error answers to the response.
 */
public final class SurveyRequestHandler {
	private SurveyRequestHandler3 server;

	public SurveyRequestHandler(SurveyRequestHandler3 server) {
		this.server = server;
	}

	// Writes the object as JSON.
	public static void writeJson(HttpServletResponse response, Object content) {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		try {
			response.getWriter().print(new Gson().toJson(content));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Writes the text of the object, e.g. "true" or "false" for a boolean.
	public static void writeText(HttpServletResponse response, Object content) {
		try {
			response.getWriter().print(String.valueOf(content));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Writes the message as an error page.
	public static void showError(HttpServletResponse response, String message) {
		ErrorPage page = new ErrorPage();
		page.addLog(message);
		writeJson(response, page);
	}
}
