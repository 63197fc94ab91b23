/*
 * Collects Record objects that share one label into a list; the first record fixes the label and
 * kind, and each later add replaces the start position, end position and end label with those of
 * the newest record.
 */
package quabedex.base;

import java.util.LinkedList;

/**
 * groups records under one label and keeps the positions of the latest one.
 */
public final class GroupSummary implements Named
{
  private int startPos, endPos;
  private String label, kind, endLabel;
  private LinkedList<Record> items;

  public GroupSummary(Record line)
  {
    items = new LinkedList<Record>();
    items.add(line);
    label = line.getName();
    startPos = line.getKind();
    endPos = line.getCount();
    kind = line.getId();
    endLabel = line.getNote();
  }

  /**
   * Appends the record without checking its name against the label; label and kind stay as taken
   * from the first record.
   */
  public final void add(Record line)
  {
    items.add(line);
    startPos = line.getKind();
    endPos = line.getCount();
    endLabel = line.getNote();
  }

  @Override
  public final String getName()
  {
    return label;
  }

  public final String getKind()
  {
    return kind;
  }

  @Override
  public final String toString()
  {
    String res;
    Record last;
    res = label + " (" + items.size();
    last = items.getLast();
    res += " / " + last.getCount() + " / " + last.getNote() + ")";
    return res;
  }

  public final int getStartPos()
  {
    return startPos;
  }

  public final int getEndPos()
  {
    return endPos;
  }

  public final String getEndLabel()
  {
    return endLabel;
  }
}
