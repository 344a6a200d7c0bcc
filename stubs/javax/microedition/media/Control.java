// Stand-in for the MMAPI interface javax.microedition.media.Control.
package javax.microedition.media;

public interface Control {
}
