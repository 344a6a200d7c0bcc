/**
 * Plain holder of an action's kind byte, icon image and title.
 */
public final class ActionInfo {

		public byte kind;
		public javax.microedition.lcdui.Image icon;
		public String title;

}
