package quabedex.base.enums;

/**
 * Kinds of captured media; the names are also the folder names below captured_media.
 */
public enum MEDIA_TYPE {all, audio, misc, photo, video}
