package quabedex.base.misc.csvconverter;

/**
 * Output formats of the media file list (CapiActionHandler.convertMediaFiles).
 */
public final class MediaConverter {

	/**
	 * Nested, so it is referred to as MediaConverter.RESULT_TYPE.
	 */
	public enum RESULT_TYPE {
		HTML, CSV
	}
}
