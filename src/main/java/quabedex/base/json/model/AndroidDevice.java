/*
 * Holds the data for a table of connected Android devices. It combines English default labels for
 * captions and buttons with per-device state: the name, OS, app version, a numeric lfd, the
 * license end, ownership, block and autostart flags, and the contained surveys. The constructor
 * passes the android page constant to Base. Apart from the two public fields, the only accessor
 * shown is getDevicename.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;

/**
 * 
 * For the definition of fields to render a table of connected Android devices
 *
 */
public class AndroidDevice extends Base implements Serializable {
	private static final long serialVersionUID = 4128147862121590835L;

	/**
	 * Every label from here down to txtSurveysContained is an instance field with an English
	 * default, so each object carries its own copy of the texts.
	 */
	private String txtAVP = "Audio|Video|Photo";
	private String buttonReset = "Reset App";
	private String txtActivate = "Activate";
	private String txtAppblock = "App-Block";
	private String txtAutostart = "Autostart";
	private String txtCancelled = "Cancelled";
	private String txtCompleted = "Completed";
	private String txtCurrentState = "Current state";
	private String txtDeactivate = "Deactivate";
	private String txtDevicename = "Device";
	private String txtDeviceConnected = "Connected device";
	/**
	 * Unlike the other labels, this text embeds an HTML unordered list of troubleshooting steps
	 * instead of plain wording.
	 */
	private String txtDeviceNotFound = "If your Android device is not recognized try the following:"
			+ "<ul>"
			+ "  <li>Check if your device has 'USB Debugging' enabled.</li>"
			+ "  <li>Make sure your device is properly connected via USB cable.</li>"
			+ "  <li>Is the Q. Android App running and in foreground?</li>"
			+ "  <li>Check your operating system's device manager if your device is listed and connected as an ADB device. Re-install adb drivers for your device if necessary or try to select drivers for a 'composite device' manually.</li>"
			+ "</ul>";
	private String txtInterviewer = "Interviewer";
	private String txtLicensingTitle = "App Licensing";
	private String txtLicensing = "Please enter a license key and press OK.";
	private String txtLicenseEnd = "License end";
	private String txtMediafiles = "Mediafiles";
	private String txtNetblock = "Net-Block";
	private String txtNoSurveys = "No surveys available";
	private String txtOS = "OS";
	private String txtOwnership = "Ownership";
	private String txtSerial = "Q. Serialno";
	private String txtVersion = "Q. Version";
	private String txtStart = "Start";
	private String txtStop = "Stop";
	private String txtSurveysContained = "Surveys contained";

	private String devicename;
	private String androidOS;
	private String qVersion;
	private BigInteger lfd;
	private Date licenseEnd;
	/**
	 * This field is a boxed Boolean, unlike the primitive block flags below. It can stay null as a
	 * third state, while the primitive flags default to false.
	 */
	private Boolean deviceOwner;
	private boolean runningNetblock;
	private boolean autostartNetblock;
	private boolean runningAppblock;
	private boolean autostartAppblock;
	/**
	 * The list starts empty, so it is never null after construction. No method here adds to it.
	 */
	private List<Survey> surveyList = new LinkedList<>();

	/**
	 * Both fields are public and left uninitialised: noDevice defaults to false and errMsg to null
	 * until a caller assigns them.
	 */
	public boolean noDevice;
	public String errMsg;
	
	public AndroidDevice() {
		super(UI_PAGE.android);
	}

	public final String getDevicename() {
		return devicename;
	}
}
