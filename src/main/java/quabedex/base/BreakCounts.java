/*
 * Mutable holder for break, completion and long-break counts plus an active flag.
 */
package quabedex.base;

public final class BreakCounts 
{
	public int breakCount;
	public int completeCount;
	public int longBreakCount;
	public boolean active;
}
