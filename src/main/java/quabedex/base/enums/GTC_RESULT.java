/*
 * Three output kinds, as bare constants with no fields or methods.
 */
package quabedex.base.enums;

public enum GTC_RESULT {
	html, exceloutashtml,printfilepdf
}
