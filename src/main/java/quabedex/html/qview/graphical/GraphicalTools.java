package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.LineBuffer;
import quabedex.base.SurveyElement;
import quabedex.base.ValueLabel;
import quabedex.html.qview.HtmlSurveyState;

/**
 * Helpers shared by the graphical renderers: the html setting names of the graphical properties,
 * the on-screen keyboard registration of a question, the image maps of the button scripts and the
 * start-up call of a script.
 */
public final class GraphicalTools {

	private GraphicalTools() {
	}

	/**
	 * The html setting that holds a graphical property, e.g. MINNUMANSWERS gives "minNumAnswers"
	 * and BUTTON_CHECKED gives "button_checked".
	 */
	public static String propertyKey(HTMLGProperties property) {
		// These five properties use camel case. Every other property is its constant name in lower
		// case, so a new camel-case property needs its own case here.
		switch (property) {
		case MINNUMANSWERS: return "minNumAnswers";
		case MAXNUMANSWERS: return "maxNumAnswers";
		case NUMROWCLASSES: return "numRowClasses";
		case GRIDHIGHLIGHTING: return "gridHighlighting";
		case MOUSEEVENT: return "mouseEvent";
		default: return property.name().toLowerCase();
		}
	}

	/**
	 * Whether the questions of this html setting block use the on-screen keyboard (setting
	 * "ki_keyboard" = yes).
	 */
	public static boolean isGraphical(HtmlSurveyState state, int index) {
		String value = state.getProperty("ki_keyboard", index);
		// Only "yes", in any case, turns the keyboard on. Unlike the boolean settings, "true" and
		// "1" do not.
		return value != null && value.equalsIgnoreCase("yes");
	}

	/**
	 * Registers a question with the page's keyboard script: its name, its kind and, where given, the
	 * codes of its input fields. The line is bare script for the page's script block.
	 */
	public static void writeScript(LineBuffer out, String qname, String qtype, LinkedList<Integer> ids) {
		// Codes are joined with ", ": 1, 2, 3 gives [1, 2, 3]. A null or empty list gives [].
		String list = "";
		if (ids != null) {
			for (Integer id : ids) {
				list += (list.length() > 0 ? ", " : "") + id;
			}
		}
		out.addLine("  keyboard.addQuestion(\"" + qname + "\", \"" + qtype + "\", [" + list + "]);");
	}

	/**
	 * Fills the image maps of a button script, one entry per value label code: the unchecked,
	 * checked and inactive image (null: the default image) and, where one is set, the preview
	 * image. A null map is left out.
	 */
	public static void fillImageMaps(List<? extends SurveyElement> labels, String unchecked, String checked, String inactive, String preview,
			HashMap<Integer, String> uncheckedImages, HashMap<Integer, String> checkedImages,
			HashMap<Integer, String> inactiveImages, HashMap<Integer, String> previewImages) {
		for (SurveyElement element : labels) {
			// Only elements of type 2, read as ValueLabel, get entries; all others are skipped.
			if (element.getType() != 2) {
				continue;
			}
			int code = ((ValueLabel) element).getNumber();
			// A repeated code overwrites its earlier entry. The unchecked and checked maps must
			// not be null.
			uncheckedImages.put(code, unchecked);
			checkedImages.put(code, checked);
			if (inactiveImages != null) {
				inactiveImages.put(code, inactive);
			}
			// Without a preview image no preview entry is made, so the map may stay empty.
			if (previewImages != null && preview != null) {
				previewImages.put(code, preview);
			}
		}
	}

	/**
	 * The script line that runs a start-up function once the page is loaded.
	 */
	public static String wrapScript(String startupName) {
		// Uses jQuery's ready handler, so jQuery must be loaded on the page.
		return "    $(function(){ " + startupName + "(); });";
	}
}
