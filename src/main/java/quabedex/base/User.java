/*
 * Account record with company, name, password, id and role. It is built from values or parsed from
 * a "key=value;" string like the one toFormString writes. Rights checks go to the role and return
 * false when no role is set. Equality compares only company, name and password.
 */
package quabedex.base;

import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenStream;

public final class User
{
	private String company;
	private String name;
	private String password;
	private String id;
	private USERROLE role;

	// neu anlegen
	public User()
	{
		// Empty strings and no role, so hasRight and hasAnyRight return false.
		this("", "", "", "", null);
	}

	public User(String company, String name, String password)
	{
		this(company, name, password, "", null);
	}

	public User(String company, String name, String password, String id,
			USERROLE level)
	{
		this.company = company;
		this.name = name;
		this.password = password;
		this.id = id;
		role = level;
	}

	public User(String user)
	{
		try
		{
			TokenStream ts = new TokenStream(user, null);
			// Each group from nextTokens with exactly three tokens is read as key, separator and
			// value; other groups are skipped and unknown keys are ignored.
			while (ts.isAnswered())
			{
				Token[] cur = ts.nextTokens();
				if (cur.length != 3)
					continue;
				if (cur[0].hasText("company"))
					company = cur[2].getText();
				if (cur[0].hasText("name"))
					name = cur[2].getText();
				if (cur[0].hasText("password"))
					password = cur[2].getText();
				if (cur[0].hasText("id"))
					id = cur[2].getText();
				// An unknown access name makes valueOf throw; the catch prints it, and fields not
				// yet read stay null.
				if (cur[0].hasText("access"))
					role = USERROLE.valueOf(cur[2].getText());
			}
		} catch (Exception whatever)
		{
			whatever.printStackTrace();
		}
	}

	/**
	 * Returns true when any line of the file equals the password exactly; any exception while
	 * reading gives false.
	 */
	public static boolean checkPassword(String fileName, String password)
	{
		boolean correct = false;
		try
		{
			LineBuffer buffer = new LineBuffer();
			buffer.loadFile(fileName, null);
			buffer.rewind();
			while (buffer.hasNext())
			{
				String line = buffer.nextLine();
				if (line.equals(password))
				{
					correct = true;
					break;
				}
			}
		} catch (Exception ex)
		{
		}
		return correct;
	}

	public final String getCompany()
	{
		return company;
	}

	public final String getName()
	{
		return name;
	}

	public final String getPassword()
	{
		return password;
	}

	public final void setPassword(String password)
	{
		this.password = password;
	}

	public final String getId()
	{
		return id;
	}

	public final void setId(String id)
	{
		this.id = id;
	}

	public final String toFormString()
	{
		return String.format(
				"id=%s;company=%s;name=%s;password=%s;access=%s", id, company,
				name, password, role.name());
	}

	public final void makeFull()
	{
		role = USERROLE.full;
	}

	public final USERROLE getRole()
	{
		return role;
	}

	public final boolean hasRole(USERROLE r)
	{
		// Compares enum constants by identity; a null argument matches a user without a role.
		if (role == r)
			return true;
		return false;
	}

	public final boolean hasRight(USERRIGHT r)
	{
		if(role == null)
			return false;
		return role.hasRight(r);
	}
	
	public final boolean hasAnyRight(USERRIGHT... r)
	{
		if(role == null)
			return false;
		return role.hasARight(r);
	}
	
	public final boolean isFull()
	{
		if (role != null && role == USERROLE.full)
			return true;
		return false;
	}

	@Override
	public final boolean equals(Object user)
	{
		// id and role are not compared.
		if (!(user instanceof User))
			return false;
		User u2 = (User) user;
		if (company.equals(u2.company) && name.equals(u2.name)
				&& password.equals(u2.password))
			return true;
		return false;
	}


}
