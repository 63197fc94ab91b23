package de.jalvivan.q.voting.state;

/**
 * Destination of an ASCII data export; its writer takes the exported lines.
 */
public interface ExportContext {
	/**
	 * Returns the concrete collector, so callers reach writeLine directly.
	 */
	ExportCollector getWriter();
}
