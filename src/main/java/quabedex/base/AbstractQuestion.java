/*
 * Question base that takes its visibility and hidden state from its definition and adds its
 * reference variable, when one is set, to collected questions.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.enums.POSTEDIT;

public abstract class AbstractQuestion extends QuestionBase {
  protected QuestionVariable question; //reference variable

  private boolean visible;

  AbstractQuestion(QuestionDefinition qd) {
    super(qd);
    this.visible = qd.isNoMissing(); //noMissing
    // Hidden when the definition is post-editable or when the context's post-edit mode is all.
    this.hidden = qd.isPostEditable() || context.getPostEditMode() == POSTEDIT.all;
  }

  public final boolean isVisible() {
    return visible;
  }

  @Override
  public void collectQuestions(List<QuestionVariable> set) {
    if (question != null) {      
      set.add(question);
    }
  }

}
