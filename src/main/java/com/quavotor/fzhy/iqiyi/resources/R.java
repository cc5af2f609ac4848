package com.quavotor.fzhy.iqiyi.resources;

public final class R {
	private R() {}

	public static final class drawable {
		public static final int ic_launcher = 2130771970;
		public static final int launcher_bkg = 2130771971;
		public static final int notify_icon_small = 2130771972;
		public static final int qk_game_load01 = 2130771973;
		public static final int qk_game_load02 = 2130771974;
		public static final int qk_game_load03 = 2130771975;
		public static final int qk_game_load04 = 2130771976;
		public static final int qk_game_load05 = 2130771977;
		public static final int qk_game_load06 = 2130771978;
		public static final int qk_game_load07 = 2130771979;
		public static final int qk_game_load08 = 2130771980;
		public static final int qk_game_loadbg = 2130771981;
		public static final int qk_game_loading = 2130771982;

		private drawable() {}
	}

	public static final class id {
		public static final int Ncontent = 2130837504;
		public static final int agreement_message = 2130837505;
		public static final int agreement_title = 2130837506;
		public static final int qk_img_loading = 2130837507;

		private id() {}
	}

	public static final class layout {
		public static final int alter_ailag_agreememt = 2130903040;
		public static final int layout_authority_description = 2130903041;
		public static final int layout_main = 2130903042;
		public static final int qk_game_view_loading = 2130903043;

		private layout() {}
	}

	public static final class raw {
		public static final int boing = 2130968576;

		private raw() {}
	}

	public static final class style {
		public static final int qk_game_style_loading = 2131099651;

		private style() {}
	}

	public static final class xml {
		public static final int filepaths = 2131165184;
		public static final int network_security_config = 2131165185;
		public static final int provider_paths = 2131165186;

		private xml() {}
	}
}
