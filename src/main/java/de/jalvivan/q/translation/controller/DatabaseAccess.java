/*
 * Reads and writes translation projects through JPA: projects with their native texts, target
 * languages and translations. The constructor builds an EntityManagerFactory for the persistence
 * unit "translation" from the JDBC settings of SurveyRequestHandler3 and stores it in a static
 * field. Every instance therefore shares it, and the no-argument constructor works only after some
 * instance was built with the flag. Finders open an EntityManager and run a JPQL query; writes go
 * through commitProject, commitNativeText or commitTargetLanguage, which merge or persist in their
 * own transaction. Every method but the constructors is synchronized on the instance.
 */
package de.jalvivan.q.translation.controller;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;
import de.jalvivan.q.translation.model.Text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.spi.PersistenceUnitTransactionType;

import quabedex.base.BomSkippingStream;
import quabedex.base.LineBuffer;
import quabedex.html.server.SurveyRequestHandler3;

public class DatabaseAccess {

	/**
	 * Static, so a later call to the flagged constructor replaces the factory for every instance.
	 */
	private static EntityManagerFactory entityManagerFactory;

	/**
	 * dropCreate true makes EclipseLink drop and recreate the tables of the unit, which discards
	 * their stored data.
	 */
	public DatabaseAccess(boolean dropCreate) {
		String puName = "translation";
		boolean up = dropCreate;
		Map<String, String> props = new HashMap<>();
		props.put("javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name());

		props.put("javax.persistence.jdbc.driver", SurveyRequestHandler3.getDriverClassName());
		// The unit name is appended directly to the host string, so the URL ends with the database
		// name "translation".
		props.put("javax.persistence.jdbc.url", SurveyRequestHandler3.getDbHost() + puName);
		props.put("javax.persistence.jdbc.user", SurveyRequestHandler3.getDbUser());
		props.put("javax.persistence.jdbc.password", SurveyRequestHandler3.getDbPassword());

		if(up)
			props.put("eclipselink.ddl-generation", "drop-and-create-tables");

		// output the ddl to the DB
		props.put("eclipselink.ddl-generation.output-mode", "database");

		// make the target server explicitly none => no JNDI support, just plain JDBC;
		props.put("eclipselink.target-server", "None");

		entityManagerFactory = Persistence.createEntityManagerFactory(puName, props);
	}

	public DatabaseAccess() {
	}

	/**
	 * Returns the assignedTranslators of the matching target language in the named project; the
	 * list is empty when nothing matches.
	 */
	public final synchronized List<String> findAssignedTranslators(String projName, LANGUAGE lang) {
		EntityManager em = entityManagerFactory.createEntityManager();
		String query = "select tl.assignedTranslators from TargetLanguage tl, Project p "
				+ "where p.name = tl.project.name AND p.name = :name AND tl.language = :lang";
		Query q = em.createQuery(query);

		q.setParameter("name", projName);
		q.setParameter("lang", lang);

		return q.getResultList();
	}

	public final synchronized List<LANGUAGE> findLanguages(String project) {
		EntityManager em = entityManagerFactory.createEntityManager();
		String query = "select tl.language from TargetLanguage tl, Project p "
				+ "where p.name = tl.project.name AND p.name = :name";
		Query q = em.createQuery(query);

		q.setParameter("name", project);

		return q.getResultList();
	}
	
	public final synchronized TargetLanguage findTargetLanguage(String project, LANGUAGE lang) {
		EntityManager em = entityManagerFactory.createEntityManager();
		String query = "select tl from TargetLanguage tl, Project p "
				+ "where p.name = tl.project.name AND p.name = :name AND tl.language = :lang";
		Query q = em.createQuery(query);
		TargetLanguage result = null;

		q.setParameter("name", project);
		q.setParameter("lang", lang);
		// The query runs twice: getResultList checks for a match, then getSingleResult fetches it.
		// No match returns null, and more than one makes getSingleResult throw
		// NonUniqueResultException.
		if(q.getResultList().size() > 0)
			result = (TargetLanguage) q.getSingleResult();

		if(result != null)
			return result;
		return null;
	}

	/**
	 * Same lookup pattern, but the EntityManager is closed first, so the returned Project is
	 * detached; changes must be merged back, as addTargetLanguage and mergeTranslations do.
	 */
	public final synchronized Project findProject(String project) {
		EntityManager em = entityManagerFactory.createEntityManager();
		String query = "select p from Project p where p.name = :name";
		Query q = em.createQuery(query);
		Project result = null;
		
		q.setParameter("name", project);
		if(q.getResultList().size() > 0)
			result = (Project) q.getSingleResult();
		
		em.close();
		if(result != null)
			return result;
		return null;
	}
	
	/**
	 * Finds a native text by key within the named project, or null; like findProject it returns a
	 * detached entity, which saveNativeText can merge back.
	 */
	public final synchronized NativeText findNativeText(String project, String key) {
		EntityManager em = entityManagerFactory.createEntityManager();
		String query = "select n from NativeText n where n.key = :key AND n.project.name = :name";
		Query q = em.createQuery(query);
		NativeText result = null;
		
		q.setParameter("key", key);
		q.setParameter("name", project);
		if(q.getResultList().size() > 0)
			result = (NativeText) q.getSingleResult();
		
		em.close();
		if(result != null)
			return result;
		return null;
	}

	/**
	 * Adds a new TargetLanguage to the named project. A project that findProject cannot find is
	 * created and persisted; an existing one is merged.
	 */
	public final synchronized void addTargetLanguage(String project, LANGUAGE lang) {
		Project p = findProject(project);
		boolean merge = true;

		if(p == null) {
			merge = false;
			p = new Project(project);
		}

		p.addTargetLanguage(new TargetLanguage(lang));
		if(merge)
			mergeProject(p);
		else
			persistProject(p);
	}

	private synchronized void persistProject(Project project) {
		commitProject(project, COMMITTYPE.PERSIST);
	}

	/**
	 * Reads UTF-8 lines of the form "key text", split at the first space, into a map, then sets
	 * each project native text's translation in language l from it. A line without a space, an
	 * empty one included, aborts with "Couldn't read LRS file." before anything is saved. A later
	 * line with the same key replaces an earlier one.
	 */
	public final synchronized String mergeTranslations(String projectName, InputStream is,
			LANGUAGE l, boolean overwrite) {
		Map<String, String> map = new HashMap<String, String>();
		BufferedReader br;
		
		try {
			BomSkippingStream bss = new BomSkippingStream(is);
			bss.skipBom();
			br = new BufferedReader(new InputStreamReader(bss, "UTF-8"));
		} catch (IOException e1) {
			return "Couldn't read expected UTF-8 file.";
		}
		
		try {
			String line;
			String[] split;
			
			while((line = br.readLine()) != null) {
				split = line.split(" ", 2);
				if(split.length == 2)
					map.put(split[0], split[1]);
				else {
					br.close();
					throw new IOException();
				}
			}
			br.close();
		} catch(IOException e) {
			try {
				br.close();
			} catch (IOException e1) {
				// already failed, nothing more to do
			}
			return "Couldn't read LRS file.";
		}
		
		// Failures come back as message strings instead of exceptions.
		Project project = findProject(projectName);
		if(project == null)
			return "An unexpected error occured.";
		
		Text text;
		int merged = 0;
		
		for(NativeText nt : project.getTextlist()) {
			text = nt.getText().findTranslation(l);
			
			// An existing non-empty translation is kept unless overwrite is set. E.g. overwrite
			// false, existing text "Hallo" and a file line for that key: the key is skipped and
			// not counted.
			if (text != null && !text.getText().isEmpty() && !overwrite)
				continue;
			if(map.containsKey(nt.getKey())) {
				// Counts texts set from the file, whether added or replaced, not lines read.
				merged++;
				if(text == null)
					nt.getText().addTranslation(new Text(map.get(nt.getKey()), l));
				else
					text.setText(map.get(nt.getKey()));
			}
		}
		
		// The project is merged even when nothing was merged.
		mergeProject(project);
		
		return merged + " translations merged.";
	}

	/**
	 * Imports "key text" lines, split at the first whitespace, as the project's native texts in
	 * lang, creating the project if findProject returns null. Null or empty input returns without
	 * touching the database, and lines without whitespace are skipped.
	 */
	public final synchronized void importNativeTexts(String project, LineBuffer input, LANGUAGE lang) {
		if(input == null || input.isEmpty())
			return;

		COMMITTYPE ct = COMMITTYPE.MERGE;
		List<NativeText> list;
		Project p = findProject(project);
		if(p == null) {
			ct = COMMITTYPE.PERSIST;
			p = new Project(project);
		}
		p.setNativeLanguage(lang);
		p.setModified(new Date());
		list = p.getTextlist();

		// Starts reading at the first line even if the buffer was read before.
		input.rewind();
		
		while(input.hasNext()) {
			String line = input.nextLine();

			String[] split = line.split("\\s", 2);

			if(split.length == 2) {
				String var = split[0];
				String val = split[1];

				// contains and indexOf compare with NativeText.equals, which decides whether a key
				// already exists.
				NativeText nt = new NativeText(var, new Text(val, lang));
				// An existing key keeps its entity but gets the new text; a new key is
				// attached to the project.
				if(!p.getTextlist().contains(nt)) {
					nt.setProject(p);
					p.getTextlist().add(nt);
				} else
					p.getTextlist().get(p.getTextlist().indexOf(nt)).updateText(nt.getText());

				// Takes the element stored in list, which for an existing key is the old entity
				// rather than the new nt, so the flags go on what gets saved.
				nt = list.get(list.indexOf(nt));
				nt.setProcessed(true);
				nt.getText().setLanguage(lang);
			}
		}

		// active follows processed for each text; this import sets processed on every key it read.
		for(NativeText nt : list)
			nt.setActive(nt.isProcessed());

		// PERSIST for a project created above, MERGE for one loaded by findProject.
		commitProject(p, ct);
	}

	public final synchronized void saveNativeText(NativeText text) {
		commitNativeText(text, COMMITTYPE.MERGE);
	}

	private synchronized void mergeProject(Project p) {
		commitProject(p, COMMITTYPE.MERGE);
	}

	public final synchronized void saveTargetLanguage(TargetLanguage targetLanguage) {
		commitTargetLanguage(targetLanguage, COMMITTYPE.MERGE);
	}

	/**
	 * Opens a new EntityManager and transaction for each call; any type other than MERGE persists.
	 */
	private synchronized void commitProject(Project p, COMMITTYPE ct) {
		EntityManager em = entityManagerFactory.createEntityManager();
		em.getTransaction().begin();

		switch(ct) {
			case MERGE:
				em.merge(p);
				break;
			default:
				em.persist(p);
		}

		em.getTransaction().commit();
		em.close();
	}

	/**
	 * Same single-transaction pattern as commitProject, for a native text.
	 */
	private synchronized void commitNativeText(NativeText nt, COMMITTYPE ct) {
		EntityManager em = entityManagerFactory.createEntityManager();
		em.getTransaction().begin();

		switch(ct) {
			case MERGE:
				em.merge(nt);
				break;
			default:
				em.persist(nt);
		}

		em.getTransaction().commit();
		em.close();
	}

	/**
	 * Same single-transaction pattern as commitProject, for a target language.
	 */
	private synchronized void commitTargetLanguage(TargetLanguage t, COMMITTYPE ct) {
		EntityManager em = entityManagerFactory.createEntityManager();
		em.getTransaction().begin();

		switch(ct) {
			case MERGE:
				em.merge(t);
				break;
			default:
				em.persist(t);
		}

		em.getTransaction().commit();
		em.close();
	}
}
