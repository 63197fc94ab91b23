/*
 * Filters lines from another TextSource, trimming each one and handling #define, #undefine,
 * #ifdef, #ifndef, #else and #end or #endif without regard to case. It returns only lines in
 * active regions. defines starts from the constructor's array, and each #ifdef or #ifndef pushes
 * the enclosing active flag so the matching #end can restore it.
 */
package quabedex.base;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

/**
 *
 * provides #define #ifdef #else #end for TextReaders <br>
 *
 */

public final class PreprocessorReader extends TextSource {

	private Set<String> defines;
	private TextSource source;
	private Stack<Boolean> conditionStack;
	private boolean active;

	public PreprocessorReader(TextSource source,String[] defines) {
		this.source=source;
		active=true;
		conditionStack=new Stack<Boolean>();
		this.defines=new HashSet<String>();
		if (defines!=null)
			for (int i=0;i<defines.length;i++)
				this.defines.add(defines[i]);
	}


	/**
	 * True only if every saved enclosing flag is true; #else uses it so that a branch inside an
	 * inactive outer block stays inactive.
	 */
	private boolean allConditionsActive() {
		boolean res=true;
		Iterator<Boolean> it=conditionStack.iterator();
		while (it.hasNext())
			res = res && it.next().booleanValue();
		return res;
	}

	@Override
	public final String readText() {
		String s;
		while ((s=source.readText())!=null) {
			String s2=s.trim();
			String s3=s2.toLowerCase();
			if (!s3.startsWith("#")) {
				if (active)
					return s2;
			} else { // preprocessor instruction
				if (s3.matches("#define\\s.*")) {
					// Directives match in any case, but the symbol is cut from the untouched line,
					// so symbols compare with case.
					String symb=s2.substring("#define ".length());
					if (!defines.contains(symb))
							defines.add(symb);
				} else if (s3.matches("#undefine\\s.*")) {
					String symb=s2.substring("#undefine ".length());
					defines.remove(symb);
				} else if (s3.matches("#ifdef\\s.*")) {
					String symb=s2.substring("#ifdef ".length());
					conditionStack.push(new Boolean(active));
					active = active && defines.contains(symb);
				} else if (s3.matches("#ifndef\\s.*")) {
					String symb=s2.substring("#ifndef ".length());
					conditionStack.push(new Boolean(active));
					active = active && !defines.contains(symb);
				} else if (s3.matches("#end\\s*")||s3.matches("#endif\\s*")) {
					// An #end with an empty stack resets to active rather than failing.
					active=true;
					if (!conditionStack.empty()) {
						active=(conditionStack.pop()).booleanValue();
					}
				} else if (s3.matches("#else\\s*")) {
					// Example: #ifdef A with A undefined pushes true and sets active false; #else
					// then finds every saved flag true and sets active to true.
					active = allConditionsActive() && !active;
				} else { // Unbekannte Direktive
					// Unknown directives pass through like ordinary text when active.
					if (active)
						return s2;
				}

			}
		}
		// Returned only once the underlying source is exhausted.
		return null;
	}

}
