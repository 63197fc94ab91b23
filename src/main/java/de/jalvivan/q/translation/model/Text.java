package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * This is a entity class which represents one label of an element of the questionnaire.
 * Labels can be used for instrumental text or may also be non-instrumental text.
 * 
 * The translations of a label into other languages are kept as further
 * entities of this Text class in a list of translations.
 * The latest text modifications are stored as well for every entity.
 * 
 */
@Entity
public class Text implements Serializable
{
	/** For Serializable classes - a needed ID number mostly randomly generated. */
	private static final long serialVersionUID = -8414602151921739398L;

	/** The database ID of the text. */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	
	/** Last modification of this text entity. */
	@Temporal(TemporalType.TIMESTAMP)
	private Date modified;
	
	/** Language of this text. */
	private LANGUAGE language;
	
	/** The main text label. */
	@Lob
	private String text;
	
	/**
	 * The first older stored version of the actual label text.
	 * */
	@Lob
	private String latest1;
	
	/**
	 * The second older stored version of the actual label text.
	 * */
	@Lob
	private String latest2;
	
	/**
	 * The third older stored version of the actual label text.
	 * */
	@Lob
	private String latest3;
	
	/** A list of labels of the other languages associated to this element of the questionnaire. */
	@ManyToMany(cascade = CascadeType.ALL)
	@JoinTable(
			name = "TRANSLATIONS",
			joinColumns = { @JoinColumn(name = "TEXTA", referencedColumnName = "Id") },
		    inverseJoinColumns = { @JoinColumn(name = "TEXTB", referencedColumnName = "Id") }
		)
	private List<Text> translations;
	
	/**
	 * Creates a default object of the text.
	 */
	public Text(){
		this("", LANGUAGE.other);
	}

	/**
	 * Creates the object of text with a text as argument.
	 *
	 * @param text
	 * @param language
	 */
	public Text(String text, LANGUAGE language){
		// Translations start out as an empty list, so findTranslation can loop over it right away.
		this.translations = new ArrayList<Text>();
		this.language = language;
		// setText runs before the history fields are initialized. It moves the null fields into
		// the history, and the three lines below then reset them to "".
		this.setText(text);
		this.latest1 = "";
		this.latest2 = "";
		this.latest3 = "";
	}

	/**
	 * Returns the text of this label.
	 *
	 * @return text
	 */
	public final String getText() {
		return text;
	}


	/**
	 * Sets the text of this label.
	 *
	 * @param text
	 */
	public final void setText(String text) {
		if(text == null)
			return;
		
		// replace white spaces
		text = text.replaceAll("\\s\\s+", " ").trim();
		
		// If the normalized string is unchanged, the call keeps both the history and the modified
		// date as they are.
		if(this.text != null && this.text.equals(text))
			return;
		
		// shift the each latest backbuffer stage
		this.latest3 = this.latest2;
		this.latest2 = this.latest1;
		this.latest1 = this.text;
		
		this.text = text;
		this.modified = new Date();
	}

	/**
	 * Sets the date of the last modification of this text.
	 *
	 * @param modified
	 */
	public final void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Returns the language of this text label.
	 *
	 * @return language
	 */
	public final LANGUAGE getLanguage() {
		return language;
	}

	/**
	 * Sets the language of this text label.
	 *
	 * @param language
	 */
	public final void setLanguage(LANGUAGE language) {
		this.language = language;
	}

	/**
	 * Adds the given text object to the internal translation list.
	 * If a translation in the same language is part of the object's list already,
	 * its text string is changed to the one from the new text entity.
	 *
	 * @param translation
	 */
	public final void addTranslation(Text translation) {
		
		// check if language already exists
		Text existing;
		// Only one translation is kept per language. A repeat language overwrites the existing
		// entry's string, and the object passed in is discarded.
		if((existing = this.findTranslation(translation.language)) != null){
			// rather change content of text entity
			existing.setText(translation.getText());
		}
		else{
			// if the new translation can be added to the list
			this.translations.add(translation);
		}
	}

	/**
	 * Searches trough the list of translations to find a text entity
	 * which has the same text language attribute as the given one.
	 *
	 * @param language
	 *
	 * @return The matching translation or null if none exists.
	 */
	public final Text findTranslation(LANGUAGE language) {
		// This throws NullPointerException after setTranslations has been called, because the list
		// is then null.
		for(Text translation : this.translations){
			if(translation.language == language)
				return translation;
		}
		
		return null;
	}

	/**
	 * Sets the internal translation list to null for deleting a tree of the
	 * entity data.
	 */
	public final void setTranslations(List<Text> translations) {
		// The argument is ignored, and the list always becomes null.
		this.translations = null;
	}
	
	/**
	 * Checks if two objects are equal.
	 */
	@Override
	public boolean equals(Object object){
		// if not a textentity cast fails
		if(!(object instanceof Text))
			return false;
		
		Text obj = (Text)object;
		
		// if text is the same
		if(this.text.equals(obj.text))
			return true;
		
		return false;
	}

}
