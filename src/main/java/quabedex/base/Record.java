/*
 * Holds one event line: id, name, timestamp, kind code, count and note. It parses a
 * space-separated line and writes the same field order back in toString. Kind codes are 1 start, 2
 * cancel, 3 resume and 4 finish; any other text leaves 0.
 */
package quabedex.base;

import java.text.DecimalFormat;

import quabedex.base.tokenizer.Token;

public final class Record 
{
	private String id;
	private String name;
	private int kind;
	private int count;
	private String note;
	private TimeStamp time;
	
	/**
	 * A null note becomes "noq", and the time is taken at construction.
	 */
	public Record(String id, String name, int kind, int count, String note)
	{
		this.id=id;
		this.name=name;
		this.kind=kind;
		this.count=count;
		this.note=note;
		if (this.note==null) this.note="noq";
		this.time=new TimeStamp();
	}
			
	public Record(String record) 
	{
		Token[] elements=Token.split(record,' ');
		
		// With four or fewer fields nothing is set, so all fields keep their defaults.
		if (elements.length>4)
		{
			// exactly five fields: a placeholder is put in front so the fields shift by one
			if (elements.length==5)
			{
				// Example: "a b c d e" becomes "(invalid) a b c d e", so id is "(invalid)", name
				// "a" and the note "e".
				record="(invalid) "+record;
				elements=Token.split(record,' ');
			}
			
			id=elements[0].getText();
			name=elements[1].getText();
			time=new TimeStamp(elements[2].getText());
			
			String kindText=elements[3].getText();
			if (kindText.equals("start")) kind=1; 
			else if (kindText.equals("cancel")) kind=2; 
			else if (kindText.equals("resume")) kind=3; 
			else if (kindText.equals("finish")) kind=4;

			// A non-numeric count becomes 0.
			count=ComputeParser.parseIntOrZero(elements[4].getText());
			if (elements.length>5) note=elements[5].getText();
			else note="";
		}
	}
	
	@Override
	public final String toString()
	{
		String kindText="";
		
		if (kind==1) kindText="start"; 
		else if (kind==2) kindText="cancel"; 
		else if (kind==3) kindText="resume"; 
		else if (kind==4) kindText="finish";
	
		// Pattern "0" prints the count with no grouping or decimals, so 1234 stays 1234.
		DecimalFormat format=new DecimalFormat("0");
		String countText=format.format(count);

		return id+" "+name+" "+time.toString()+" "+kindText+" "+countText+" "+note;
	}
	
	public final int getKind()
	{
		return kind;
	}

	public final int getCount() {
		return count;
	}

	public final String getName() {
		return name;
	}

	public final String getId() {
		return id;
	}

	public final String getNote() {
		return note;
	}

	public final TimeStamp getTime() {
		return time;
	}
}
