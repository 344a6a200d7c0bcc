// Stand-in for the MMAPI class javax.microedition.media.MediaException.
package javax.microedition.media;

public class MediaException extends Exception {
}
