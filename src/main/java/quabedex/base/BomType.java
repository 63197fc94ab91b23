package quabedex.base;

/**
 * The byte order marks BomSkippingStream detects, with the bytes of each mark.
 */
public enum BomType {
    /**
     * NONE has no bytes. The UTF32LE mark begins with the UTF16LE bytes, so longer marks must be
     * tested first.
     */
    NONE(new byte[] {}),
    UTF8(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}),
    UTF16LE(new byte[] {(byte) 0xFF, (byte) 0xFE}),
    UTF16BE(new byte[] {(byte) 0xFE, (byte) 0xFF}),
    UTF32LE(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00}),
    UTF32BE(new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF});

    final byte[] bytes;

    BomType(byte[] bytes) {
        this.bytes = bytes;
    }
}
