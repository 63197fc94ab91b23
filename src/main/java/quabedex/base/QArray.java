package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.DATATYPE;
import quabedex.base.tokenizer.Token;

/**
 * Fixed-size array of Values addressed from outside with 1-based indexes; out-of-range reads give
 * an empty Value and out-of-range writes are ignored.
 */
public class QArray extends RenderableItem
{
  private Value[] values;
  private int initMode;

  QArray (String name, int size, SurveyInterview context, boolean hasFormatDefinition)
  {
    this(name, size, context, hasFormatDefinition, 1);
  }

  /**
   * The int parameter only picks this overload; it always passes initMode 1, so the array starts
   * cleared and the type UNDEFINED.
   */
  private QArray (String name, int size, SurveyInterview context,
      boolean hasFormatDefinition, int dummy)
  {
    this(name, size, context, hasFormatDefinition, 1, Variable.VARTYPE.UNDEFINED);
  }

  QArray (String name, int size, SurveyInterview context,
      boolean hasFormatDefinition, int initMode, Variable.VARTYPE type)
  {
    super(name, context);
    varType = type;
    values = new Value[size];
    this.initMode = initMode;
    // reset() must run after initMode is stored, because it reads it to decide how to fill the
    // slots.
    reset();
    if (hasFormatDefinition)
      setFormat(createDefaultFormat());
    else
      setFormat((VariableDefinition)null);
  }

  public Value[] getValues()
  {
    return values;
  }

  /**
   * create complete list of variable names for the given array.
   * Important: index numbering begins with one (not zero!).
   */
  @Override
  public final String[] getNames()
  {
    String[] names;
    names = new String[size()];
    // Names run from 1 to size(), so an array of 3 called Q gives $MQ_1, $MQ_2, $MQ_3 (prefix and
    // full name as built here).
    for (int i = 1; i <= size(); i++)
      names[i - 1] = new StringBuilder("$M").append(getFullName()).append("_").append(i).toString();
    return names;
  }

  @Override
  public final String[] getValueStrings(String anonymizationKey)
  {
    String[] res;
    String resStr;
    Value pv;
    // Parsing first replaces the current contents with the given string, so the output reflects
    // that string, not earlier values.
    setValue(anonymizationKey);
    res = new String[size()];
    for (int i = 0; i < size(); i++)
    {
      resStr = "";
      if ((pv = getValues()[i]).isSet())
        resStr = Variable.decimalFormat.format(pv.value) + "";
      res[i] = resStr;
    }
    return res;
  }

  @Override
  public boolean isEnabled(int index)
  {
    // Accepts 1 to length + 1, one more than getValue and render accept; for 3 slots, index 4
    // counts as enabled.
    if ((index <= 0) || (index > values.length + 1))
      return false;
    return true;
  }

  @Override
  public VariableDefinition createDefaultFormat()
  {
    return new VariableDefinition(getValues().length, 10, "#.######", DATATYPE.m);
  }

  @Override
  public final LineBuffer collectNames(NameTree qRoot)
  {
    LineBuffer buffer;
    buffer = new LineBuffer();
    NamedValue nv;
    String list;
    Token[] queue;
    int n, k;
    if ((nv = (NamedValue) qRoot.get(name)) == null)
    {
      return buffer;
    }
    queue = (Token[]) nv.getValue();
    list = queue[1].getText();
    // Unparsable counts become 0, so the written total k * n can be 0.
    n = ComputeParser.parseIntOrZero(queue[2].getText());
    k = ComputeParser.parseIntOrZero(queue[3].getText());
    buffer.addLine("");
    // The second number written is the product k * n; n = 4 and k = 2 give "... 8 4;".
    buffer.addLine("MultiQ " + context.getExportName(name) + " = " + list + " " + (k * n) + " " + n + ";");
    if (exportText != null)
      buffer.addLine(String.format("text=\"%s\";", ComputeParser.sanitizeText(exportText.toString())));
    if (exportTitle != null)
      buffer.addLine(String.format("title=\"%s\";", ComputeParser.sanitizeText(exportTitle.toString())));
    return buffer;
  }

  /**
   * retrieve a single value from the array (index based at 1!).
   * Returns an empty Value if the index is out of range.
   */
  @Override
  public Value getValue(int index)
  {
    int arrayIndex;
    Value ct;
    ct = Value.missing();
    // Shifting to 0-based: index 1 reads slot 0, and indexes 0 or above length fall back to the
    // empty Value.
    if ((arrayIndex = index - 1) >= 0 && arrayIndex < getValues().length)
      ct = getValues()[arrayIndex];
    return ct;
  }

  /**
   * return the sum of all values in the array.
   * Missing values are ignored, always returns a number value.
   */
  @Override
  public Value sum()
  {
    double sum;
    sum = 0;
    for (int i = 0; i < getValues().length; i++)
    {
      if (getValues()[i].isSet())
        sum += getValues()[i].value;
    }
    return new Value(sum);
  }

  @Override
  public final String getText(int index)
  {
    return getValue(index) + "";
  }

  /**
   * assign value to a given position of the array (index based at 1!).
   * Does nothing if the index is out of range.
   */
  @Override
  public void render(Value value, int index)
  {
    int arrayIndex;
    if ((arrayIndex = index - 1) >= 0 && arrayIndex < getValues().length)
    {
      // set() writes into the existing Value object rather than replacing it, so other holders of
      // that object see the change.
      getValues()[arrayIndex].copyFrom(value);
    }
  }

  /**
   * insert a given value at the first empty position in the array.
   */
  public void fillFirstEmpty(Value value)
  {
    for (int i = 0; i < getValues().length; i++)
    {
      // Only the first missing slot is filled; when none is missing the value is dropped.
      if (getValues()[i].isMissing())
      {
        getValues()[i].copyFrom(value);
        break;
      }
    }
  }

  @Override
  public boolean contains(Value v)
  {
    if (indexOf2(v) != -1)
      return true;
    return false;
  }

  public int indexOf2(Value v)
  {
    int index;
    index = -1;
    for (int i = 0; i < getValues().length; i++)
    {
      if (getValues()[i].equals(v))
      {
        index = i;
        // Setting i to the length ends the loop, so the first matching position is kept.
        i = getValues().length;
      }
    }
    return index;
  }

  @Override
  public boolean matchesRange(Value min, Value max)
  {
    // Differing min and max types always fail, even when values would fall in range.
    if (min.state != max.state)
      /* wrong range type */
      return false;

    for (Value vn : getValues())
    {
      // A missing min means the check is for any missing slot; otherwise any assigned value inside
      // [min, max] inclusive matches.
      if (min.isMissing())
      {
        if (vn.isMissing())
          return true;
      }
      else
      {
        if (vn.isSet())
        {
          if (min.value <= vn.value && vn.value <= max.value)
            return true;
        }
      }
    }
    return false;
  }

  @Override
  public int countAnswered()
  {
    int count;
    count = 0;
    for (int i = 0; i < getValues().length; i++)
    {
      if (getValues()[i].isSet())
        count++;
    }
    return count;
  }

  @Override
  public int size()
  {
    return getValues().length;
  }

  public int countOccurrences(Value value)
  {
    int count;
    count = 0;
    for (int i = 0; i < getValues().length; i++)
    {
      if (getValues()[i].equals(value))
        count++;
    }
    return count;
  }

  /**
   * Returns 1 or 0 as a double; only assigned values are compared, using equals.
   */
  public double hasDuplicate()
  {
    List<Value> values;
    values = new LinkedList<Value>();
    for (Value vn : getValues())
    {
      if (vn.isSet())
      {
        if (values.contains(vn))
          return 1;
        else
          values.add(vn);
      }
    }
    return 0;
  }

  public LinkedList<Value> getAnswered()
  {
    LinkedList<Value> res;
    res = new LinkedList<Value>();
    for (Value vn : getValues())
    {
      if (vn.isSet())
        res.add(vn);
    }
    return res;
  }

  @Override
  public Value max()
  {
    Value res, none;
    // Double.MIN_VALUE is the smallest positive double, not the most negative, so the first assigned
    // value always replaces it; when no value is assigned this starting Value is returned.
    res = none = new Value(Double.MIN_VALUE);
    for (Value vn : getValues())
    {
      if (vn.isSet())
      {
        if (res == none || vn.value > res.value)
          res = vn;
      }
    }
    return res;
  }

  /** return the index of the first occurence of the maximum value.
   * returns zero for an empty array or missing (!) results.
   */
  public int indexOfMax()
  {
    int res;
    Value cv;
    double m;
    res = -1;
    m = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < getValues().length; i++)
    {
      // Strict > keeps the first of equal maxima; result is 1-based, and -1 + 1 gives 0 when
      // nothing is assigned.
      if ((cv = getValues()[i]).value > m && cv.isSet())
      {
        m = cv.value;
        res = i;
      }
    }
    return res + 1;
  }

  /** return the index of the first occurence of the minimum value.
   * returns zero for an empty array or missing results.
   */
  public int indexOfMin()
  {
    int res;
    double m;
    Value cv;
    res = -1;
    m = Double.POSITIVE_INFINITY;
    for (int i = 0; i < getValues().length; i++)
    {
      // Strict < keeps the first of equal minima; 0 is returned when nothing is assigned.
      if ((cv = getValues()[i]).value < m && cv.isSet())
      {
        m = cv.value;
        res = i;
      }
    }
    return res + 1;
  }

  @Override
  public final String joinValues()
  {
    String res;
    res = "";
    for (int i = 0; i < getValues().length; i++)
    {
      res += getValues()[i].toString();
      if (i < getValues().length - 1)
        res += " ";
    }
    return res;
  }

  @Override
  public final void setValue(String valueString)
  {
    reset();
    String[] valueList;
    int max;
    // Tokens beyond the array size are ignored and slots without a token stay as reset left them.
    valueList = valueString.split("\\s+");
    max = Math.min(valueList.length, getValues().length);
    for (int i = 0; i < max; i++)
      getValues()[i].parse(valueList[i]);
  }

  @Override
  public String getStringValue()
  {
    return joinValues();
  }

  @Override
  public String toString()
  {
    String res;
    res = "QArray name: " + name + "; values:";
    for (int i = 0; i < getValues().length; i++)
      res += "(" + getValues()[i] + ") ";
    return res;
  }

  private void clearValues()
  {
    for (int i = 0; i < values.length; i++)
      values[i] = Value.missing();
  }

  @Override
  public void reset()
  {
    // initMode 1 fills with empty Values, 2 fills with 1..n; any other mode leaves the contents
    // untouched.
    if (initMode == 1) /* clear all values */
    {
      clearValues();
      return;
    }
    if (initMode == 2) /* increasing index 1.. n */
    {
      for (int i = 0; i < getValues().length; i++)
        getValues()[i] = new Value(i + 1);
      return;
    }
  }

  /**
   * randomize the order of values in the array.
   * Works by using a temporary copy of the array.
   */
  public void shuffle()
  {
    Value[] temp;
    int index, max;
    max = getValues().length;
    temp = new Value[max];
    for (int i = 0; i < max; i++)
      temp[i] = getValues()[i];
    // Each step picks at random from the not-yet-used part of temp, then moves the last unused
    // entry into the taken spot, so every element is placed exactly once.
    for (int i = 0; i < getValues().length; i++)
    {
      max--;
      // max has already been decremented, so the range 0..max covers exactly the unused entries.
      index = ComputeParser.randomInt(0, max);
      getValues()[i] = temp[index];
      temp[index] = temp[max];
    }
  }

  private Value[] getAnsweredArray()
  {
    int count;
    count = 0;
    for (int i = 0; i < getValues().length; i++)
    {
      if (getValues()[i].isSet())
        count++;
    }
    Value[] temp = new Value[count];
    // i walks the whole array while j counts only the copied answered values.
    for (int j, i = j = 0; i < getValues().length; i++)
    {
      if (getValues()[i].isSet())
      {
        temp[j] = getValues()[i];
        j++;
      }
    }
    return temp;
  }

  public void clearMatching(Value pv)
  {
    for (int i = 0; i < getValues().length; i++)
    {
      if (getValues()[i].equals(pv))
        getValues()[i].setMissing();
    }
  }

  /** remove duplicates by clearing them */
  public void removeDuplicates()
  {
    List<Value> values;
    if (getValues() == null)
      return;
    values = new LinkedList<Value>();
    for (int i = 0; i < getValues().length; i++)
    {
      if (getValues()[i].isSet())
      {
        Value vn = getValues()[i]; /* just a shortcut */
        // contains uses equals, so a later equal value is cleared and the first one kept.
        if (values.contains(vn))
          vn.setMissing();
        else
          values.add(vn);
      }
    }
  }

  /**
   * move the answered values together.
   * 1 = answered values first, the remaining positions cleared
   * 2 = answered values placed from the end backwards, the rest reset
   */
  public void reorder(int option)
  {
    Value[] temp;
    int i, j;
    if (option == 1) /* drop blanks */
    {
      if (getValues() == null)
        return;
      temp = getAnsweredArray();
      // clearValues puts new empty objects in every slot, so the answered Values copied into temp
      // are not overwritten before they are set back.
      clearValues();
      for (i = 0; i < temp.length; i++)
        getValues()[i].copyFrom(temp[i]);
      return;
    }
    if (option == 2) /* reverse Q */
    {
      if (getValues() == null)
        return;
      temp = getAnsweredArray();
      // reset follows initMode, so with mode 2 the slots not refilled take their 1..n numbers
      // instead of being cleared.
      reset();
      // The first answered value goes to the last slot; with answered a, b in 4 slots the result
      // ends in b, a.
      for (i = 0, j = getValues().length - 1; i < temp.length; i++, j--)
      {
        getValues()[j].copyFrom(temp[i]);
      }
      return;
    }
  }

  /** shift value to the left and put hte first one in the max position (left rotation) */
  public void rotate(int amount)
  {
    Value itmp;
    // Each pass shifts left by one, so the cost is amount times size; a zero or negative amount
    // changes nothing.
    for (int j, i = amount; i > 0; i--)
    {
      /* rotate the values left */
      itmp = getValues()[0];
      for (j = 1; j < getValues().length; j++)
        getValues()[j - 1] = getValues()[j];
      // On an empty array reading slot 0 throws, so a positive amount needs at least one slot.
      getValues()[getValues().length - 1] = itmp;
    }
  }

  /**
   * load values of the given source variables into the array.
   * Missing values are skipped, arrays are copied element by element.
   */
  public void loadFrom(List<Variable> sources, boolean shouldReturn)
  {
    int i;
    List<Value> values2;
    Value ct2;
    values2 = (!shouldReturn) ? null : new LinkedList<Value>();
    i = 0;
    clearValues();
    loop:
    for (Variable pitem : sources)
    {
      // Stops as soon as every slot has a position assigned, even if sources remain.
      if (i == getValues().length)
        break loop;
      if (pitem.isArray())
      {
        if (pitem instanceof IndexedVariable)
          pitem = ((IndexedVariable)pitem).resolve();
        for (Value vn : ((QArray)pitem).getValues())
        {
          if (vn.isSet())
          {
            boolean success = true;
            if (shouldReturn)
              success = values2.add(new Value(vn));
            if (success)
              render(vn, i + 1);
          }
          // Position advances for missing entries too, so a missing source entry leaves its slot
          // empty.
          if (++i == getValues().length)
            break loop;
        }
      }
      else
      {
        // Non-array sources contribute their sum as a single value at one position.
        ct2 = pitem.sum();
        if (ct2.isSet())
        {
          boolean success = true;
          if (shouldReturn)
            success = values2.add(new Value(ct2));
          if (success)
            render(ct2, i + 1);
        }
        i++;
      } /* scalar */
    } /* loop over sources */
  }

} // end of class QArray
