package quabedex.base.enums;

/**
 * possible actions to be invoked by the 'compute' script action
 */
public enum COMPUTE_ACTION {
	/**
	 * Constant names are matched as action keywords; unknown is the fallback for unrecognised
	 * names.
	 */
	count,
	hasduplicatevalues,
	hasmediaupload,
	max,
	num,
	numcoords,
	pow,
	regexp,
	round,
	size,
	strcmp,
	strlen,
	target,
	timessent,
	tomillis,
	xcoord,
	ycoord,
	unknown
}
