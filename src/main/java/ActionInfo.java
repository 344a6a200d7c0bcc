public final class ActionInfo {

		public byte kind;
		public com.a.a.b.j icon;
		public String title;

}
