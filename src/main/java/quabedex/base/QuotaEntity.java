package quabedex.base;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import quabedex.base.tokenizer.Token;

/**
 * Datenstruktur für eine Quote.
 */
public class QuotaEntity implements Named {
	/**
	 * Interner Bezeichner für die Quota.
	 */
	public String name;
	
	/**
	 * Beschreibung der Quota.
	 */
	public String desc;
	
	/**
	 * Aktuell erreichtes Soll.
	 */
	public int	current;
	
	/**
	 * Zielwert
	 */
	public int	target;
	
	/**
	 * Gegebenenfalls Liste von Nutzern.
	 */
	public Set<String> users;
	
	/**
	 * Konstruktor mit der Nutzerliste als String.
	 */
	public QuotaEntity( String varName, int numBelow, int target, String desc, String users ) {
		this.name = varName;
		// This constructor takes numBelow as the starting count, like the Token[] constructor.
		this.current = numBelow;
		this.target = target;
		this.desc = desc;
		
		// The user list string is tokenized, and each token's text becomes one user; repeated
		// names collapse in the set.
		Token[] tokens = Token.parse( users );
		// Here the set is always created, so users is never null after this constructor, even for
		// an empty string.
		this.users = new HashSet<String>();
		
		for ( int i = 0; i < tokens.length; i++ )
			this.users.add( tokens[ i ].getText() );

	}

	public QuotaEntity( String varName, int numBelow, int target, String desc, Token[] users ) {
		this.name = varName;
		// This constructor takes numBelow as the starting count.
		this.current = numBelow;
		this.target = target;
		this.desc = desc;

		// With null tokens, users stays null; joinUsers() handles that and returns an empty
		// string.
		if (users != null)
		{
			this.users = new HashSet<String>();

			for ( int i = 0; i < users.length; i++ )
				this.users.add( users[ i ].getText() );
		}
	}
	
	@Override
	public final String getName() {
		return name;
	}

	/**
	 * Komfortmethode, um direkt String auszulesen.
	 */
	public final String joinUsers() {
		// The users are joined with single spaces in HashSet iteration order, which is
		// unspecified; for example {"a","b"} may give "b a".
		String us = "";
		
		if (users != null)
		{
			Iterator<String> it = users.iterator();
			
			while( it.hasNext() )
			{
				String entry = it.next();
				us += entry;
	
				if( it.hasNext() )
					us += " ";
			}
		}
		
		return us;
	}
	
	/**
	 * Komfortmethode für Prüfung, ob der aktuelle Stand noch unter dem Zielwert liegt.
	 */
	public final boolean isBelowTarget() {
		// The check is strict: with current 10 and target 10, the quota is no longer below target.
		if( current < target )
			return true;

		return false;
	}
		
	/**
	 * Equality uses only the name, and a null name throws NullPointerException; hashCode matches.
	 */
	@Override
	/**
	 * Vergleich über den Quota-Namen.
	 */
	public boolean equals( Object obj ) {
		if( !( obj instanceof QuotaEntity ) ) {
			return false;
		}

		QuotaEntity q = ( QuotaEntity ) obj;
		return this.name.equals( q.name );
	}

	@Override
	public int hashCode() {
		return this.name == null ? 0 : this.name.hashCode();
	}
}
