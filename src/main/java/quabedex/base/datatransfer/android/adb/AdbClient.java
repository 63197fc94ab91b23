/*
 * Drives a device-side service through adb: connect forwards local TCP port 38300 to the device,
 * and each instance operation then opens a new socket to that port. It writes an
 * ADB_PROTOCOL_COMMAND and its arguments with an ObjectOutputStream, flushes, and only then reads
 * the reply through a filtered ObjectInputStream. A shutdown hook is registered before every
 * exchange and removed after it, and the socket field holds the connection of the latest call.
 * Files travel as a run of byte[] objects ended by an SU_RETURN_CODE. Exceptions are caught inside
 * each operation, which returns what it had so far, such as false, NACK or partial counts.
 */
package quabedex.base.datatransfer.android.adb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.Ressources.ADB_PROTOCOL_COMMAND;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.misc.StreamPrinter;
import quabedex.html.server.SurveyRequestHandler3;

public final class AdbClient {
  /**
   * Deserialisation of replies is limited to quabedex classes, java.lang/java.util types and
   * BigInteger (AndroidDevice); anything else is rejected while reading.
   */
  private static final ObjectInputFilter DEVICE_INPUT_FILTER = ObjectInputFilter.Config
      .createFilter("quabedex.**;java.lang.*;java.util.*;java.math.BigInteger;!*");
  /**
   * Connection of the most recent operation; every operation replaces it with a new socket, and it
   * is package-visible rather than private.
   */
  Socket socket;
  /**
   * Hook from the latest registerShutdownHook call; removeShutdownHook2 can only remove the one
   * stored here.
   */
  private Thread shutdownHook;

  private AdbClient() {
  }

  /**
   * Returns a client only when the port forward exits with code 0, otherwise null, so callers must
   * null-check; no connection is held yet, since sockets are opened per operation.
   */
  public static AdbClient connect(final File adb) {
    if (forwardPort(adb)) {
      return new AdbClient();
    }
    return null;
  }

  /**
   * Leitet den Port per adb an das Geraet weiter, damit der Socket es
   * erreichen kann.
   * 
   * @param adb
   *        File
   * @return boolean
   */
  private static boolean forwardPort(final File adb) {
    int returnvalue;
    try {
      // Forwards local tcp:38300 to the same port on the device; openSocket connects to exactly
      // this port, so the numbers must change together.
      final ProcessBuilder pb = new ProcessBuilder(adb.getAbsolutePath(), "forward", "tcp:38300",
                                                   "tcp:38300");
      final Process p = pb.start();
      // Both process output streams are passed to started StreamPrinter threads, tagged ERROR and
      // ADB, before waitFor blocks.
      new StreamPrinter(p.getErrorStream(), "ERROR").start();
      new StreamPrinter(p.getInputStream(), "ADB").start();
      returnvalue = p.waitFor();
    } catch (final IOException e) {
      e.printStackTrace();
      return false;
    } catch (final InterruptedException e) {
      e.printStackTrace();
      return false;
    }
    // Only exit code 0 counts as success; an IOException from start or an interrupt during waitFor
    // also yields false.
    if (returnvalue == 0) {
      return true;
    }
    return false;
  }

  /**
   * Sends UNSET_DEVICE_OWNER with no argument and expects a primitive boolean reply, unlike
   * deleteSurvey or licenseApp, which read a Boolean object; the device must answer in the
   * matching form.
   */
  public final boolean unsetDeviceOwner() {
    boolean result = false;
    registerShutdownHook();
    try {
      socket = openSocket();

      final ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.UNSET_DEVICE_OWNER);
      oos.flush();

      // The command is flushed before this point because the ObjectInputStream constructor blocks
      // until it has read the peer's stream header; every operation keeps this order.
      final ObjectInputStream ois = openInput(socket);
      result = ois.readBoolean();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }

  /**
   * Static and socket-free: runs dpm set-device-owner through adb shell for the hard-coded admin
   * receiver component, registers no shutdown hook, and reports success only on exit code 0.
   */
  public static boolean setDeviceOwner(final File adb) {
    int returnvalue;
    try {
      final ProcessBuilder pb = new ProcessBuilder(adb.getAbsolutePath(), "shell", "dpm",
                                                   "set-device-owner",
                                                   "de.jalvivan.q.android/.AdminReceiver");
      final Process p = pb.start();
      new StreamPrinter(p.getErrorStream(), "ERROR").start();
      new StreamPrinter(p.getInputStream(), "ADB").start();
      returnvalue = p.waitFor();
    } catch (final IOException e) {
      e.printStackTrace();
      return false;
    } catch (final InterruptedException e) {
      e.printStackTrace();
      return false;
    }
    if (returnvalue == 0) {
      return true;
    }
    return false;
  }

  /**
   * Paired with removeShutdownHook2, which each operation calls after its try block whether or not
   * the exchange failed.
   */
  private void registerShutdownHook() {
    shutdownHook = new AdbShutdownHook(this);
    Runtime.getRuntime().addShutdownHook(shutdownHook);
  }

  private static Socket openSocket() throws IOException {
    final Socket s = new Socket("localhost", 38300);
    // 120000 ms is two minutes; a read that waits longer throws SocketTimeoutException, which the
    // calling operation's catch turns into its default result.
    s.setSoTimeout(120000);
    return s;
  }

  private static ObjectInputStream openInput(final Socket s) throws IOException {
    final ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
    // The filter is set right after construction because ObjectInputStream refuses a new filter
    // once reading has begun.
    ois.setObjectInputFilter(DEVICE_INPUT_FILTER);
    return ois;
  }

  private void removeShutdownHook2() {
    if (shutdownHook != null) {
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
    }
  }

  /**
   * Reads one case: the user name as a String, then the file into
   * <version>/<appname>/imported_data.zip, the same path for every case. A failed transfer deletes
   * the partial file and yields null; otherwise the file goes to ra.writeFile and the user is
   * returned only if that returns true.
   */
  private static String receiveSurvey(final String appname, final ObjectOutputStream oos,
                                      final ObjectInputStream ois, final RessourceAccess ra) throws IOException,
                                                                                             ClassNotFoundException {
    // A non-String object here throws ClassCastException, which ends the whole loop in
    // importResults.
    final String user = (String) ois.readObject();
    final File importDir = RessourceAccessImpl.buildPath(new String[] { ra.getVersion(), appname, "imported_data.zip" });
    final boolean fileRead = AdbClient.receiveFile(ois, importDir, false);
    if (!fileRead){
      if (importDir.exists()){
        importDir.delete();
      }
      return null;
    }
    final boolean erg = ra.writeFile(appname, user, importDir);

    if (erg) {
      return user;
    }
    return null;
  }

  private static boolean receiveFile(final ObjectInputStream ois, final File f,
                                     final boolean stopHook) {
    // Any existing file is deleted first and missing parent directories are created; if mkdirs
    // fails nothing is read from the stream.
    if (f.exists()) {
      f.delete();
    } 
    if (!f.getParentFile().exists()) {
      if (!f.getParentFile().mkdirs()) {
        return false;
      }
    }
    Object o;
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(f);
      // Chunks are appended as long as the objects read are byte[]; the first other object ends
      // the loop and is taken as the terminator.
      while ((o = ois.readObject()) instanceof byte[]) {
        fos.write((byte[]) o);
      }
      fos.close();
      // NACK is the default, so a terminator that is not an SU_RETURN_CODE, or any code other than
      // ACK, returns false while the bytes already written stay in f.
      SU_RETURN_CODE code = SU_RETURN_CODE.NACK;
      if (o instanceof SU_RETURN_CODE) {
        code = (SU_RETURN_CODE) o;
      }
      if (code == SU_RETURN_CODE.ACK) {
        return true;
      }
    } catch (final Exception e) {
      // On an exception the stream is closed and false returned; bytes written so far stay in f.
      if (fos != null) {
        try {
          fos.close();
        } catch (final IOException e1) {
        }
      }
    }

    return false;
  }

  /**
   * Liest die uebergebene Datei aus und schreibt sie komplett in den
   * uebergebenen ObjectOutputStream. Zum Abschluss wird ACK bzw. bei einem
   * Fehler NACK geschrieben.
   * 
   * @param f
   *        File
   * @param oos
   *        ObjectOutputStream
   * @return boolean
   */
  private static boolean sendFile(final File f, final ObjectOutputStream oos) {
    int bytesRead;
    // 1048576 bytes is 1 MiB, the largest chunk sent; a single read may fill less of it.
    final byte[] bytearray = new byte[1048576];
    BufferedInputStream bis = null;

    try {
      bis = new BufferedInputStream(new FileInputStream(f));

      while ((bytesRead = bis.read(bytearray)) >= 0) {
        // Only the bytes actually read are copied into a right-sized array, so no stale tail is
        // sent: a final read of 300 bytes sends a 300-byte array, not the whole buffer.
        final byte[] newArray = new byte[bytesRead];
        System.arraycopy(bytearray, 0, newArray, 0, bytesRead);
        oos.writeObject(newArray);
        // reset clears the stream's handle table after each chunk, so it keeps no reference to
        // every array already sent.
        oos.reset();
      }
      bis.close();
      // ACK follows the last chunk; in uploadSurvey the stream is buffered, so this flush sends
      // the last of the file.
      oos.writeObject(SU_RETURN_CODE.ACK);
      oos.flush();
      return true;
    } catch (final Exception e) {
      try {
        // On failure NACK is written as the terminator so the reading side sees a non-ACK code; if
        // that write also fails the error is dropped.
        oos.writeObject(SU_RETURN_CODE.NACK);
        oos.flush();
        if (bis != null) {
          bis.close();
        }
      } catch (final IOException e1) {
      }
      return false;
    }
  }

  /**
   * Sends DELETE_SURVEY and the path, then reads the reply as a Boolean object.
   */
  public final boolean deleteSurvey(final String path) {
    registerShutdownHook();
    Boolean result = false;
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.DELETE_SURVEY);
      oos.writeObject(path);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = (Boolean) ois.readObject();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }
  /**
   * Sends FACTORY_RESET with no argument; the reply is read as a Boolean object.
   */
  public final boolean factoryReset() {
    registerShutdownHook();
    Boolean result = false;
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.FACTORY_RESET);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = (Boolean) ois.readObject();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }
  
  public final AndroidDevice getDeviceInfo() {
    registerShutdownHook();
    // The fresh object is what a failure returns, since result is replaced only after readObject
    // and the cast succeed; the catch marks it noDevice.
    AndroidDevice result = new AndroidDevice();
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.DEVICE_INFO);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = (AndroidDevice) ois.readObject();
      socket.close();
    } catch (final Exception e) {
      result.noDevice = true;
    }
    removeShutdownHook2();
    return result;
  }

  /**
   * Importiert alle Interviews aus dem uebergebenen Client.
   * 
   * @param suListener
   *        SurveyRequestHandler3
   * @param appname
   *        String
   * @param delete
   *        boolean
   * @param ra
   *        RessourceAccess
   * @return Anzahl der importierten und der fehlgeschlagenen Interviews
   */
  public final int[] importResults(final SurveyRequestHandler3 suListener, final String appname,
      final boolean delete, final RessourceAccess ra) {
    // erg[0] counts stored cases and erg[1] failed ones; after an exception the counts reached so
    // far are returned.
    final int[] erg = new int[2];
    // The flag only chooses which command is sent; the exchange that follows is the same for both.
    final ADB_PROTOCOL_COMMAND cmdPc = delete ? ADB_PROTOCOL_COMMAND.IMPORT_COMPLETED
        : ADB_PROTOCOL_COMMAND.IMPORT_CANCELLED;
    registerShutdownHook();
    try {
      socket = openSocket();
      // Senden des Befehls und des Appnames:
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(cmdPc);
      oos.writeObject(appname);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      SU_RETURN_CODE code = SU_RETURN_CODE.NEXT_CASE;
      // Continues while each case is followed by NEXT_CASE: replies NEXT_CASE then any other code
      // mean two cases are read, and if the first is stored and the second fails, erg ends as {1,
      // 1}.
      while (code == SU_RETURN_CODE.NEXT_CASE) {
        final String user = AdbClient.receiveSurvey(appname, oos, ois, ra);
        final boolean rcvd = user != null;
        // The status is read before ACK or NACK is written, so the device must send it right after
        // the file.
        code = (SU_RETURN_CODE) ois.readObject();
        if (rcvd) {
          erg[0]++;
          oos.writeObject(SU_RETURN_CODE.ACK);
          // importCase runs only for stored cases and only after ACK is written.
          suListener.importCase(appname, user);
        } else {
          erg[1]++;
          oos.writeObject(SU_RETURN_CODE.NACK);
        }
      }
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return erg;
  }

  /**
   * Sends LICENSE_APP with the pad string and reads a Boolean object reply.
   */
  public final boolean licenseApp(final String pad) {
    boolean result = false;
    registerShutdownHook();
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.LICENSE_APP);
      oos.writeObject(pad);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = (Boolean) ois.readObject();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }

  /**
   * Sends SURVEY_UPLOAD_REQUEST with appname and returns the SU_RETURN_CODE the device replies, or
   * NACK on failure.
   */
  public final SU_RETURN_CODE requestSurveyUpload(final String appname) {
    registerShutdownHook();
    SU_RETURN_CODE result = SU_RETURN_CODE.NACK;
    try {
      socket = openSocket();

      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.SURVEY_UPLOAD_REQUEST);
      oos.writeObject(appname);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = (SU_RETURN_CODE) ois.readObject();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }

  public final boolean setAutostartAppblock(final boolean autostart) {
    boolean result = false;
    registerShutdownHook();
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.SET_AUTOSTART_APPBLOCK);
      // The flag is written as a primitive after the command object, so the device must read them
      // in that order, object first.
      oos.writeBoolean(autostart);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = ois.readBoolean();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }

  /**
   * Same exchange as setAutostartAppblock with SET_AUTOSTART_NETBLOCK.
   */
  public final boolean setAutostartNetblock(final boolean autostart) {
    boolean result = false;
    registerShutdownHook();
    try {
      socket = openSocket();
      final ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.SET_AUTOSTART_NETBLOCK);
      oos.writeBoolean(autostart);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = ois.readBoolean();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }

  /**
   * This and the next three operations send only a command and read a primitive boolean reply.
   */
  public final boolean startAppblock() {
    boolean result = false;
    registerShutdownHook();
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.START_APPBLOCK);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = ois.readBoolean();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }

  public final boolean startNetblock() {
    boolean result = false;
    registerShutdownHook();
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.START_NETBLOCK);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = ois.readBoolean();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }

  public final boolean stopAppblock() {
    boolean result = false;
    registerShutdownHook();
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.STOP_APPBLOCK);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = ois.readBoolean();
      socket.close();
    } catch (final Exception e) {
    }
    removeShutdownHook2();
    return result;
  }

  /**
   * Like uploadSurvey, and unlike the other operations, this closes the socket in finally, so it
   * is closed even when the exchange fails.
   */
  public final boolean stopNetblock() {
    boolean result = false;
    registerShutdownHook();
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(ADB_PROTOCOL_COMMAND.STOP_NETBLOCK);
      oos.flush();

      final ObjectInputStream ois = openInput(socket);
      result = ois.readBoolean();
    } catch (final Exception e) {
    } finally {
      try {
        if (socket != null) {
          socket.close();
        }
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
    removeShutdownHook2();
    return result;
  }

  /**
   * Sends SURVEY_UPLOAD, the zip name and the file content, then returns the device's
   * SU_RETURN_CODE; the outcome comes from that reply, not from sendFile's return value.
   */
  public final SU_RETURN_CODE uploadSurvey(final String zipname, final File file) {
    SU_RETURN_CODE result = SU_RETURN_CODE.NACK;
    registerShutdownHook();
    try {
      socket = openSocket();
      ObjectOutputStream oos;
      // Output is buffered, so command, name and chunks go out in larger writes; sendFile's final
      // flush sends the remainder before the reply is read.
      oos = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      oos.writeObject(ADB_PROTOCOL_COMMAND.SURVEY_UPLOAD);
      oos.writeObject(zipname);
      sendFile(file, oos);
      final ObjectInputStream ois = openInput(socket);
      result = (SU_RETURN_CODE) ois.readObject();
    } catch (final Exception e) {
      result = SU_RETURN_CODE.NACK;
      e.printStackTrace();
    } finally {
      try {
        if (socket != null) {
          socket.close();
        }
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
    removeShutdownHook2();
    return result;
  }
}
