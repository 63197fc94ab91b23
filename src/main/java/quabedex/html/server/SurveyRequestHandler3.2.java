package quabedex.html.server;
import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.maildispatcher.MailDispatcherHandler;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.stats.UsageRecord;
import de.jalvivan.q.webcati.WebCatiHandler;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.BreakCounts;
import quabedex.base.BuildFlags;
import quabedex.base.ComputeParser;
import quabedex.base.LineBuffer;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.SummaryConfig;
import quabedex.base.User;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.Progress;
import quabedex.base.tokenizer.Token;

public final class SurveyRequestHandler3 {
	private Company company;
	private UsageRecord usageModel;
	private HashMap<String, Boolean> booleanSettings;
	private HashMap<String, Progress> progressByKey;
	private long lastUpdate;
	private SurveyRequestHandler handler;

	private WebCatiHandler webCatiService;
	private MailDispatcherHandler mailDispatcher;
	private String archivePath;
	private String modelPath;
	private String actionUrl;
	private String gtcPath;
	private String dataDir;
	private String dbUrl = null;
	private int port = 8080;
	private static String dbUser = "root";
	private static String dbPassword = "root";
	private boolean debug;
	private boolean demoVersion;
	private String cachedUser;
	private long demoStartTime;
	private long lastAccessTime = 0;
	private RessourceAccess resourceAccess;

	private void writeLoginForm(HttpServletRequest req, PrintWriter out) {
		LineBuffer page = new LineBuffer();
		page.addLine("<div class=\"qGroup3\">");
		page.addLine("<form action=\"" + actionUrl + "\" method=\"POST\" name=\"gess\">");
		page.addLine("  <input type=\"hidden\" name=\"action\" value=\"initiallogin\">");
		page.addLine("  <h1>Please enter your login information.</h1>");
		page.addLine("<table class=\"logintable\">" + "<tr><td>Company:</td><td><input type=\"text\" name=\"company\"></td></tr>"
				+ "<tr><td>Name:</td><td><input type=\"text\" name=\"name\"></td></tr>"
				+ "<tr><td>Password:</td><td><input type=\"password\" name=\"password\"></td></tr></table>");
		page.addLine("  <input type=\"submit\" style=\"visibility:hidden; height:0px;\" value=\"...\" name=\"login\">");
		page.addLine("  <a class=\""
				+ Ressources.cssClassName(
				Ressources.CSS_CLASS.MENU_BUTTON)
				+ "\" onclick=\"getForm('gess').submit()\">"
				+ Ressources.renderElement(
				Ressources.DOM_ELEMENT.SPAN, "Login",
				Ressources.CSS_CLASS.NONE)
				+ "</a>");
		page.addLine("</form>");
		page.addLine("</div>");
		renderPage((User) req.getSession().getAttribute("qlogin"), page, null, null, out, false);
	}

	private void writeMenu(HttpServletRequest req, User user, PrintWriter out, String selectedSurvey) {
		if (user == null) {
			return;
		}

		boolean restricted = (req.getParameter("restricted") != null);
		String def = selectedSurvey;

		String nav_button_class = Ressources.cssClassName(
			Ressources.CSS_CLASS.MENU_BUTTON);

		LineBuffer page = new LineBuffer();
		page.addLine("<form action=\"" + actionUrl + "\" method=\"GET\" name=\"qmenu\">");
		page.addLine("<input type=hidden name=action value=adminmenu>");
		String[] names = getSurveyNames(user);

		boolean empty = false;

		// in restricted mode the selected survey has to be one of the allowed ones
		if (names != null)
			if (restricted) {
				empty = true;
				for (String s : names) {
					if (s.equals(selectedSurvey)) {
						empty = false;
					}
				}
			}

		if (names == null || names.length == 0 || empty) {
			page.addLine(Ressources.renderElement(
					Ressources.DOM_ELEMENT.DIV,
					"Sorry! There is no survey available for you at present.",
					Ressources.CSS_CLASS.ERROR_MSG));
		} else {
			List<String> list = new LinkedList<>();
			for (String n : names)
				list.add(n);
			Collections.sort(list, new ReverseStringComparator(this));

			page.addLine("<table>");
			page.addLine("  <tr><th>Surveys</th></tr>");

			page.addLine("  <tr>");
			page.addLine("    <td>");

			if (!restricted) {

				List<String> active = new LinkedList<String>();
				List<String> failed = new LinkedList<String>();

				for (String n : list) {
					String additional = resourceAccess.getLabel(n);
					if (CapiActionHandler.isNullOrEmpty(additional))
						additional = "";
					else
						additional = " (" + additional + ")";

					String opt = String.format("          <option value=\"%s\"%s>%s%s</option>", n,
							n.equals(def) ? " selected" : "", n, additional);

					if (resourceAccess.hasEntry(n)) {
						// without a selection the first active survey is preselected
						if (def == null) {
							def = n;
							opt = String.format("          <option value=\"%s\" selected>%s%s</option>", n, n, additional);
						}

						active.add(opt);
					} else {
						failed.add(opt);
					}
				}

				page.addLine(
						"      <select class=\"survey_select\" name=\"survey\" onchange=\"refreshAdmin()\">");

				if (!active.isEmpty()) {
					page.addLine(
							"        <optgroup label=\""
									+ "Active surveys:" + "\">");
					page.addLines(active);
					page.addLine("        </optgroup>");
				}

				if (!failed.isEmpty()) {
					page.addLine(
							"        <optgroup label=\""
									+ "Disabled surveys:" + "\">");
					page.addLines(failed);
					page.addLine("        </optgroup>");
				}

				page.addLine("      </select>");
				page.addLine(
						"      <img id='survey_select_sort_icon' src='./css/qgui/icons/arrow_down.png' onclick='GUI.menu.select.toggleSort()'>");
			} else {
				page.addLine("      <input type='text' value='" + selectedSurvey
						+ "' class=\"survey_select\" name=\"survey\" readonly>");
			}

			if (user.hasRight(USERRIGHT.editsurvey)) {
				page.addLine(
						"      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'start');\">"
								+ Ressources.renderElement(
										Ressources.DOM_ELEMENT.SPAN, "Start",
										Ressources.CSS_CLASS.NONE)
								+ "</a>");
				page.addLine(
						"      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'edit');\">"
								+ Ressources.renderElement(
										Ressources.DOM_ELEMENT.SPAN, "Configure",
										Ressources.CSS_CLASS.NONE)
								+ "</a>");
				page.addLine("      <a class=\"" + nav_button_class
						+ "\" onclick=\"showInFrame('qmenu', 'sendsurvey');\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Upload",
								Ressources.CSS_CLASS.NONE)
						+ "</a>");
			}

			if (BuildFlags.isServletBuild() && user.hasRole(USERROLE.translator)) {
				page.addLine(
						"      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'translation');\">"
								+ Ressources.renderElement(
										Ressources.DOM_ELEMENT.SPAN, "Translation",
										Ressources.CSS_CLASS.NONE)
								+ "</a>");
			}

			if (BuildFlags.isClientBuild()) {
				BuildFlags.isTrialBuild();
			}

			if (user.hasAnyRight(USERRIGHT.exportdata, USERRIGHT.editdatasets)) {
				page.addLine("      <a class=\"" + nav_button_class + "\" onclick=\"GUI.menu.dataexport();\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Data / Export",
								Ressources.CSS_CLASS.NONE)
						+ "</a>");
			}
			page.addLine("    </td>");
			page.addLine("  </tr>");
			page.addLine("</table>");
		}

		if (def != null && user.hasRight(USERRIGHT.viewreporting)) {
			SummaryConfig settings;

			if ((settings = resourceAccess.getSettings(def)).isQuota()
					|| settings.isStats() || settings.isTables() || settings.isOverview()) {
				page.addLine("<table>");
				page.addLine("<tr><th>Reporting</th></tr>");
				page.addLine("<tr><td>");

				if (settings.isOverview())
					page.addLine("<a class=\"" + nav_button_class
							+ "\" onclick=\"showInFrame('qmenu', 'surveyoverview')\">"
							+ Ressources.renderElement(
							Ressources.DOM_ELEMENT.SPAN, "Overview",
							Ressources.CSS_CLASS.NONE)
							+ "</a>");

				if (settings.isQuota())
					page.addLine("<a class=\"" + nav_button_class
							+ "\" onclick=\"showInFrame('qmenu', 'summary')\">"
							+ Ressources.renderElement(
							Ressources.DOM_ELEMENT.SPAN, "Quota",
							Ressources.CSS_CLASS.NONE)
							+ "</a>");
				if (settings.isStats()) {
					page.addLine("<a class=\"" + nav_button_class
							+ "\" onclick=\"changeFormAction('qmenu', 'surveystats'); showInFrame('qmenu', ''); changeFormAction('qmenu', 'adminmenu');\">"
							+ Ressources.renderElement(
							Ressources.DOM_ELEMENT.SPAN, "Statistics",
							Ressources.CSS_CLASS.NONE)
							+ "</a>");
				}
				if (settings.isTables()) {
					String title = !checkResourceAccess()
							? " tttitle=\"If you want to use this function, you have to connect Q. with the Acme Tabulator GTC program.<br>"
							+ "Check qonline.cfg for a correct path to your GTC installation and restart Q.\""
							: "";

					String cls = checkResourceAccess() ? nav_button_class
							: Ressources.cssClassName(Ressources.CSS_CLASS.MENU_BUTTON_INACTIVE);
					String onclick = checkResourceAccess() ? "onclick=\"GUI.menu.tables();\"" : "";

					page.addLine("<a" + title + " class=\"" + cls + "\" " + onclick + ">"
							+ Ressources.renderElement(
							Ressources.DOM_ELEMENT.SPAN, "Acme Tabulator tables",
							Ressources.CSS_CLASS.NONE)
							+ "</a>");
				}

				page.addLine("</td></tr>");
				page.addLine("</table>");
			}
		}

		if (user.hasAnyRight(USERRIGHT.editsurvey, USERRIGHT.createsurvey, USERRIGHT.editusers,
				USERRIGHT.viewserverstatus)) {
			page.addLine("<table>");
			page.addLine("  <tr><th>Main</th></tr>");
			page.addLine("  <tr>");
			page.addLine("    <td>");
			if (user.hasRight(USERRIGHT.editsurvey)) {
				page.addLine("      <a class=\"" + nav_button_class
						+ "\" onclick=\"showInFrame('qmenu', 'overview')\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Overview",
								Ressources.CSS_CLASS.NONE)
						+ "</a>");

				if (BuildFlags.isClientBuild() && hasLicenseFile()) {
					page.addLine("      <a class=\"" + nav_button_class
							+ "\" onclick=\"showInFrame('qmenu', 'androidmenu')\">"
							+ Ressources.renderElement(
									Ressources.DOM_ELEMENT.SPAN,
									"Android Manager",
									Ressources.CSS_CLASS.NONE)
							+ "</a>");
				}
			}

			if (user.hasRight(USERRIGHT.createsurvey) && BuildFlags.isClientBuild()) {
				page.addLine("      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'new')\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Survey Manager",
								Ressources.CSS_CLASS.NONE)
						+ "</a>");
			}

			if (user.hasRight(USERRIGHT.editusers)) {
				page.addLine("      <a class=\"" + nav_button_class
						+ "\" onclick=\"showInFrame('qmenu', 'userconfig')\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Users",
								Ressources.CSS_CLASS.NONE)
						+ "</a>");
			}

			if (BuildFlags.isClientBuild()) {
				page.addLine("      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'doc')\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Help",
								Ressources.CSS_CLASS.NONE)
						+ "</a>");
			}

			if (user.hasRight(USERRIGHT.viewserverstatus))
				page.addLine(
						"      <a class=\"" + nav_button_class
								+ "\" onclick=\"GUI.setHttpPost('qmenu'); showInFrame('qmenu', 'status'); GUI.setHttpGet('qmenu');\">"
								+ Ressources.renderElement(
										Ressources.DOM_ELEMENT.SPAN, "Server status",
										Ressources.CSS_CLASS.NONE)
								+ "</a>");

			page.addLine("    </td>");
			page.addLine("  </tr>");
			page.addLine("</table>");
		}

		page.addLine("</form>");

		String statusStr = "Demo Version";
		if (demoVersion) {
			statusStr = "Full Version";
			if (BuildFlags.isClientBuild()) {
				statusStr += " [ID " + demoStartTime / 1000000 + "]";
			}
			statusStr += "<br> -> " + formatExpiry(lastAccessTime);

			if (cachedUser != null) {
				statusStr += "<br>" + cachedUser;
			}
		}

		page.addLine("<script type='text/javascript'>GUI.insertTooltips(); GUI.showLicensedIcon("
				+ user.hasRight(USERRIGHT.license) + ", " + demoVersion + ", \"" + statusStr + "\", \""
				+ "App Licensing"
				+ "\", \""
				+ "Please enter a license key and press OK."
				+ "\")</script>");

		renderPage((User) req.getSession().getAttribute("qlogin"), page, null, null, out, true);
	}

	private void handleAdminRequest(HttpServletRequest req, User user, HttpServletResponse res) throws IOException {
		String sel = req.getParameter("survey");
		req.getSession().setAttribute("survey", sel);

		if (user.hasRight(USERRIGHT.viewreporting)) {
			if (req.getParameter("summary") != null) {
				writeQuotaSummary(res.getWriter(), user, sel);
				return;
			} else if (req.getParameter("surveyoverview") != null) {
				writeSurveyOverview(req, user, res.getWriter(), sel);
				return;
			}
		}

		if (user.hasRight(USERRIGHT.editsurvey)) {
			if (req.getParameter("start") != null) {
				startInterview(res, sel, gtcPath);
				return;
			} else if (req.getParameter("edit") != null) {
				editSurvey(res, sel, null);
				return;
			} else if (req.getParameter("overview") != null) {
				PrintWriter out = res.getWriter();
				final User user2 = user;
				if (user2 != null) {
					String[] names = getSurveyNames(user2);

					LineBuffer page = new LineBuffer();
					if (names.length == 0) {
						page.addLine("  " + Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
								"There are no surveys running currently.",
								Ressources.CSS_CLASS.INFO_MSG));
						page.writeTo(out);
						return;
					}

					page.addLine("<div class=\"qGroup3\">");
					page.addLine("<h1>Overview (Currently running surveys)</h1>");
					for (String name : names) {
						if (resourceAccess.hasEntry(name)) {
							CapiActionHandler.writeOverview(page, resourceAccess.listEntries(name), name);
						}
					}
					page.addLine("</div>");
					page.writeTo(out);
					return;
				}

				return;
			} else if (req.getParameter("androidmenu") != null) {
				renderAdbManager(res.getWriter(), "");
				return;
			} else if (req.getParameter("sendsurvey") != null) {
				renderUploadPage(req, user, res.getWriter(), sel);
				return;
			}
		}

		if (BuildFlags.isServletBuild() && user.hasRight(USERRIGHT.translate) && req.getParameter("translation") != null) {
			showTranslationMain(res, sel, user);
			return;
		}

		if (BuildFlags.isClientBuild()) {
			BuildFlags.isTrialBuild();
		}

		if (user.hasAnyRight(USERRIGHT.exportdata, USERRIGHT.editdatasets)) {
			if (req.getParameter("exportdata") != null) {
				exportData(req, res, user, sel, false, false);
				return;
			}
		}

		if (user.hasRight(USERRIGHT.viewserverstatus)) {
			if (req.getParameter("status") != null) {
				writeServerActivity(user, res.getWriter());
				return;
			}
		}

		if (user.hasRight(USERRIGHT.createsurvey)) {
			if (req.getParameter("new") != null) {
				showNewSurvey(req, res, false);
				return;
			}
		}

		if (user.hasRight(USERRIGHT.editusers)) {
			if (req.getParameter("userconfig") != null) {
				writeUserConfig(res.getWriter(), "");
				return;
			}
		}

		if (req.getParameter("doc") != null) {
			showDocPage(res);
			return;
		}
	}

	private void writeQuotaSummary(PrintWriter out, User user, String survey) {
		if (survey != null) {
			LineBuffer page = new LineBuffer();
			page.addLine("<div class=\"qGroup3\">");

			page.addLine("<h1>Quota management (" + survey + ")</h1>");

			BreakCounts summary;
			String activeDiv = "";

			if ((summary = resourceAccess.getSummary(survey)).active)
				activeDiv = Ressources.renderElement(Ressources.DOM_ELEMENT.SPAN, "active",
						Ressources.CSS_CLASS.ACTIVE);
			else
				activeDiv = Ressources.renderElement(Ressources.DOM_ELEMENT.SPAN, "inactive",
						Ressources.CSS_CLASS.INACTIVE);

			page.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV, "Status: " + activeDiv,
					Ressources.CSS_CLASS.NONE));

			Set<String> onlyForCI;
			onlyForCI = null;

			if (user.hasRight(USERRIGHT.viewreporting)) {
				LineBuffer referenceData;
				if ((referenceData = resourceAccess.loadOriginal(survey)) != null) {
					String id = user.getId();
					onlyForCI = new HashSet<String>();

					// collect the quotas whose line lists the user's id after the quota name
					referenceData.rewind();
					while (referenceData.hasNext()) {
						Token[] cnt;
						if ((cnt = Token.parse(referenceData.nextLine())).length > 0) {
							String tran = cnt[0].getText();

							if (cnt.length > 1) {
								for (int i = 1; i < cnt.length; i++) {
									if (cnt[i].getText().equals(id)) {
										onlyForCI.add(tran);
									}
								}
							}
						}
					}
				}
			}

			page.addAllLines(buildQuotaTable(user, false, false, "qsum", onlyForCI, survey));

			page.addLine("</div>");
			page.writeTo(out);
		}
	}

	private void saveUser(HttpServletRequest req, PrintWriter out, User user) {
		final RessourceAccess ra = resourceAccess;
		String id;
		boolean modify = !CapiActionHandler.isNullOrEmpty(id = req.getParameter("uidtoedit"));

		String company = req.getParameter("ucompany");
		String name = req.getParameter("uname");
		String tmp = req.getParameter("uid");
		String pass = req.getParameter("upassword");
		String role = req.getParameter("uaccess");

		USERROLE tmpRole = null;
		try {
			tmpRole = USERROLE.valueOf(role);
		} catch (Exception e) {
		}
		User tempUser = new User(company, name, pass, tmp, tmpRole);

		if (company == null || company.length() == 0 || name == null || name.length() == 0 || pass == null || pass.length() == 0) {
			String message = "Please enter at least company, name, password and access-level.";
			writeEditUserForm(out, tempUser, message);
			return;
		} else {
			if (modify) {
				// the masked placeholder keeps the stored password
				if (pass.equals("*****")) {
					pass = ra.resolveDataRef(id).getPassword();
					tempUser.setPassword(pass);
				}
			}
		}

		if (tempUser.isFull() && !user.isFull()) {
			String message = "You don't have the permissions to do this.";
			writeEditUserForm(out, tempUser, message);
			return;
		}

		Pattern p = Pattern.compile("^[\\w]*$");

		if (!p.matcher(company).matches()) {
			String message = "Please only use a-z A-Z 0-9 without any spaces.";
			writeEditUserForm(out, tempUser,
					String.format("%s (%s)", message, company));
			return;
		}

		if (!p.matcher(name).matches()) {
			String message = "Please only use a-z A-Z 0-9 without any spaces.";
			writeEditUserForm(out, tempUser,
					String.format("%s (%s)", message, name));
			return;
		}

		if (!pass.startsWith("sha:")) {
			if (!p.matcher(pass).matches()) {
				String message = "Please only use a-z A-Z 0-9 without any spaces.";
				writeEditUserForm(out, tempUser,
						String.format("%s (%s)", message, "Password"));
				return;
			}
		}

		if (tmp == null || tmp.length() <= 0) {
			tmp = company + "_" + name;
			tempUser.setId(tmp);
		}

		if (!p.matcher(tmp).matches()) {
			String message = "Please only use a-z A-Z 0-9 without any spaces.";
			writeEditUserForm(out, tempUser,
					String.format("%s (%s)", message, tmp));
			return;
		}

		if (modify) {
			ra.disposeItem(id);
		}

		if (pass != null && !pass.startsWith("sha:")) {
			tempUser.setPassword("sha:" + ComputeParser.sha1Hex(pass));
		}

		writeUserConfig(out, resourceAccess.describeDataRef(tempUser));
	}
}
