package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * Report of a question: name, texts, type and its value labels (grid questions: one list per item
 * group).
 */
public class JQuestion {
	private String name;
	private String questionText;
	private String title;
	private String type;
	/**
	 * Plain questions fill labels and grid questions fill labelGroups, one list per item group.
	 * Both start empty, never null, and are filled through their getters.
	 */
	private List<JValueLabel> labels = new LinkedList<>();
	private List<List<JValueLabel>> labelGroups = new LinkedList<>();

	public final void setName(String name) {
		this.name = name;
	}

	public final void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final List<JValueLabel> getLabels() {
		return labels;
	}

	public final List<List<JValueLabel>> getLabelGroups() {
		return labelGroups;
	}
}
