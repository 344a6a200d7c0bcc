/**
 * One object placed on a map: its kind, ordering, category, index and box.
 */
public final class MapObject {
		/**
		 * A plain data holder with public fields and no behaviour.
		 */
		public byte kind;
		public byte priority;
		public byte category;
		public short index;
		public short x;
		public short y;
		public short width;
		public short height;

}
