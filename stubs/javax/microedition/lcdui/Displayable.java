// Stand-in for the MIDP class javax.microedition.lcdui.Displayable, drawn with android.graphics.
package javax.microedition.lcdui;

public abstract class Displayable {
	public int getWidth() {
		return Display.width;
	}

	public int getHeight() {
		return Display.height;
	}
}
