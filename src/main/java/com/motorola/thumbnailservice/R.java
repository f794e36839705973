package com.motorola.thumbnailservice;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int icon = 0x7f020000;
	}
	public static final class string {
		public static final int not_enough_space = 0x7f030000;
		public static final int select_to_check = 0x7f030001;
	}
}
