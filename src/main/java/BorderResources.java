/**
 * Resource paths of the eight inner-border images, as a public table addressed by array position.
 */
public final class BorderResources {
	public static final String[] innerBorderPaths = {
		"/sys/new/innerBorder/iltc.png","/sys/new/innerBorder/ilbc.png",
			"/sys/new/innerBorder/ibm.png","/sys/new/innerBorder/itm.png",
			"/sys/new/innerBorder/il.png","/sys/new/innerBorder/mv.png",
			"/sys/new/innerBorder/it.png","/sys/new/innerBorder/ib.png"
	};
}
