// Stand-in for an Android tablet running the interviewing app, attached over adb (AdbClient); see the class comment.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.Ressources.ADB_PROTOCOL_COMMAND;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Survey;

/**
 * Stands in for an Android tablet running the interviewing app, attached over adb (AdbClient).
 * It serves the app's object protocol (Java serialization of the project's own classes) on
 * 127.0.0.1:38300, the port that `adb forward` joins to the device, and registers its state folder
 * in /tmp/adb-device-38300 for the adb stand-in (stubs/bin/adb), which keeps the device owner
 * there. Started by a test (new AdbDevice()), one at a time, or on its own (main: stubs/bin/start); close() and the
 * end of its own process detach it.
 * The app's own licence check is not rebuilt: LICENSE_APP is always refused.
 */
public final class AdbDevice implements AutoCloseable {

	private static final Path REGISTRY = Paths.get("/tmp", "adb-device-38300");

	private final ServerSocket socket;
	private final Path state;
	/** surveys on the device: name -> the zip that was uploaded */
	public final Map<String, byte[]> surveys = new LinkedHashMap<String, byte[]>();
	/** interviews on the device, per survey: case number -> zip of its data files */
	public final Map<String, Map<String, byte[]>> completed = new LinkedHashMap<String, Map<String, byte[]>>();
	public final Map<String, Map<String, byte[]>> cancelled = new LinkedHashMap<String, Map<String, byte[]>>();
	/** the case numbers the server acknowledged, in order */
	public final List<String> acknowledged = new LinkedList<String>();
	public final List<String> refusedKeys = new LinkedList<String>();
	public volatile boolean appblock, netblock, autostartAppblock, autostartNetblock;

	public AdbDevice() throws IOException {
		state = Files.createTempDirectory("adbdevice");
		socket = new ServerSocket(38300, 5, InetAddress.getLoopbackAddress());
		Files.write(REGISTRY, state.toString().getBytes(StandardCharsets.UTF_8));
		Thread t = new Thread(this::serve, "adb device stand-in");
		t.setDaemon(true);
		t.start();
	}

	/** the package the adb stand-in made device owner, or null */
	public String owner() throws IOException {
		Path owner = state.resolve("owner");
		return Files.exists(owner) ? new String(Files.readAllBytes(owner), StandardCharsets.UTF_8).trim() : null;
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				ObjectInputStream in = new ObjectInputStream(s.getInputStream());
				ADB_PROTOCOL_COMMAND command = (ADB_PROTOCOL_COMMAND) in.readObject();
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				answer(command, in, out);
				out.flush();
			} catch (EOFException e) {
				// a peer that only looked whether the port answers
			} catch (Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	private synchronized void answer(ADB_PROTOCOL_COMMAND command, ObjectInputStream in, ObjectOutputStream out)
			throws Exception {
		switch (command) {
		case DEVICE_INFO:
			out.writeObject(deviceInfo());
			break;
		case DELETE_SURVEY:
			out.writeObject(surveys.remove((String) in.readObject()) != null);
			break;
		case FACTORY_RESET:
			surveys.clear();
			completed.clear();
			cancelled.clear();
			appblock = netblock = autostartAppblock = autostartNetblock = false;
			out.writeObject(Boolean.TRUE);
			break;
		case LICENSE_APP:
			refusedKeys.add((String) in.readObject());
			out.writeObject(Boolean.FALSE);
			break;
		case UNSET_DEVICE_OWNER:
			out.writeBoolean(Files.deleteIfExists(state.resolve("owner")));
			break;
		case SET_AUTOSTART_APPBLOCK:
			autostartAppblock = in.readBoolean();
			out.writeBoolean(true);
			break;
		case SET_AUTOSTART_NETBLOCK:
			autostartNetblock = in.readBoolean();
			out.writeBoolean(true);
			break;
		case START_APPBLOCK:
		case STOP_APPBLOCK:
			appblock = command == ADB_PROTOCOL_COMMAND.START_APPBLOCK;
			out.writeBoolean(true);
			break;
		case START_NETBLOCK:
		case STOP_NETBLOCK:
			netblock = command == ADB_PROTOCOL_COMMAND.START_NETBLOCK;
			out.writeBoolean(true);
			break;
		case SURVEY_UPLOAD_REQUEST:
			out.writeObject(surveys.containsKey((String) in.readObject()) ? SU_RETURN_CODE.SURVEY_EXISTS : SU_RETURN_CODE.ACK);
			break;
		case SURVEY_UPLOAD: {
			String name = (String) in.readObject();
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			Object o;
			while ((o = in.readObject()) instanceof byte[])
				zip.write((byte[]) o);
			if (o == SU_RETURN_CODE.ACK)
				surveys.put(name, zip.toByteArray());
			out.writeObject(o == SU_RETURN_CODE.ACK ? SU_RETURN_CODE.ACK : SU_RETURN_CODE.TRANSFER_ERROR);
			break;
		}
		case IMPORT_COMPLETED:
		case IMPORT_CANCELLED:
			sendCases((command == ADB_PROTOCOL_COMMAND.IMPORT_COMPLETED ? completed : cancelled).get((String) in.readObject()),
					in, out);
			break;
		default:
			break;
		}
	}

	/** each case: its number, the zip in chunks, ACK, then NEXT_CASE or TRANSFER_FINISHED; the server answers ACK/NACK */
	private void sendCases(Map<String, byte[]> cases, ObjectInputStream in, ObjectOutputStream out) throws Exception {
		if (cases == null || cases.isEmpty()) {
			out.writeObject(SU_RETURN_CODE.TRANSFER_FINISHED);
			return;
		}
		List<String> numbers = new LinkedList<String>(cases.keySet());
		for (int i = 0; i < numbers.size(); i++) {
			byte[] zip = cases.get(numbers.get(i));
			out.writeObject(numbers.get(i));
			for (int from = 0; from < zip.length; from += 4096) {
				byte[] chunk = new byte[Math.min(4096, zip.length - from)];
				System.arraycopy(zip, from, chunk, 0, chunk.length);
				out.writeObject(chunk);
				out.reset();
			}
			out.writeObject(SU_RETURN_CODE.ACK);
			out.writeObject(i + 1 < numbers.size() ? SU_RETURN_CODE.NEXT_CASE : SU_RETURN_CODE.TRANSFER_FINISHED);
			out.flush();
			if (in.readObject() == SU_RETURN_CODE.ACK) {
				acknowledged.add(numbers.get(i));
				cases.remove(numbers.get(i));
			}
		}
	}

	private AndroidDevice deviceInfo() throws Exception {
		AndroidDevice device = new AndroidDevice();
		set(device, "devicename", "Stand-in tablet");
		set(device, "androidOS", "Android (stand-in)");
		set(device, "qVersion", "2216");
		set(device, "lfd", BigInteger.ZERO);
		set(device, "deviceOwner", owner() != null);
		set(device, "runningAppblock", appblock);
		set(device, "runningNetblock", netblock);
		set(device, "autostartAppblock", autostartAppblock);
		set(device, "autostartNetblock", autostartNetblock);
		List<Survey> list = new LinkedList<Survey>();
		for (String name : surveys.keySet()) {
			Map<String, byte[]> done = completed.get(name), broken = cancelled.get(name);
			list.add(new Survey(name, "", true, done == null ? 0 : done.size(), broken == null ? 0 : broken.size(), 0, 0, 0));
		}
		set(device, "surveyList", list);
		return device;
	}

	private static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Override
	public void close() throws IOException {
		Files.deleteIfExists(REGISTRY);
		socket.close();
		Files.deleteIfExists(state.resolve("owner"));
		Files.deleteIfExists(state);
	}

	/** Attached on its own until the process ends: java stubs.AdbDevice. */
	public static void main(String[] args) throws Exception {
		AdbDevice device = new AdbDevice();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				device.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}));
		System.out.println("adb device stand-in attached: 127.0.0.1:38300");
		Thread.currentThread().join();
	}
}
