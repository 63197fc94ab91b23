/*
 * Names each kind of file the server can send or take, and ties it to the string sent as the
 * "requesttype" parameter; fromValue maps such a string back to its constant.
 */
package quabedex.base.datatransfer.requests;

/*
 * Welche "Dateien" k√∂nnen vom Server angefordert werden?
 */
public enum FileTransferType {
	ANDROID_DATAFILE("androiddatarequest"), COLMAP("colmap"), DATAFILE(
			"surveytextrequest"), MEDIAFILE("surveymediarequest"), SURVEYZIP(
			"surveyzip"), UNKNOWN("");

	private String pValue = null;
	private static String urlParam = "requesttype";

	FileTransferType(String value) {
		this.pValue = value;
	}

	public final String getPValue() {
		return this.pValue;
	}

	public static String getUrlParamName() {
		return urlParam;
	}

	/**
	 * Searches the constants in order; null or unmatched input gives UNKNOWN, and so does "",
	 * which is UNKNOWN's own value.
	 */
	public static FileTransferType fromValue(String value) {
		for (FileTransferType cMode : FileTransferType.values()) {
			if (cMode.getPValue().equals(value)) {
				return cMode;
			}
		}

		return UNKNOWN;
	}
}
