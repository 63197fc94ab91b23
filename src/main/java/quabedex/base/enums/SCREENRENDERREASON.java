/*
 * Seven lowercase reason constants with no values, fields or methods attached.
 */
package quabedex.base.enums;

public	enum SCREENRENDERREASON {backwards, changelanguage, cobrowse, error, finished, postedit, proceed}
