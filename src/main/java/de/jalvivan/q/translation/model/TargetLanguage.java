package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Objects of this class represent a target language into which the questionnaire
 * has to be translated.
 * 
 * Because this class is a seperated entity embedded into the Project class,
 * objects of this class include a reference to the origin Project as parent object.
 * In the case of deletion of the parent project, all objects of this class need also
 * to be deleted.
 */
@Entity
public class TargetLanguage implements Serializable
{
	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = 1L;
	
	/** The database ID of this languages object. */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	
	/** The language to which this questionnaire is translated. */
	private LANGUAGE language;
	
	/** Last modification of this language entity. */
	@Temporal(TemporalType.TIMESTAMP)
	private Date modified;
	
	/** Parent object which defines the project of this object in which it is embedded. */
	@ManyToOne
	@JoinColumn(name = "project_id", nullable = false)
	protected Project project;
	
	/** List of all users which have been assigned to edit this language for this project. */
	@ElementCollection
	private List<String> assignedTranslators = new ArrayList<String>();
	
	/**
	 * Creates a target language object with the default language.
	 */
	public TargetLanguage()	{
		// A default target language is other, and its modification date is the time of
		// construction.
		this(LANGUAGE.other);
	}
	
	/**
	 * Creates a target language object with the given language.
	 * 
	 * @param language
	 */
	public TargetLanguage(LANGUAGE language) {
		this.language = language;
		this.modified = new Date();
	}

	/**
	 * Returns the language of this object, to which text shall be translated.
	 * 
	 * @return The language enum object
	 */
	public final LANGUAGE getLanguage() {
		return language;
	}

	/**
	 * Sets a list of users which are assigned to this language.
	 * 
	 * @param assignedTranslators
	 */
	public final void setAssignedTranslators(List<String> assignedTranslators) {
		// The list is stored as given, not copied, so later changes made by the caller show up
		// here. Passing null replaces the initial empty list.
		this.assignedTranslators = assignedTranslators;
	}
	
	/**
	 * Sets the parent Project of this class.
	 * 
	 * @param project
	 */
	public final void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Returns the last modification date of this Language.
	 *
	 * @return
	 */
	public final Date getModified() {
		return modified;
	}

	/**
	 * Sets the date of last modification of this Language.
	 * 
	 * @param modified
	 */
	public final void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Checks if two objects are equal.
	 */
	@Override
	public boolean equals(Object object){
		// if not a target language cast fails
		if(!(object instanceof TargetLanguage))
			return false;
		
		TargetLanguage obj = (TargetLanguage)object;
		
		// if lang is the same
		if(this.language == obj.language)
			return true;
		
		return false;
	}

}
