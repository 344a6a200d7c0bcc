/**
 * Holds one public static array of AnimationData and has no behavior of its own.
 */
public final class SpLibHolder {

    public static AnimationData[] spLibs;
}
