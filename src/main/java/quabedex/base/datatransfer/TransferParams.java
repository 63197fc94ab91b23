/*
 * Mutable holder for one public path string.
 */
package quabedex.base.datatransfer;

public final class TransferParams {
  public String path;
}
