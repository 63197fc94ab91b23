/*
 * Runs the Android admin actions of a TestServer whose adbApp setting points at stubs/bin/adb,
 * then reads an AdbDevice's fields (surveys, appblock, autostartNetblock, refusedKeys, completed,
 * acknowledged) and owner() to check what each action changed on the device side. The first test
 * follows a fixed order: log in, open the menu, send a survey, switch device settings, refuse a
 * licence key, import a completed case, then remove the survey and reset the app. The second test
 * opens no AdbDevice and checks the error page.
 */
package quabedex.base.datatransfer.android.adb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;
import stubs.AdbDevice;

/** The Android menu drives a tablet over adb (stand-ins: stubs/bin/adb and stubs.AdbDevice). */
class AndroidJobTest {

	/**
	 * The setting is one name=value string; the path is made absolute from the test's working
	 * directory, so it does not depend on how the server resolves relative paths.
	 */
	private static final String ADB = "adbApp=" + Paths.get("stubs/bin/adb").toAbsolutePath();

	@Test
	void androidMenuDrivesTheDevice() throws Exception {
		// Resources close in reverse order: the server first, then the device.
		try (AdbDevice device = new AdbDevice(); TestServer server = new TestServer(ADB)) {
			server.login();
			// The menu answer already carries the device name as JSON, which shows the server
			// reached the device before anything is sent.
			String menu = server.post("action", "adminmenu", "androidmenu", "");
			assertTrue(menu.contains("\"devicename\":\"Stand-in tablet\""), menu);

			// send the survey to the tablet: ask, then upload
			assertTrue(server.post("action", "sendsurvey", "survey", "demo", "toAndroid", "").contains("Survey transfer ready..."));
			// The first request only prepares the transfer; adding mode=upload performs it, after
			// which the device holds demo.
			assertTrue(server.post("action", "sendsurvey", "survey", "demo", "toAndroid", "", "mode", "upload")
					.contains("successfully transferred"));
			assertTrue(device.surveys.containsKey("demo"));
			// Asked again after the upload, the server finds demo on the device and reports that
			// it already exists.
			assertTrue(server.post("action", "sendsurvey", "survey", "demo", "toAndroid", "").contains("already exists"));

			assertTrue(server.post("action", "startappblock").contains("The App-Block was started."));
			assertTrue(device.appblock);
			// Only the device flag is checked here, not the answer page.
			server.post("action", "autostartnetblockon");
			assertTrue(device.autostartNetblock);
			// makeowner and clearowner run in this order: owner() holds the receiver component
			// after the first and is null after the second.
			assertTrue(server.post("action", "makeowner").contains("Q. Android is the device owner now."));
			assertEquals("de.jalvivan.q.android/.AdminReceiver", device.owner());
			assertTrue(server.post("action", "clearowner").contains("Q. Android is no device owner any more."));
			assertNull(device.owner());
			// The device refuses the key, so the page shows the failure text while refusedKeys
			// records the key that reached it.
			assertTrue(server.post("action", "androidlicensing", "key", "APP-KEY").contains("Sorry. Something went wrong."));
			assertEquals("APP-KEY", device.refusedKeys.get(0));

			// import a completed interview from the tablet
			byte[] data = "\"info\"\n\"surveyname\" \"demo\"\n\"id\" \"7\"\n".getBytes(StandardCharsets.UTF_8);
			// completed maps a survey name to its cases, and each case number to a zip holding one
			// data file.
			Map<String, byte[]> cases = new LinkedHashMap<String, byte[]>();
			cases.put("7", zip("demo#test#7#20260101120000#cmpl.dat", data));
			device.completed.put("demo", cases);
			// 1/1 means one case was found for demo and one was imported.
			assertTrue(server.post("action", "androidadbimport", "survey", "demo", "type", "Completed")
					.contains("1/1 Completed datafiles imported successfully."));
			// After the import, the case number is acknowledged back to the device.
			assertEquals("7", device.acknowledged.get(0));
			// The file is stored under surveys/demo with the zip entry's name and the same bytes.
			assertArrayEquals(data, Files.readAllBytes(server.home.resolve("surveys/demo/demo#test#7#20260101120000#cmpl.dat")));

			// Removing the survey empties what the upload put on the device.
			assertTrue(server.post("action", "androiddeletesurvey", "survey", "demo").contains("Survey was removed."));
			assertTrue(device.surveys.isEmpty());
			assertTrue(server.post("action", "androidappreset").contains("Q. Android was resetted."));
		}
	}

	@Test
	void noDeviceAttached() throws Exception {
		// Without an AdbDevice, the page reports both the failed action and the missing device.
		try (TestServer server = new TestServer(ADB)) {
			server.login();
			String page = server.post("action", "startappblock");
			assertTrue(page.contains("Couldn't start the App-Block."), page);
			assertTrue(page.contains("No device connected."), page);
		}
	}

	/**
	 * Builds an in-memory zip with one entry; closing the ZipOutputStream writes the end of the
	 * archive, so toByteArray must come after the try block.
	 */
	private static byte[] zip(String name, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
		}
		return bytes.toByteArray();
	}
}
