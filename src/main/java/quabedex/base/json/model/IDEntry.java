/*
 * Represents one respondent ID line. The string constructor splits it with Token.parse into id,
 * state, lfd, question and duration, each read only when all earlier ones are present, and toLine
 * writes them back in the same order. Multi flag, state from data and preload values are set
 * separately.
 */
package quabedex.base.json.model;

import java.util.Map;

import quabedex.base.enums.IDSTATE;
import quabedex.base.tokenizer.Token;

public class IDEntry {
  public String id;
  public String question;
  public Integer duration;
  public Long lfd;
  /**
   * The no-arg constructor keeps undef; the string constructor sets fresh or a parsed state, or
   * keeps undef when there are no tokens.
   */
  public IDSTATE state = IDSTATE.undef;
  private boolean isMulti;
  private IDSTATE stateByData;
  private Map<String, String> preloads;

  public IDEntry() {
  }

  public IDEntry(final String idString) {
    // Stays empty when the input yields no tokens.
    id = "";
    
    Token tok[] = Token.parse(idString);
    if (tok.length>0) {
      id = tok[0].getText();

      // id only
      if (tok.length==1) {
        // A lone token such as "A17" becomes a fresh entry.
        state = IDSTATE.fresh;
        return;
      }

      // id and state
      state = parseState(tok[1].getText());

      // id, state and lfd
      if (tok.length>2) {
        // Long.parseLong throws NumberFormatException on a non-numeric third token, and the
        // exception leaves the constructor; Integer.parseInt does the same for the duration.
        lfd = Long.parseLong(tok[2].getText());

        // id, state, lfd, question
        if (tok.length>3) {
          question = tok[3].getText();

          // finally: id, state, lfd, question, duration
          if (tok.length>4) {
            duration = Integer.parseInt(tok[4].getText());
          }
        }
      }
    }
  }
  
  /**
   * Only active, cancelled, finished and undef show the state after the id, as in "A17 active".
   * Every other state shows just the id, and a null id shows as "null".
   */
  public final String getDisplayLabel() {
    switch (state) {
      case active:
      case cancelled:
      case finished:
      case undef: {
        return id + " " + state.name();
      }
      
      default: {
        return String.valueOf(id);
      }
    }
  }

  /**
   * The full list line "id [state [lfd [question [duration]]]]" as the string constructor reads it.
   */
  public final String toLine() {
    StringBuilder line = new StringBuilder(String.valueOf(id));
    // A fresh entry without lfd is written as the bare id, which the constructor reads back as
    // fresh.
    if (state == IDSTATE.fresh && lfd == null) {
      return line.toString();
    }
    line.append(' ').append(state.name());
    if (lfd != null) {
      line.append(' ').append(lfd);
      if (question != null) {
        line.append(' ').append(question);
        if (duration != null) {
          line.append(' ').append(duration);
        }
      }
    }
    return line.toString();
  }

  /**
   * IDSTATE.valueOf is case-sensitive; unknown names and null fall into the catch and become undef
   * instead of throwing.
   */
  private static IDSTATE parseState(final String state) {
    try {
      return IDSTATE.valueOf(state);

    } catch (Exception e) {
      return IDSTATE.undef;
    }
  }


  public final boolean isMulti() {
    return isMulti;
  }


  public final void setMulti(boolean isMulti) {
    this.isMulti = isMulti;
  }


  public final IDSTATE getStateByData() {
    return stateByData;
  }


  public final void setStateByData(IDSTATE state) {
    this.stateByData = state;
  }

  public final Map<String, String> getPreloads() {
    return preloads;
  }

  public final void setPreloads(Map<String, String> preloads) {
    this.preloads = preloads;
  }

}
