package de.jalvivan.q.translation.controller;

/**
 * How an entity is written: merged into the stored one or persisted as a new one.
 */
enum COMMITTYPE {
	/**
	 * Package-private, so only the translation controller package can choose a commit type.
	 */
	MERGE,
	PERSIST
}
