package com.rallavia.streamline.android;

public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
		public static int gurustreamline_logo = 2130968576;
		public static int ic_bookmark_filled = 2130968577;
		public static int ic_bookmark_outline = 2130968578;
		public static int ic_edit_outline = 2130968579;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 2131230720;
	}
	public static final class style {
		private style() {}
		public static int AppTheme = 2131361792;
	}
}
