package quabedex.base;

import java.io.File;
import java.util.LinkedList;

import quabedex.base.enums.USERROLE;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenStream;

final class UserStore {
	/**
	 * The printer to write error messages to.
	 */
	private Logger logger;
	/**
	 * Storage base directory name.
	 */
	private String baseDir;

	UserStore(String baseDir,Logger logger) {
		this.baseDir=baseDir;
		this.logger=logger;
	}
	
	public final synchronized LinkedList<User> listUsers() {
		// A missing file gives an empty list. On an exception the users read so far are returned
		// and the error is logged.
		LinkedList<User> result=new LinkedList<User>();
		
		String filename = "users.lst";

		// add the extra path
		if (baseDir.length() > 0) {
			// An empty baseDir resolves "users.lst" against the working directory.
			filename = baseDir + "/" + filename;
		}

		try {
			File f = new File(filename);

			// only read the list when the file exists
			if (f.exists()) {

				// load file and start processing lines
				LineBuffer lb = new LineBuffer();
				lb.loadFile(filename,null);

				lb.rewind();

				// one user per line
				User user;
				while (lb.hasNext()) {
					user=new User(lb.nextLine());
					result.add(user);
				}
			}
		}
		catch (Exception e) {
			logger.println(e);
		}
		
		return result;
	}

	/**
	 * Search a user in the user list of the access store.
	 * 
	 * @param company the company the user is assigned to.
	 * @param name the name of the user.
	 * @param pw the password of the user.
	 * @param truematch not evaluated. Company, name and password must all match
	 * in order to find the data record belonging to that tuple.
	 * @return User object when an user matched the search tuple. When the parse failed for
	 * the user file, the method will also return null.
	 */
	public final synchronized User findUser(String company, String name, String pw, boolean truematch) {
		User result = null;

		try {
			String filename = "users.lst";

			// add the extra path
			if (baseDir.length() > 0) {
				filename = baseDir + "/" + filename;
			}

			File f = new File(filename);

			// only search when the file exists
			if (f.exists()) {

				// load file and start processing lines
				LineBuffer lb = new LineBuffer();
				lb.loadFile(filename,null);

				lb.rewind();

				String password;
				// Every line is checked without stopping, so the last matching record wins.
				while (lb.hasNext()) {
					TokenStream stream;
					Token[] tk;

					String ucompany=null;
					String uname=null;
					String upasswd=null;
					String uid=null;
					USERROLE access=null;
					String line=lb.nextLine();

					stream=new TokenStream(line,null);

					while (stream.isAnswered()) {
						tk=stream.nextTokens();

						// only process fields that have a name, '=' and a value
						if (tk.length==3) {
							// Each field is name = value, three tokens. Unknown names are ignored,
							// and a repeated name keeps its last value.
							if (tk[0].hasText("company")) {
								ucompany=tk[2].getText();
							}
							if (tk[0].hasText("name")) {
								uname=tk[2].getText();
							}
							if (tk[0].hasText("password")) {
								upasswd=tk[2].getText();
							}
							if (tk[0].hasText("id")) {
								uid=tk[2].getText();
							}
							if (tk[0].hasText("access")) {
								// An unknown role name throws and ends the search. A user matched
								// on an earlier line is still returned.
								access=USERROLE.valueOf(tk[2].getText());
							}
						}
					}

					// try to detect and decode if needed
					password=pw;
					// A stored value "sha:" plus at least one character holds a SHA-1 hex digest
					// after the prefix, and the supplied password is hashed to compare. Other
					// stored values are compared as given.
					if ((upasswd != null) && (upasswd.length() > 4)) {
						if (upasswd.startsWith("sha:")) {
							upasswd=upasswd.substring(4);
							// compute the hash of the supplied password (a copy) to compare it with the stored password
							password=ComputeParser.sha1Hex(password);
						}
					}

					// Null arguments never match, and a record without an id is never returned.
					if ((company != null) && (name != null) && (password != null) && company.equals(ucompany)
							&& name.equals(uname) && password.equals(upasswd) && (uid != null)) {
						// The returned user carries the supplied password, not the stored one.
						result = new User(company,name,pw,uid,access);
					}
				}
			}
		}
		catch (Exception e) {
			logger.println(e);
		}
		
		return result;
	}

	/**
	 * Remove the given user id from the access store user management system.
	 * 
	 * @param id the user id to remove. All records with the same id will be removed.
	 */
	public final synchronized void removeUser(String id) {
		try {
			String filename = "users.lst";

			// add the extra path
			if (baseDir.length() > 0) {
				filename = baseDir + "/" + filename;
			}

			File f = new File(filename);

			// only rewrite the file when it exists
			if (f.exists()) {
				// load file and start processing lines
				LineBuffer lb = new LineBuffer();
				Token[] tk;
				String line;
				LineBuffer nlb=new LineBuffer();
				lb.loadFile(filename,null);

				lb.rewind();

				// keep all lines except those with the given id
				while (lb.hasNext()) {
					line=lb.nextLine();
					// The third token of each line is compared with id. A line with fewer tokens
					// throws before the file is touched, so nothing is removed.
					tk=Token.parse(line);

					if (!tk[2].hasText(id)) {
						nlb.addLine(line);
					}
				}
				// The file is replaced by the kept lines.
				f.delete();
				nlb.writeFile(filename);
			}
		}
		catch (Exception e) {
			logger.println(e);
		}
	}

	/**
	 * Add a new user record to the user management system.
	 * 
	 * @param user User to create the new record from.
	 * @return status message (or string) indicating the action result.
	 */
	public final synchronized String addUser(User user) {
		String id=user.getId();
		String company=user.getCompany();
		String name=user.getName();

		try {
			String filename = "users.lst";

			// add the extra path
			if (baseDir.length() > 0) {
				filename = baseDir + "/" + filename;
			}

			File f = new File(filename);

			// rewrite the file when it exists, otherwise create it
			if (f.exists()) {
				// load file and start processing lines
				LineBuffer lb = new LineBuffer();
				String line;
				LineBuffer nlb=new LineBuffer();
				User u;
				lb.loadFile(filename,null);
				lb.rewind();

				// check on the fly to stop the loop when a match is found
				while (lb.hasNext()) {
					line=lb.nextLine();
					u=new User(line);

					// ID, and the pair of company and name, are compared ignoring case. The first
					// conflict returns without writing.
					if (u.getId().equalsIgnoreCase(id)) {
						return (String.format("%s (%s)","A user with this properties already exists.","ID"));
					}
					else if (u.getName().equalsIgnoreCase(name) && u.getCompany().equalsIgnoreCase(company)) {
						return (String.format("%s (%s + %s)","A user with this properties already exists.","Company","Name"));
					}
					else {
						nlb.addLine(line);
					}
				}

				// we have checked ALL lines now... no reject -> add record!
				// add the line to the file and write it to disk again
				nlb.addLine(user.toFormString());

				f.delete();
				nlb.writeFile(filename);
			}
			else {
				LineBuffer nlb=new LineBuffer();
				// No file yet, so it is created with this user as its only line.
				nlb.addLine(user.toFormString());
				nlb.writeFile(filename);
			}
		}
		catch (Exception e) {
			logger.println(e);
			// Any exception turns into this message instead of a success reply.
			return ("An unexpected error occured.");
		}

		return ("User added.");
	}

	/**
	 * Search a user in the user list of the access store.
	 * 
	 * @param id the user-ID of the user to look for.
	 * @return the first User object with the given id. When the parse failed for
	 * the user file, the method will also return null.
	 */
	public final synchronized User findUserById(String id) {
		User result = null;

		try {
			String filename = "users.lst";

			// add the extra path
			if (baseDir.length() > 0) {
				filename = baseDir + "/" + filename;
			}

			File f = new File(filename);

			// only search when the file exists
			if (f.exists()) {
				User user;
				// load file and start processing lines
				LineBuffer lb = new LineBuffer();
				lb.loadFile(filename,null);

				lb.rewind();

				String line;
				while (lb.hasNext()) {
					line=lb.nextLine();
					user=new User(line);
					// Exact, case-sensitive match, unlike addUser. The first match is returned.
					if (id.equals(user.getId())) {
						result=user;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			logger.println(e);
		}
		
		return result;
	}	
}
