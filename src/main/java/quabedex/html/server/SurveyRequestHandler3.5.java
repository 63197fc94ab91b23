package quabedex.html.server;

import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.stats.UsageRecord;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import quabedex.base.HitCounter;
import quabedex.base.LineBuffer;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.User;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;

public final class SurveyRequestHandler3 {
	private Company company;
	private UsageRecord usageRecord;
	private final Lock lock = new ReentrantLock();
	private long timestamp;
	private ServerWorker worker;
	private String actionUrl;
	private int timeout = 600;
	private String host = null;
	private int port = 8080;
	private RessourceAccess resourceAccess;
	private RessourceAccess alternateResourceAccess;

	private LineBuffer buildQuotaTable(User user, boolean hasEditPermissions, boolean showUser, String summary, Set<String> visibleQuotas, String surveyName) {
		boolean mayEditQuotas = user.hasRight(USERRIGHT.editquota);

		LinkedList<QuotaEntity> quota = resourceAccess.listQuotas(surveyName, user.getId());
		LineBuffer output = new LineBuffer();

		int size = quota.size();
		if (size != 0) {
			int span = 5;
			if (mayEditQuotas) {
				++span;
				if (showUser) ++span;
				output.addLine("<form action=\"" + actionUrl + "\" method=\"POST\" name=\"" + "test" + "\">");
				output.addLine("<input type=\"hidden\" name=\"survey\" value=\"" + surveyName + "\">");
				output.addLine("<input type=\"hidden\" name=\"action\" value=\"editquota\">");
				output.addLine("<input type=\"hidden\" name=\"num\" value=\"" + size + "\">");
			}
			String tableClass = Ressources.cssClassName(CSS_CLASS.DEFAULT_TABLE);
			output.addLine("<table class=\"" + tableClass + "\">");
			output.addLine("  <tr>");
			if (mayEditQuotas) output.addLine("    <th></th>");
			output.addLine("    <th>Name</th>");
			output.addLine("    <th>Description</th>");
			output.addLine("    <th>Current</th>");
			output.addLine("    <th>Target</th>");
			output.addLine("    <th></th>");
			if (mayEditQuotas && showUser) {
				output.addLine("    <th>User with access</th>");
			}
			output.addLine("  </tr>");
			int quotaNum = 0;
			for (QuotaEntity quotaItem : quota) {
				boolean showQuota = true;
				if (visibleQuotas != null) {
					showQuota = visibleQuotas.contains(quotaItem.getName());
				}
				if (showQuota) {
					CSS_CLASS quotaCellClass = CSS_CLASS.QUOTA_UNDERFULL;
					if (quotaItem.current == quotaItem.target) quotaCellClass = CSS_CLASS.QUOTA_FULL;
					if (quotaItem.current > quotaItem.target) quotaCellClass = CSS_CLASS.QUOTA_OVERFULL;
					// bar width in percent, capped at 110
					int filledPercentage = 0;
					if (quotaItem.current > 0) {
						if (quotaItem.target > 0) {
							filledPercentage = quotaItem.current * 100 / quotaItem.target;
							if (filledPercentage > 110 || filledPercentage < 0) {
								filledPercentage = 110;
							}
						} else {
							filledPercentage = 110;
						}
					}
					++quotaNum;
					String checkBoxName = "var" + quotaNum;
					String quotaDescription = "";
					if (quotaItem.desc != null) quotaDescription = quotaItem.desc;
					if (quotaDescription.length() == 0) quotaDescription = "&nbsp;";
					String userName = quotaItem.joinUsers();
					if (userName.length() == 0) userName = "&nbsp;";
					output.addLine("  <tr>");
					if (mayEditQuotas) output.addLine("<td><input type=\"checkbox\" name=\"" + checkBoxName + "\" value=\"" + quotaItem.name + "\"></td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.QUOTA_ID) + "\">" + quotaItem.name + "</td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.QUOTA_DESC) + "\">" + quotaDescription + "</td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(quotaCellClass) + "\">" + quotaItem.current + "</td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.QUOTA_TARGET) + "\">" + quotaItem.target + "</td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.QUOTA_BAR) + "\">");
					String quotaBarBackFront = "<div class='" + Ressources.cssClassName(CSS_CLASS.QUOTA_BAR_FRONT) + "' style='width:" + filledPercentage + "%;'></div>";
					String quotaBar = Ressources.renderElement(DOM_ELEMENT.DIV, quotaBarBackFront, CSS_CLASS.QUOTA_BAR_BACK);
					output.addLine("      " + quotaBar);
					output.addLine("    </td>");
					if (mayEditQuotas && showUser) {
						output.addLine("    <td>" + userName + "</td>");
					}
					output.addLine("  </tr>");
				}
			}
			if (mayEditQuotas) {
				int editSpan = span;
				int deleteSpan = span;
				if (hasEditPermissions) {
					// split the columns between the edit and the delete cell
					editSpan = span / 2;
					deleteSpan = span % 2 == 0 ? editSpan : editSpan + 1;
				}
				output.addLine("  <tr>");
				output.addLine("    <th colspan=\"" + editSpan + "\">");
				output.addLine("      <input type=\"hidden\" name=\"summary\" value=\"" + summary + "\">");
				output.addLine("      <input type=\"button\" onclick=\"showInFrame('" + "test" + "', 'edit');\" value=\"Edit " + "selected" + "\">");
				output.addLine("    </th>");
				if (hasEditPermissions) {
					output.addLine("    <th colspan=\"" + deleteSpan + "\">");
					output.addLine("      <input type=\"button\" onclick=\"showInFrame('" + "test" + "', 'delete');\" value=\"Delete " + "selected" + "\">");
					output.addLine("      <input type=\"checkbox\" id=\"confirm\" name=\"confirm\" value=\"yes\">" + Ressources.renderElementWithId(DOM_ELEMENT.LABEL, "Yes, I'm sure.", CSS_CLASS.NONE, "confirm"));
					output.addLine("    </th>");
				}
				output.addLine("  </tr>");
			}
			output.addLine("</table>");
			output.addLine("</form>");
			return output;
		}
		// no quotas
		output.addLine(Ressources.renderElement(DOM_ELEMENT.DIV, "No quota information available", CSS_CLASS.TITLE_INFO));
		return output;
	}

	private static void appendStatsTable(String label, Iterator<HitCounter> iter, int sum, LineBuffer output, boolean showTotal) {
		String pieName = "";
		boolean createPie = false;
		if (label.equals("Completed at question<br>(incl. screenout & quotaout)")) {
			createPie = true;
			pieName = "cmplPieChart";
		} else if (label.equals("Cancelled at question")) {
			createPie = true;
			pieName = "cancelPieChart";
		}
		DecimalFormat df = new DecimalFormat("0.0");
		LinkedList<HitCounter> hitcounters = new LinkedList<HitCounter>();
		HitCounter hitcounter;
		String jsData = "";
		while (iter.hasNext()) {
			hitcounter = iter.next();
			hitcounters.add(hitcounter);
			int count = hitcounter.getCount();
			String value = hitcounter.getValue();
			jsData += String.format("['%s',%d],", value, count);
		}
		if (jsData.endsWith(",")) {
			jsData = jsData.substring(0, jsData.length()-1);
		}
		jsData = String.format("[[%s]]", jsData);
		if (hitcounters.size() == 0) {
			createPie = false;
		}

		output.addLine("<table class=\"" + Ressources.cssClassNames(CSS_CLASS.STATISTICS_TABLE, CSS_CLASS.DEFAULT_TABLE) + "\">");
		output.addLine("  <tr>");
		output.addLine("    <th>" + label + "</th>");
		output.addLine("    <th>#</th>");
		output.addLine("    <th>%</th>");
		if (createPie) {
			output.addLine("    <th rowspan=\"" + (hitcounters.size() + 3) + "\"><div class=\"statspiechart\" id=\"" + pieName + "\"></div></th>");
		}
		output.addLine("  </tr>");
		if (showTotal) {
			output.addLine("  <tr>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_DESC) + "\">Total" + "</td>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_ABSOLUTE) + "\">" + sum + "</td>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_PERCENT) + "\">" + df.format(100L) + "%" + "</td>");
			output.addLine("  </tr>");
		}

		for (HitCounter line : hitcounters) {
			hitcounter = line;
			int count = hitcounter.getCount();
			double percent = 0.0;
			if (sum != 0) {
				percent = (100.0 * count) / sum;
			}
			output.addLine("  <tr>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_DESC) + "\">" + hitcounter.getValue() + "</td>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_ABSOLUTE) + "\">" + count + "</td>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_PERCENT) + "\">" + df.format(percent) + "%" + "</td>");
			output.addLine("  </tr>");
		}
		output.addLine("  <tr>");
		output.addLine("    <td colspan=\"" + 3 + "\" style=\"height:auto;\"></td>");
		output.addLine("  </tr>");
		output.addLine("</table>");

		if (createPie) {
			output.addLine("<script type=\"text/javascript\">");
			output.addLine("  wi_printStatsPie(\"" + pieName + "\", " + jsData + ");");
			output.addLine("</script>");
		}
	}

	private void writeEditUserForm(PrintWriter buffer, User user, String message) {
		String company = user.getCompany() == null ? "" : user.getCompany();
		String name = user.getName() == null ? "" : user.getName();
		String password = user.getPassword() == null ? "" : user.getPassword();
		// hashed passwords are not shown
		if (password.startsWith("sha:")) {
			password = "*****";
		}
		String userId = user.getId() == null ? "" : user.getId();

		LineBuffer edit = new LineBuffer();
		edit.addLine("<div class=\"qGroup3\">");
		edit.addLine("<h1>Edit user" + "</h1>");
		if (message != null && message.length() > 0) {
			edit.addLine("  " + Ressources.renderElement(DOM_ELEMENT.SPAN, message, CSS_CLASS.TITLE_INFO));
		}
		edit.addLine("<form action=\"" + actionUrl + "\" method=\"POST\" name=\"" + "edituser" + "\">");
		edit.addLine("  <input type=\"hidden\" name=\"" + "action" + "\" value=\"" + "saveuser" + "\">");
		if (userId.length() > 0) {
			edit.addLine("  <input type=\"hidden\" name=\"" + "uidtoedit" + "\" value=\"" + userId + "\">");
		}
		edit.addLine("  <table class=\"" + Ressources.cssClassName(CSS_CLASS.DEFAULT_TABLE) + "\">");
		edit.addLine("    <tr>");
		edit.addLine("      <th colspan=\"2\">Edit user</th>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>Company*</td>");
		edit.addLine("      <td><input type=\"text\" name=\"" + "ucompany" + "\" value=\"" + company + "\"></td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>Name*</td>");
		edit.addLine("      <td><input type=\"text\" name=\"" + "uname" + "\" value=\"" + name + "\"></td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>Password*</td>");
		edit.addLine("      <td><input type=\"text\" name=\"" + "upassword" + "\" value=\"" + password + "\"></td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>ID</td>");
		edit.addLine("      <td><input type=\"text\" name=\"" + "uid" + "\" value=\"" + userId + "\"></td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>Role*</td>");
		edit.addLine("      <td>");
		edit.addLine("        <select name=\"" + "uaccess" + "\">");
		for (USERROLE role : USERROLE.values()) {
			String selected = user.getRole() == role ? " selected" : "";
			edit.addLine(String.format("          <option%s name=\"%s\" value=\"%s\">%s</option>", selected, "uaccess", role.name(), role.getDescription()));
		}
		edit.addLine("        </select>");
		edit.addLine("      </td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <th colspan=\"2\">" + "<input type=\"button\" onclick=\"showInFrame('" + "edituser" + "', 'saveuser');\" value=\"Save\"></th>");
		edit.addLine("    </tr>");

		edit.addLine("  </table>");
		edit.addLine("</form>");
		edit.addLine("</div>");
		edit.writeTo(buffer);
	}

	private void handleUserAction(HttpServletRequest request, PrintWriter buffer, User currUser) {
		if (request.getParameter("add") != null) {
			User newUser = new User();
			writeEditUserForm(buffer, newUser, "Please only use a-z A-Z 0-9 without any spaces.");
			return;
		}
		String selectedUserRef = request.getParameter("selectuser");
		if (selectedUserRef == null || selectedUserRef.length() == 0) {
			writeUserConfig(buffer, "Please select...");
			return;
		}
		User selectedUser = resourceAccess.resolveDataRef(selectedUserRef);
		if (selectedUser == null) {
			writeUserConfig(buffer, "Unknown user.");
			return;
		}
		// a full user may only be changed by another full user
		if (selectedUser.isFull() && !currUser.isFull()) {
			writeUserConfig(buffer, "You don't have the permissions to do this.");
			return;
		}
		if (request.getParameter("edit") != null) {
			writeEditUserForm(buffer, selectedUser, "Please only use a-z A-Z 0-9 without any spaces.");
		} else if (request.getParameter("delete") != null) {
			resourceAccess.disposeItem(selectedUser.getId());
			writeUserConfig(buffer, "User removed.");
		}
	}

	private String readPartText(Map<String,Part> parts, String fieldName) throws IOException {
		Part part;
		InputStream inputStream;
		String type = null;
		if ((part = parts.get(fieldName)) != null) {
			int avail = (inputStream = part.getInputStream()).available();
			byte[] buffer = new byte[avail];
			inputStream.read(buffer);
			type = new String(buffer);
		}
		return type;
	}
	
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	public static String getUploadFileName(Part filePart) {
		String fileName = null;
		// determine filename
		for (String content : filePart.getHeader("content-disposition").split(";")) {
			if (content.trim().startsWith("filename")) {
				fileName = content.substring(content.indexOf('=') + 1).trim().replace("\"", "");
			}
		}
		return fileName;
	}
	

	public final boolean handleUpload(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Part> partMap = new TreeMap<String, Part>();
		try {
			for (Part part : request.getParts()) {
				partMap.put(part.getName(), part);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			String textFileType = readPartText(partMap, FileTransferType.getFormField());
			Part uploadPart = partMap.get("file");
			if (textFileType == null || uploadPart == null) {
				return false;
			}
			String surveyName = readPartText(partMap, "surveyname");
			FileTransferType transferType = FileTransferType.fromString(textFileType);
			String filename = readPartText(partMap, "filename");
			String message;
			InputStream inputStream;
			switch (transferType) {
			case CASEDATA: {
				int avail = (inputStream = uploadPart.getInputStream()).available();
				byte[] buffer = new byte[avail];
				inputStream.read(buffer);
				String lfdNr = readPartText(partMap, "lfd");
				File tempFileName = RessourceAccessImpl.buildPath(new String[] { resourceAccess.getVersion(), surveyName, surveyName + "_" + lfdNr + "_upload.zip" });
				if (!isInsideFolder(RessourceAccessImpl.buildPath(new String[] { resourceAccess.getVersion() }), tempFileName)) {
					message = "invalid";
					response.getWriter().write(message);
					return true;
				}
				if (tempFileName.exists()) {
					tempFileName.delete();
				}
				try {
					FileOutputStream fout = new FileOutputStream(tempFileName);
					fout.write(buffer);
					fout.close();

					if (resourceAccess.writeFile(surveyName, lfdNr, tempFileName)) {
						message = "valid";
						response.getWriter().write(message);

						request.getServerName();
						importCase(surveyName, lfdNr);
					} else {
						message = "invalid";
						response.getWriter().write(message);
					}
				} catch (Exception e) {
					message = "invalid";
					response.getWriter().write(message);
					e.printStackTrace();
				}
				if (tempFileName.exists()) {
					tempFileName.delete();
				}
				return true;
			}
			case IIDIMPORTPLC: {
				int avail = (inputStream = uploadPart.getInputStream()).available();
				byte[] buffer = new byte[avail];
				inputStream.read(buffer);
				String newName = getUploadFileName(uploadPart);
				resourceAccess.writeBytes(surveyName, newName, buffer);
				return true;
			}
			case IIDIMPORTGKV: {
				int avail = (inputStream = uploadPart.getInputStream()).available();
				byte[] buffer = new byte[avail];
				inputStream.read(buffer);
				String newName = getUploadFileName(uploadPart);
				resourceAccess.storeBytes(surveyName, newName, buffer);
				break;
			}
			case SURVEYDEFINITION: {
				String backupFlag = readPartText(partMap, "backup");
				boolean isBackup = backupFlag != null && backupFlag.equals("backup");
				int avail = (inputStream = uploadPart.getInputStream()).available();
				byte[] buffer = new byte[avail];
				inputStream.read(buffer);

				// find a file name that is not taken yet
				String draftName = resourceAccess.getVersion() + "/" + filename;
				while ((new File(draftName)).exists()) {
					filename = "_" + filename;
					draftName = resourceAccess.getVersion() + "/" + filename;
				}
				boolean ok;
				if (!isInsideFolder(new File(resourceAccess.getVersion() + "/"), new File(draftName))) {
					message = "invalid";
					response.getWriter().write(message);
					return true;
				}
				try {
					FileOutputStream fout = new FileOutputStream(draftName);
					fout.write(buffer);
					fout.close();

					// check the file
					ok = resourceAccess.checkFileStrict(new File(draftName), surveyName, isBackup);
				} catch (Exception e) {
					ok = false;
					e.printStackTrace();
				}
				message = ok ? "valid" : "invalid";
				response.getWriter().write(message);
				return true;
			}
			default:
				return false;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private String[] getSurveyNames(User user) {
		LineBuffer surveys = resourceAccess.loadValue(user);
		String[] surveyNames = null;
		int n = surveys.skipAll();
		if (n > 0) {
			surveyNames = new String[n];
			n = 0;
			surveys.rewind();
			while (surveys.hasNext()) {
				surveyNames[n++] = surveys.nextLine();
			}
		}
		return surveyNames;
	}

	private static String describeRequest(HttpServletRequest request) {
		String result = request.getRemoteAddr() + " " + request.getRemoteHost() + " " + request.getRemotePort() + " (";
		Enumeration<?> enumer = request.getParameterNames();
		while (enumer.hasMoreElements()) {
			final String parameterName = enumer.nextElement().toString();
			final String parameterValue = request.getParameter(parameterName);
			result += " " + parameterName + "=" + parameterValue;
		}
		result += " )";
		return result;
	}

}
