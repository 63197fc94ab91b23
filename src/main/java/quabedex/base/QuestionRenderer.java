/*
 * Contract for writing a question definition into a LineBuffer using named parameters.
 */
package quabedex.base;

public interface QuestionRenderer {

	void write(LineBuffer qw, NameTree nameCat, String nameQuestion,
			String dibstab, boolean applyFilters);

}
