package de.jalvivan.q.translation.model;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import quabedex.base.ComputeParser;

/**
 * This class represents a question text which is to be translated into other languages.
 * It can contains communicative text as well as instrumental text for all kind of elements.
 * Every NativeText object is identified by its key and belongs to one project.
 * Its Text object holds the translations of this question text into the target languages.
 * 
 */
@Entity
public class NativeText implements Serializable
{
	/** For Serializable classes - a needed ID number mostly randomly generated. */
	private static final long serialVersionUID = 7604255413342548789L;

	/** The key of the text variable in Q. */
	private String key;
	
	/** The question text object itself as provided by Q. */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "text_id", unique = true, nullable = false, updatable = false)
	private Text text;
	
	/** The database ID of the text. */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	
	/** The project object which contains this question text. */
	@ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
	@JoinColumn(name = "project_id", nullable = false)
	protected Project project;
	
	/** Flag which indicates if this text is still active and has not been deleted in the questionnaire. */
	private boolean active;
	
	/** Flag which indicates if this text has already been processed in the current reading of the questionnaire. */
	@Transient
	private boolean processed;

	/**
	 * Creates a default object of the question text.
	 */
	public NativeText(){
		// The default text is null, so hasText() and updateText() throw NullPointerException until
		// a Text has been assigned.
		this("", null);
	}
	
	/**
	 * Creates a object of the question text with given key and Text object from Q schema.
	 * @param key
	 * @param text
	 */
	public NativeText(String key, Text text){
		this.key = key;
		this.text = text;
	}
	
	/**
	 * Returns the key (in Q) of the question text.
	 * @return The key (in Q) of the question text.
	 */
	public final String getKey() {
		return key;
	}

	/**
	 * Sets the project belonging to this question text.
	 * @param project The project belonging to this question text.
	 */
	public final void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Returns the Text object of this question text as cotained in the Q schema.
	 * @return The Text object of this question text as cotained in the Q schema.
	 */
	public final Text getText() {
		return text;
	}
	
	/**
	 * Copies the text string of the given Text object into this question text.
	 * @param text
	 */
	public final void updateText(Text text) {
		// This copies only the string into the existing Text. Text.setText moves the old string
		// into its history and updates the date only if the normalized string actually differs.
		this.text.setText(text.getText());
	}
	
	/**
	 * Checks if this text has any text worth for translation.
	 * 
	 * @return True if text exists. False otherwise.
	 */
	public final boolean hasText(){
		// Lower-casing runs before the regex, so the patterns only have to match lower-case call
		// names.
		String filteredtext;
		filteredtext = ComputeParser.extractText(text.getText().toLowerCase());
		// remove insert, input, open, sliderSum and sliderRest calls and other whitespace characters
		filteredtext = filteredtext.replaceAll("@insert\\([^\\)]+\\)|@input|@open|@slider_sum|@slider_rest\\([^\\)]+\\)|\\s+", "");
		// if filtered text is empty return false
		if(filteredtext.isEmpty())
			return false;
		// otherwise return true
		return true;
	}

	/**
	 * Is true if this question text is still associated with a
	 * element of the corresponding Q questionnaire file.
	 * False otherwise. 
	 * 
	 * @return The active status of the text.
	 */
	public final boolean isActive() {
		return active;
	}

	/**
	 * Sets the active status of the question text.
	 * @param active
	 */
	public final void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns true if this text has already been processed.
	 * 
	 * @return processed
	 */
	public final boolean isProcessed() {
		return processed;
	}

	/**
	 * Sets the processed flag true.
	 */
	public final void setProcessed(boolean processed) {
		// The parameter is ignored. Calling setProcessed(false) still sets the flag to true, and
		// the flag is @Transient, so it is lost whenever the entity is reloaded.
		this.processed = true;
	}

	/**
	 * Checks if two objects are equal.
	 */
	@Override
	public boolean equals(Object object){
		// if not a textentity cast fails
		if(!(object instanceof NativeText))
			return false;
		
		NativeText obj = (NativeText)object;
		
		// if key is the same
		if(this.key.equals(obj.key))
			return true;
		
		return false;
	}

}
