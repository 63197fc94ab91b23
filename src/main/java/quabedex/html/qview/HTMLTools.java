package quabedex.html.qview;

/**
 * Names used by the HTML views: the CSS classes they write, the wrapping elements and the view
 * modes the factory selects from the html settings.
 */
public final class HTMLTools {

	/**
	 * CSS classes; QuestionnaireView.cssClassesToString writes them in lower case.
	 */
	public enum CSSClass {
		/**
		 * The constant names are the written class names in upper case, so renaming a constant
		 * changes the class in the page.
		 */
		QTEXT, QERROR, QHELPTEXT, QPREHELPTEXT, QPOSTHELPTEXT, QPREINTERVIEWERHELPTEXT, QPOSTINTERVIEWERHELPTEXT,
		QTITLE, QNAME, QTABLE, TRANSPOSED,
		QBUTTONCELL, QLABELTEXTCELL, QVLABELCELL, QOPENCELL, QTEXTLABELCELL, QTEXTITEMCELL, QITEMTEXTCELL, QRIGHTITEMTEXTCELL,
		QGRIDHEADER, QGRIDFOOTER, QGRIDERRORCELL, QGRIDSPACING, QANCHORTEXT, QHIGHLIGHT, QROWCLASS, CHECKABLE, QSELECT,
		QLABELOPEN, QCOLSEPARATOR,
		TEXTQ, OPENQ, NUMQ, PASSWDQ, SINGLEQ, MULTIQ, SINGLEGRIDQ, MULTIGRIDQ, SLIDERQ, UPLOADQ
	}

	/**
	 * Elements a part can be wrapped in.
	 */
	public enum HTMLTag {
		SPAN, DIV
	}

	/**
	 * One view-mode enum per question kind; each starts with DEFAULT.
	 */
	public enum SingleQType {
		DEFAULT, GRAPHICAL
	}

	public enum MultiQType {
		DEFAULT, GRAPHICAL, PACKAGING, DECISIONLAB
	}

	public enum NumQType {
		DEFAULT, GNUMQ, SLIDER, RANKING
	}

	public enum SingleGridQType {
		DEFAULT, GRAPHICAL
	}

	public enum MultiGridQType {
		DEFAULT, GRAPHICAL
	}

	private HTMLTools() {
	}
}
