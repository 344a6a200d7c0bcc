/**
 * Plain record of a frame element's kind, ordering, category, index and box.
 */
public final class FrameData2 {
		public byte kind;
		public byte priority;
		public byte category;
		public short index;
		public short x;
		public short y;
		public short width;
		public short height;

}
