/*
 * Builds the ordered list of screen parts filling one row or column from its tokens, then forwards
 * lifecycle, rendering and collection calls to each part in that order. Tokens form either a range
 * "A to B" or a sequence of nested column and row groups and element names with an optional depth.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.CONTAINER;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

public final class ScreenLayout
{
  /**
   * Parts in the order found; every forwarding method walks this order.
   */
  private LinkedList<ScreenPart> elements;
  private CONTAINER containerType;

  public ScreenLayout(Token[] tk, Map<String, AbstractQuestion2> map,
    ScreenDefinition sd, Screen2 screen,
    Logger log, ElementList el, CONTAINER containerType)
  {
    int k;
    String name;
    AbstractQuestion2 element;
    elements = new LinkedList<ScreenPart>();
    this.containerType = containerType;
    boolean isRange = false;

    boolean inRange = false, endReached;
    /* handle range like Q1 to Q7 */
    if (tk.length == 3 && tk[1].hasText("to"))
    {
      // A range needs exactly three tokens with 'to' in the middle; once chosen, name parsing is
      // skipped even when an endpoint is unknown.
      isRange = true;
      if (map.containsKey(tk[0].getText()) && map.containsKey(tk[2].getText()))
      {
        for (AbstractQuestion2 cq : map.values())
        {
          // Either endpoint may open the range, so A to B and B to A give the same parts, in map
          // iteration order.
          endReached = cq.getName().equals(tk[0].getText()) || cq.getName().equals(tk[2].getText());
          if (!inRange && endReached)
          {
            inRange = true;
            // Clearing the flag keeps the opening element from also closing the range; parts are
            // added until the other endpoint.
            endReached = false;
          } /* set in range before an inner break */
          if (inRange)
          {
            elements.add(cq.getTable());
            if (endReached)
              break;
          }
        } /* loop over questions */
      }
      else
      {
        log.error("Screen " + screen.getName() + ": Invalid range of questions");
      }
    } // is range

    if (!isRange)
    {
      k = 0;
      while (k < tk.length)
      {

        // A keyword consumes itself and its argument token; when the argument is not of type 4
        // nothing is added but both are skipped.
        if (tk[k].hasText("column"))
        {
          k++;
          if (this.containerType == CONTAINER.column && log.isEnabled())
          {
            // Checked against containerType; the nesting is only logged, and the nested part is
            // still parsed and added.
            log.error("Invalid screen. 'column()' as child of 'column()' is forbidden.");
          }
          if (tk[k].getType() == 4)
            elements.add(log.parseScreenPart(screen, ((TokenList) tk[k]).toArray(), map, sd, el));
          k++;
          continue;
        }
        if (tk[k].hasText("row"))
        {
          k++;
          if (this.containerType == CONTAINER.row && log.isEnabled())
          {
            log.error("Invalid screen. 'row()' as child of 'row()' is forbidden.");
          }
          if (tk[k].getType() == 4)
            elements.add(log.parseScreenPartAlt(screen, ((TokenList) tk[k]).toArray(), map, sd, el));
          k++;
          continue;
        }
        name = tk[k].getText();
        int depth;
        depth = 0;
        // A following token of type 5 holds the depth; it is consumed here so the loop does not
        // read it as a name.
        if (tk.length > k + 1 && tk[k + 1].getType() == 5)
        {
          k++;
          List<Token> tk2 = ((TokenList) tk[k]).getTokens();
          if (tk2.size() == 1)
          {
            try
            {
              depth = Integer.parseInt(tk2.get(0).getText());
              // Zero and negative depths become 0; text that is not an integer leaves depth at 0.
              if (depth <= 0)
                depth = 0;
            }
            catch (NumberFormatException e)
            {
            }
          }
          else
          {
            // More than one token in the depth argument is logged; depth stays 0.
            if (log.isEnabled())
              log.error(String.format("Invalid screen syntax: %s%s.", tk[k - 1].getText(), tk[k].getText()));
          }
        }
        // Names that el contains are skipped without a message.
        if (!el.contains(name))
        {
          if ((element = map.get(name)) == null)
          {
            if (log.isEnabled())
              log.error("Element " + tk[k].getText() + " in screen " + screen.getName() + " not found");
          }
          else
          {
            // Depth is set on the part each time it is added, so a name without depth sets it to
            // 0.
            element.getTable().setDepth(depth);
            elements.add(element.getTable());
          }
        }
        k++;
      }
    } // group from tokens
    // An empty layout is kept; the forwarding methods then do nothing and the text getters return
    // null.
    if (log.isEnabled() && elements.size() == 0)
    {
      log.warning("Screen " + screen.getName() + ": Empty row or column");
    } // tokens list is empty
  }

  public final LinkedList<ScreenPart> getElements()
  {
    return elements;
  }

  /**
   * Method names differ from the calls inside: prepareAll calls finish, updateAll calls
   * reload, finishAll calls initialize.
   */
  public final void prepareAll()
  {
    for (ScreenPart e : elements)
      e.finish();
  }

  public final void updateAll()
  {
    for (ScreenPart e : elements)
      e.reload();
  }

  public final void finishAll()
  {
    for (ScreenPart e : elements)
      e.initialize();
  }

  public final Expression getQuestionText()
  {
    // The first part supplies the question and help texts for the whole layout.
    if (elements.isEmpty()) return null;
    return elements.get(0).getQuestionText();
  }

  public final Expression getPreHelp()
  {
    if (elements.isEmpty()) return null;
    return elements.get(0).getPreHelpText();
  }

  public final Expression getPostHelp()
  {
    if (elements.isEmpty()) return null;
    return elements.get(0).getPostHelpText();
  }

  public final Expression getPreInterviewerHelp()
  {
    if (elements.isEmpty()) return null;
    return elements.get(0).getPreInterviewerHelpText();
  }

  public final Expression getPostInterviewerHelp()
  {
    if (elements.isEmpty()) return null;
    return elements.get(0).getPostInterviewerHelpText();
  }

  public final void applyToElements(CheckResult round, int t)
  {
    for (ScreenPart sl : elements)
    {
      // Inactive parts are left unfilled.
      if (sl.isActive())
        sl.fillValues(round, t);
    }
  }

  public final void renderAll(EntityMap entityMap, SurveyInterview context, boolean write)
  {
    for (ScreenPart e : elements)
      e.updateIfChanged(entityMap, context, write);
  }

  /**
   * resetAll calls reset on every part.
   */
  public final void resetAll()
  {
    for (ScreenPart e : elements)
      e.reset();
  }

  public final void collectQuestions(List<AbstractQuestion2> dm)
  {
    for (ScreenPart sl : elements)
      sl.collectQuestions(dm);
  }

  public final void collectNames(Set<String> set)
  {
    for (ScreenPart sl : elements)
      sl.collectNames(set);
  }

  public final void applyOverrides(Map<String, Counter> cm)
  {
    for (ScreenPart sl : elements)
    {
      sl.collectVariables(cm);
    }
  }

  public final void collectJson(List<JQuestion> qlist)
  {
    for (ScreenPart sl : elements)
    {
      sl.collectJQuestions(qlist);
    }
  }
}
