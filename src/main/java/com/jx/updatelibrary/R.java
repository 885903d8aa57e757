package com.jx.updatelibrary;

public final class R
{
	private R()
	{
	}

	public static final class dimen
	{
		private dimen()
		{
		}

		public static final int common_tip_font_size = 2131165272;
		public static final int dialog_radius = 2131165330;
		public static final int dp0 = 2131165333;
		public static final int dp1 = 2131165334;
		public static final int dp10 = 2131165335;
		public static final int dp100 = 2131165336;
		public static final int dp106 = 2131165337;
		public static final int dp108 = 2131165338;
		public static final int dp110 = 2131165339;
		public static final int dp112 = 2131165340;
		public static final int dp116 = 2131165341;
		public static final int dp12 = 2131165342;
		public static final int dp120 = 2131165343;
		public static final int dp126 = 2131165344;
		public static final int dp128 = 2131165345;
		public static final int dp13 = 2131165346;
		public static final int dp132 = 2131165347;
		public static final int dp14 = 2131165348;
		public static final int dp140 = 2131165349;
		public static final int dp15 = 2131165350;
		public static final int dp150 = 2131165351;
		public static final int dp155 = 2131165352;
		public static final int dp158 = 2131165353;
		public static final int dp16 = 2131165354;
		public static final int dp160 = 2131165355;
		public static final int dp166 = 2131165356;
		public static final int dp168 = 2131165357;
		public static final int dp18 = 2131165358;
		public static final int dp180 = 2131165359;
		public static final int dp185 = 2131165360;
		public static final int dp2 = 2131165361;
		public static final int dp20 = 2131165362;
		public static final int dp200 = 2131165363;
		public static final int dp202 = 2131165364;
		public static final int dp21 = 2131165365;
		public static final int dp22 = 2131165366;
		public static final int dp220 = 2131165367;
		public static final int dp224 = 2131165368;
		public static final int dp23 = 2131165369;
		public static final int dp236 = 2131165370;
		public static final int dp24 = 2131165371;
		public static final int dp240 = 2131165372;
		public static final int dp25 = 2131165373;
		public static final int dp250 = 2131165374;
		public static final int dp26 = 2131165375;
		public static final int dp260 = 2131165376;
		public static final int dp27 = 2131165377;
		public static final int dp28 = 2131165378;
		public static final int dp280 = 2131165379;
		public static final int dp3 = 2131165380;
		public static final int dp30 = 2131165381;
		public static final int dp300 = 2131165382;
		public static final int dp31 = 2131165383;
		public static final int dp312 = 2131165384;
		public static final int dp32 = 2131165385;
		public static final int dp320 = 2131165386;
		public static final int dp36 = 2131165387;
		public static final int dp360 = 2131165388;
		public static final int dp38 = 2131165389;
		public static final int dp4 = 2131165390;
		public static final int dp40 = 2131165391;
		public static final int dp42 = 2131165392;
		public static final int dp44 = 2131165393;
		public static final int dp45 = 2131165394;
		public static final int dp48 = 2131165395;
		public static final int dp5 = 2131165396;
		public static final int dp50 = 2131165397;
		public static final int dp52 = 2131165398;
		public static final int dp54 = 2131165399;
		public static final int dp56 = 2131165400;
		public static final int dp6 = 2131165401;
		public static final int dp60 = 2131165402;
		public static final int dp64 = 2131165403;
		public static final int dp66 = 2131165404;
		public static final int dp68 = 2131165405;
		public static final int dp7 = 2131165406;
		public static final int dp70 = 2131165407;
		public static final int dp72 = 2131165408;
		public static final int dp74 = 2131165409;
		public static final int dp76 = 2131165410;
		public static final int dp78 = 2131165411;
		public static final int dp8 = 2131165412;
		public static final int dp80 = 2131165413;
		public static final int dp86 = 2131165414;
		public static final int dp88 = 2131165415;
		public static final int dp9 = 2131165416;
		public static final int dp90 = 2131165417;
		public static final int dp93 = 2131165418;
		public static final int dp95 = 2131165419;
		public static final int dp96 = 2131165420;
		public static final int dp98 = 2131165421;
		public static final int dp_2 = 2131165537;
		public static final int fab_margin = 2131166158;
		public static final int font_size_b = 2131166162;
		public static final int font_size_l = 2131166163;
		public static final int font_size_m = 2131166164;
		public static final int font_size_s = 2131166165;
		public static final int font_size_xl = 2131166166;
		public static final int font_size_xsl = 2131166167;
		public static final int height_large = 2131166168;
		public static final int height_medium = 2131166169;
		public static final int height_small = 2131166170;
		public static final int home_icon_height = 2131166178;
		public static final int home_icon_width = 2131166179;
		public static final int icon_border_width = 2131166180;
		public static final int icon_corner_radius = 2131166181;
		public static final int image_height = 2131166182;
		public static final int image_width = 2131166183;
		public static final int indicator_size = 2131166184;
		public static final int indicator_step_width = 2131166185;
		public static final int list_item_height = 2131166189;
		public static final int setting_icon_width = 2131166600;
		public static final int setting_row_height = 2131166601;
		public static final int setting_row_padding = 2131166602;
		public static final int setting_text_size = 2131166603;
		public static final int space_large = 2131167005;
		public static final int space_large_h = 2131167006;
		public static final int space_medium = 2131167007;
		public static final int space_medium_h = 2131167008;
		public static final int space_small = 2131167009;
		public static final int space_small_h = 2131167010;
		public static final int title_font_size = 2131167035;
		public static final int title_height = 2131167036;
		public static final int width_large = 2131167045;
		public static final int width_medium = 2131167046;
		public static final int width_small = 2131167047;
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static final int jjdxm_common_gradient_green = 2131230933;
		public static final int jjdxm_common_gradient_orange = 2131230934;
		public static final int jjdxm_common_gradient_red = 2131230935;
		public static final int jjdxm_update_btn_check_off_focused_holo_light = 2131230936;
		public static final int jjdxm_update_btn_check_off_holo_light = 2131230937;
		public static final int jjdxm_update_btn_check_off_pressed_holo_light = 2131230938;
		public static final int jjdxm_update_btn_check_on_focused_holo_light = 2131230939;
		public static final int jjdxm_update_btn_check_on_holo_light = 2131230940;
		public static final int jjdxm_update_btn_check_on_pressed_holo_light = 2131230941;
		public static final int jjdxm_update_button_cancel_bg_selector = 2131230942;
		public static final int jjdxm_update_button_check_selector = 2131230943;
		public static final int jjdxm_update_button_close_bg_selector = 2131230944;
		public static final int jjdxm_update_button_ok_bg_selector = 2131230945;
		public static final int jjdxm_update_close_bg_normal = 2131230946;
		public static final int jjdxm_update_close_bg_tap = 2131230947;
		public static final int jjdxm_update_dialog_bg = 2131230948;
		public static final int jjdxm_update_title_bg = 2131230949;
		public static final int jjdxm_update_wifi_disable = 2131230950;
	}

	public static final class id
	{
		private id()
		{
		}

		public static final int jjdxm_fail_content = 2131296618;
		public static final int jjdxm_failexit_btn;
		static
		{
			jjdxm_failexit_btn = 2131296619;
		}

		public static final int jjdxm_failtitle_tv = 2131296620;
		public static final int jjdxm_update_content;
		static
		{
			jjdxm_update_content = 2131296621;
		}

		public static final int jjdxm_update_id_cancel;
		static
		{
			jjdxm_update_id_cancel = 2131296622;
		}

		public static final int jjdxm_update_id_check;
		static
		{
			jjdxm_update_id_check = 2131296623;
		}

		public static final int jjdxm_update_id_ok;
		static
		{
			jjdxm_update_id_ok = 2131296624;
		}

		public static final int jjdxm_update_iv_icon;
		static
		{
			jjdxm_update_iv_icon = 2131296625;
		}

		public static final int jjdxm_update_notification = 2131296626;
		public static final int jjdxm_update_notification_controller = 2131296627;
		public static final int jjdxm_update_progress_bar;
		static
		{
			jjdxm_update_progress_bar = 2131296628;
		}

		public static final int jjdxm_update_progress_text;
		static
		{
			jjdxm_update_progress_text = 2131296629;
		}

		public static final int jjdxm_update_rich_notification_cancel;
		static
		{
			jjdxm_update_rich_notification_cancel = 2131296630;
		}

		public static final int jjdxm_update_rich_notification_continue;
		static
		{
			jjdxm_update_rich_notification_continue = 2131296631;
		}

		public static final int jjdxm_update_speed_text;
		static
		{
			jjdxm_update_speed_text = 2131296632;
		}

		public static final int jjdxm_update_title;
		static
		{
			jjdxm_update_title = 2131296633;
		}

		public static final int jjdxm_update_title_tv = 2131296634;
		public static final int jjdxm_update_wifi_indicator;
		static
		{
			jjdxm_update_wifi_indicator = 2131296635;
		}
	}

	public static final class layout
	{
		private layout()
		{
		}

		public static final int jjdxm_download_dialog;
		static
		{
			jjdxm_download_dialog = 2131492949;
		}

		public static final int jjdxm_download_notification;
		static
		{
			jjdxm_download_notification = 2131492950;
		}

		public static final int jjdxm_fail_dialog;
		static
		{
			jjdxm_fail_dialog = 2131492951;
		}

		public static final int jjdxm_update_dialog;
		static
		{
			jjdxm_update_dialog = 2131492952;
		}
	}

	public static final class string
	{
		private string()
		{
		}

		public static final int app_name;
		static
		{
			app_name = 2131820583;
		}

		public static final int jjdxm_fail_content = 2131820681;
		public static final int jjdxm_fail_failexit = 2131820682;
		public static final int jjdxm_fail_failtitle = 2131820683;
		public static final int jjdxm_no_new_version = 2131820684;
		public static final int jjdxm_update_action_cancel = 2131820685;
		public static final int jjdxm_update_action_continue = 2131820686;
		public static final int jjdxm_update_action_pause = 2131820687;
		public static final int jjdxm_update_dialog_installapk;
		static
		{
			jjdxm_update_dialog_installapk = 2131820688;
		}

		public static final int jjdxm_update_gprscondition = 2131820689;
		public static final int jjdxm_update_ignore = 2131820690;
		public static final int jjdxm_update_installnow;
		static
		{
			jjdxm_update_installnow = 2131820691;
		}

		public static final int jjdxm_update_newversion;
		static
		{
			jjdxm_update_newversion = 2131820692;
		}

		public static final int jjdxm_update_notnow = 2131820693;
		public static final int jjdxm_update_targetsize;
		static
		{
			jjdxm_update_targetsize = 2131820694;
		}

		public static final int jjdxm_update_updatecontent;
		static
		{
			jjdxm_update_updatecontent = 2131820695;
		}

		public static final int jjdxm_update_updatenow;
		static
		{
			jjdxm_update_updatenow = 2131820696;
		}

		public static final int jjdxm_update_updatetitle = 2131820697;
	}
}
