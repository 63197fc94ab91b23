package quabedex.base.datatransfer.android.adb;

import java.io.IOException;
import java.net.Socket;

/**
 * Closes the device socket of a running command when the JVM shuts down.
 */
final class AdbShutdownHook extends Thread {
  private final AdbClient client;

  AdbShutdownHook(final AdbClient client) {
    this.client = client;
  }

  @Override
  public void run() {
    // Read once into a local, so a concurrent change cannot null it between the check and the
    // close.
    final Socket s = client.socket;
    if (s != null) {
      try {
        s.close();
      } catch (final IOException e) {
      }
    }
  }
}
