package com.bytedance.services.slardar.config.api;

public final class R {
	private R() {
	}

	public static final class string {
		public static int app_name = 2131755217;

		private string() {
		}
	}
}
