/*
 * Builds named HitCounters from a spec of text lines, then tallies event records grouped by name
 * into them. The constructor reads the spec once to create the configured counters. Each update
 * call groups the records into GroupSummary objects and, per group, bumps the configured counters
 * by the group's start code. It also grows per-label completion and cancellation counters. Nothing
 * is reset between update calls, so counts accumulate.
 */
package quabedex.base;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.tokenizer.Token;

public final class ProgressStatistics 
{
	private int finishedCount;
	private HitCounter total;
	private HitCounter current;
	private HitCounter cancelled;
	/**
	 * Every configured counter in spec order, read by getCounters and toString; finishedCounters
	 * holds only the finished_N ones.
	 */
	private LinkedList<HitCounter> counters=new LinkedList<HitCounter>();
	private LinkedList<HitCounter> finishedCounters=new LinkedList<HitCounter>();
	/**
	 * Filled lazily in update, keyed by "cancel_" or "cmpl_" plus the group's end label.
	 */
	private NameTree cancelCounters=new NameTree();
	private NameTree completeCounters=new NameTree();
	private LineBuffer ignoredIds=new LineBuffer();
	
	/**
	 * The first token of each spec line picks the counter kind, and lines with other first tokens
	 * are skipped. For "ignoreid" the second token is split again into a list of ignored IDs. A
	 * "finished" line takes a value and a number list, and any non-numeric entry becomes 0.
	 */
	public ProgressStatistics(LineBuffer spec)
	{
		this.finishedCount=0;
		int serial=0;
		
		// Rewind so the whole spec is read even if the buffer's cursor was moved before.
		spec.rewind();
		while (spec.hasNext())
		{
			String line=spec.nextLine();
			Token[] word=Token.parse(line);
			
			if (word.length>0)
			{
				if (word[0].hasText("ignoreid"))
				{
					Token[] l=Token.parse(word[1].getText());	
					for (int c=0; c<l.length; c++) ignoredIds.addLine(l[c].getText());
				} 
				else if (word[0].hasText("total"))
				{
					this.total=new HitCounter("total",word[1].getText(),null);
					counters.add(total);
				} 
				else if (word[0].hasText("current"))
				{
					this.current=new HitCounter("current",word[1].getText(),null);
					counters.add(current);
				} 
				else if (word[0].hasText("cancelled"))
				{
					this.cancelled=new HitCounter("cancelled",word[1].getText(),null);
					counters.add(cancelled);
				} 
				else if (word[0].hasText("finished"))
				{
					// Serial counts finished lines only, so the first becomes finished_1, the
					// second finished_2.
					serial++;
					String countername="finished_"+serial;
					Token[] tl=Token.parse(word[2].getText());
					int[] values=new int[tl.length];
					for (int v=0; v<tl.length; v++) values[v]=ComputeParser.parseIntOrZero(tl[v].getText());
					HitCounter counter=new HitCounter(countername,word[1].getText(),values);
					counters.add(counter);
					finishedCounters.add(counter);
				} 
			}
		}
	}
	
	public final void update(LineBuffer records)
	{
		NameTree groups=new NameTree();
		records.rewind();
		
		while (records.hasNext())
		{
			String line=records.nextLine();
			Record record=new Record(line);
			// Records with the same name merge into one GroupSummary, so each name is counted once
			// below.
			GroupSummary group=(GroupSummary) groups.get(record.getName());
			if (group!=null) group.add(record);
			else groups.add(new GroupSummary(record));
		}
		
		Iterator<Object> it=groups.iterator();
		while (it.hasNext())
		{
			GroupSummary group=(GroupSummary) it.next();
			// Ignored groups affect no counter at all, not even total.
			if (ignoredIds.containsLine(group.getKind())) continue; 
			
			// starts reported
			if (total!=null) total.increment();
			
			int start=group.getStartPos();
			int qcpos=group.getEndPos();
			// The codes 1 to 4 are the numbers Record uses for start, cancel, resume and finish;
			// codes 1 and 3 both count as current.
			if (current!=null && (start==1 || start==3)) current.increment();
			if (cancelled!=null && start==2) cancelled.increment();
			
			if (start==4) // group finished
			{
				finishedCount+=1;
				// Each finished counter is handed the group's end position and decides from its
				// own value list whether to count it.
				for (HitCounter counter:finishedCounters) counter.incrementIfListed(qcpos);
				
				// For example, end label Q5 gives key cmpl_Q5; the first such group creates the
				// counter and every later one increments it.
				String cmplCounterName="cmpl_"+group.getEndLabel();
				HitCounter cmplHit=(HitCounter) completeCounters.get(cmplCounterName);
				if (cmplHit==null) 
				{
					cmplHit=new HitCounter(cmplCounterName,group.getEndLabel(),null);
					completeCounters.add(cmplHit);
				}
				
				cmplHit.increment();
			}
			
			if (start==2) // group cancelled
			{
				String cancelCounterName="cancel_"+group.getEndLabel();
				HitCounter cancelHit=(HitCounter) cancelCounters.get(cancelCounterName);
				if (cancelHit==null) 
				{
					cancelHit=new HitCounter(cancelCounterName,group.getEndLabel(),null);
					cancelCounters.add(cancelHit);
				}
				
				cancelHit.increment();
			}
		}
	}

	public final int getFinishedCount() 
	{
		return finishedCount;
	}
	
	/**
	 * Returns 0 when the spec had no total line.
	 */
	public final int getTotalCount()
	{
		int count=0;
		if (total!=null) count=total.getCount();
		return count;
	}
	
	public final int getCancelledCount()
	{
		int count=0;
		if (cancelled!=null) count=cancelled.getCount();
		return count;
	}
	
	public final Iterator<HitCounter> getCounters()
	{
		return counters.iterator();
	}
	
	public final Iterator<HitCounter> getCancelCounters() 
	{
		return cancelCounters.iterator();
	}
	
	public final Iterator<HitCounter> getCompleteCounters() 
	{
		return completeCounters.iterator();
	}
	
	/**
	 * One line per configured counter (name, value, count), then a heading, then the cancel
	 * counters; completion counters are not included.
	 */
	public final String toString()
	{
		String out="";
		
		for (HitCounter counter:counters)
			out+="\n"+counter.getName()+" "+counter.getValue()+" "+counter.getCount(); 
		
		out+="\nAbbr\u00fcche nach Fragen:";
		
		Iterator<HitCounter> counterIt=cancelCounters.iterator();
		while (counterIt.hasNext())
		{
			HitCounter counter=counterIt.next();
			out+="\n"+counter.getName()+" "+counter.getValue()+" "+counter.getCount();
		}
		
		return out;
	}
}
