package quabedex.base.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Case keys: the pair "lfd-survey" as one opaque, URL-safe token (read-only views, data editing,
 * screenshots). The licence number file (nr.lic) is not readable by this build.
 */
public final class LicenseCrypto {

	private LicenseCrypto() {
	}

	/**
	 * @return the case key of the pair: URL-safe Base64 of "lfd-survey" in UTF-8, without padding
	 */
	public static String encryptPair(String lfd, String survey) {
		// Plain Base64, so decryptInternal reverses it without a key: "7-s1" gives "Ny1zMQ".
		String pair = lfd + "-" + survey;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param token a case key
	 * @param urlSafe whether the key uses the URL-safe alphabet, as encryptPair writes it
	 * @return the pair "lfd-survey", or "" for a token that is no case key
	 */
	public static String decryptInternal(String token, boolean urlSafe) {
		if (token == null) {
			return "";
		}
		try {
			// The URL-safe decoder rejects '+' and '/', and the basic decoder rejects '-' and '_',
			// so urlSafe must match how the token was written. Missing padding is accepted.
			byte[] pair = (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(token);
			// Malformed UTF-8 is replaced, not rejected, so any valid Base64 yields some string.
			return new String(pair, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/**
	 * The licence number of nr.lic is written in the licence vendor's own format, which this build
	 * does not read: no line is taken as a licence number.
	 *
	 * @return null
	 */
	public static String decrypt(String line) {
		return null;
	}
}
