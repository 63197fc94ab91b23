/*
 * Pairs a screen name with a jump target. equals and hashCode use both fields through the
 * null-tolerant Objects helpers, so two jumps match only when their screens and targets are equal,
 * which lets them serve as set members or map keys.
 */
package quabedex.base.json.model;

import java.util.Objects;

/**
 * A jump target set for a screen at run time; stored with the case data.
 */
public class NextScreenJump {
  private String screenName;
  private String target;

  public NextScreenJump(final String screenName, final String target) {
    this.screenName = screenName;
    this.target = target;
  }

  public final String getScreenName() {
    return screenName;
  }

  public final String getTarget() {
    return target;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NextScreenJump)) {
      return false;
    }
    NextScreenJump other = (NextScreenJump) o;
    return Objects.equals(screenName, other.screenName) && Objects.equals(target, other.target);
  }

  @Override
  public int hashCode() {
    return Objects.hash(screenName, target);
  }
}
