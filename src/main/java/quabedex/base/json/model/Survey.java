/*
 * A serializable value object that is filled once through its constructor with the name, the
 * interviewer, the active flag and counts of completed and cancelled interviews and of audio,
 * video and photo media. No method reads the fields, so they leave the object only through its
 * serialized form.
 */
package quabedex.base.json.model;

import java.io.Serializable;

/**
 * A survey held on an Android device, as the device reports it in AndroidDevice.surveyList.
 */
public class Survey implements Serializable {
  private static final long serialVersionUID = -4617385211839415062L;
  private String name;
  private String interviewer;
  private boolean active;
  private int completed;
  private int cancelled;
  private int audio;
  private int video;
  private int photo;

  public Survey(final String name, final String interviewer, final boolean active, final int completed, final int cancelled,
      final int audio, final int video, final int photo) {
    this.name = name;
    this.interviewer = interviewer;
    this.active = active;
    this.completed = completed;
    this.cancelled = cancelled;
    this.audio = audio;
    this.video = video;
    this.photo = photo;
  }
}
