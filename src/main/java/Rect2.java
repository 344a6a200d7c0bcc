/**
 * Rectangle held as shorts; the int constructor casts each argument, so out-of-range values wrap.
 */
public final class Rect2 {
		public short x;
		public short y;
		public short width;
		public short height;

		public Rect2() {
		}

		public Rect2(int x, int y, int width, int height) {
			this.x = (short) x;
			this.y = (short) y;
			this.width = (short) width;
			this.height = (short) height;
		}
}
