package lib.downloader.common.core.util;

/**
 * Values of the analysis reply's video formats: "separate" is YES when video and audio come
 * apart; a "quality" of UNKNOWN means the server could not tell the height.
 */
public class Constants {
    public static final Integer YES = 1;
    public static final Integer UNKNOWN = -1;
}
