/*
 * Serializable name/value pair for a single data field. It is compared for equality and ordered by
 * its name only.
 */
package quabedex.base;

import java.io.Serializable;

/**
 * container class for a Data field. Holds the name and value of a field. 
 */
public class DataEntity implements Serializable,Comparable,Named {
	private static final long serialVersionUID = -7313816174948670149L;
	/**  datafield name */
	private String name;
	/**  datafield value */
	private String value;
	
	public DataEntity(){};
	
	public DataEntity(String name,String value){
		this.name=name;
		this.value=value;
	}
	
	@Override
	public final String getName() {
		return name;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final String getValue() {
		return value;
	}
	
	public final void setValue(String value) {
		this.value = value;
	}	

	@Override
	public String toString() {
		return name+"="+value;
	}
	
	/**
	 * Only names are compared, so two entities with different values are equal; the other object's
	 * name must not be null.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DataEntity)) return false;
		DataEntity value=(DataEntity)o;
		return value.name.equals(name);
	}

	/**
	 * Orders by name; throws ClassCastException when o is not a DataEntity.
	 */
	@Override
	public int compareTo(Object o) {
	  return name.compareTo(((DataEntity)o).name);
	}
	
}
