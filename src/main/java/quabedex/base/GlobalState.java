package quabedex.base;

/**
 * State shared by the interviews of this server: reset before a script is read and when an
 * interview starts or is restored.
 */
final class GlobalState {

	/**
	 * Static, so one flag is shared by every interview that uses this class.
	 */
	private static boolean rescueDataForced = false;

	private GlobalState() {
	}

	static void reset() {
		rescueDataForced = false;
	}

	/**
	 * @return true if the interviews must write rescue data whatever their script says
	 */
	static boolean isRescueDataForced() {
		return rescueDataForced;
	}
}
