/*
 * Base type for script conditions: subclasses must implement evaluate, while initialize does
 * nothing and matches and matchesRange answer false unless overridden.
 */
package quabedex.base;

abstract class Condition {
  public void initialize(final SurveyInterview context) {
    // optionally implemented
  }
  
  public abstract boolean evaluate();
  
  public boolean matches(final Value v) {
    return false;
  }
  
  public boolean matchesRange(final Value lowerBound,final Value upperBound) {
    return false;
  }
}
