package com.sonyericsson.fmradio;

public final class R {

	public static final class style {

		public static final int BiDiEnabledDialog = 0x7f0a0003,
				ClusterItemStyle = 0x7f0a0008,
				CustomActionBarStyle = 0x7f0a0004,
				FavoriteItemStyle = 0x7f0a0005,
				FmRadioApplicationTheme = 0x7f0a0000,
				HeaderIndicatorTextStyle = 0x7f0a0006,
				InsertHeadphonesTextStyle = 0x7f0a0007,
				ScanProgressDialog = 0x7f0a0002,
				StartupProgressDialog = 0x7f0a0001;
	}

	public static final class string {

		public static final int description_edit_favourite = 0x7f050037,
				description_facebook_like = 0x7f050036,
				description_favorite_color_blue_txt = 0x7f05003b,
				description_favorite_color_green_txt = 0x7f05003a,
				description_favorite_color_pink_txt = 0x7f05003d,
				description_favorite_color_purple_txt = 0x7f05003c,
				description_favorite_color_white_txt = 0x7f050038,
				description_favorite_color_yellow_txt = 0x7f050039,
				description_favourite = 0x7f050031,
				description_favourite_ics = 0x7f050032,
				description_next_favourite = 0x7f050033,
				description_next_station = 0x7f050030,
				description_power = 0x7f050035,
				description_prev_station = 0x7f05002f,
				description_previous_favourite = 0x7f050034,
				fmradio_strings_app_name_txt = 0x7f050002,
				fmradio_strings_connect_phf_title_txt = 0x7f05002b,
				fmradio_strings_connect_phf_txt = 0x7f05002a,
				fmradio_strings_dialog_title_set_radio_region_txt = 0x7f05001b,
				fmradio_strings_favorite_added_toast_txt = 0x7f050029,
				fmradio_strings_favorite_details_name = 0x7f050023,
				fmradio_strings_favorites_favorite_name_txt = 0x7f050022,
				fmradio_strings_favorites_list_add_x_to_favorites_txt = 0x7f050021,
				fmradio_strings_favorites_list_title_txt = 0x7f050020,
				fmradio_strings_menu_favorites_txt = 0x7f05000f,
				fmradio_strings_menu_play_in_headphones_ics_txt = 0x7f05000c,
				fmradio_strings_menu_play_in_headphones_txt = 0x7f05000b,
				fmradio_strings_menu_play_in_mono_ics_txt = 0x7f050004,
				fmradio_strings_menu_play_in_mono_txt = 0x7f050003,
				fmradio_strings_menu_play_in_speaker_ics_txt = 0x7f05000a,
				fmradio_strings_menu_play_in_speaker_txt = 0x7f050009,
				fmradio_strings_menu_play_in_stereo_ics_txt = 0x7f050006,
				fmradio_strings_menu_play_in_stereo_txt = 0x7f050005,
				fmradio_strings_menu_rescan_radio_stations_ics_txt = 0x7f050008,
				fmradio_strings_menu_rescan_radio_stations_txt = 0x7f050007,
				fmradio_strings_menu_set_radio_region_txt = 0x7f05000e,
				fmradio_strings_menu_track_id_txt = 0x7f05000d,
				fmradio_strings_menu_visualizer_txt = 0x7f050010,
				fmradio_strings_nav_favorites_toast_txt = 0x7f050028,
				fmradio_strings_notification_frequency_txt = 0x7f05002d,
				fmradio_strings_notification_frequency_with_name_txt = 0x7f05002e,
				fmradio_strings_notification_txt = 0x7f05002c,
				fmradio_strings_region_default_txt = 0x7f05001c,
				fmradio_strings_region_italy_thailand_txt = 0x7f05001e,
				fmradio_strings_region_japan_txt = 0x7f05001d,
				fmradio_strings_rescan_in_progress_txt = 0x7f05001f,
				fmradio_strings_visualizer_dialog_albums_txt = 0x7f050017,
				fmradio_strings_visualizer_dialog_animal_txt = 0x7f050016,
				fmradio_strings_visualizer_dialog_balloon_txt = 0x7f050014,
				fmradio_strings_visualizer_dialog_gate_txt = 0x7f050013,
				fmradio_strings_visualizer_dialog_glow_txt = 0x7f050015,
				fmradio_strings_visualizer_dialog_graffiti_txt = 0x7f050018,
				fmradio_strings_visualizer_dialog_off_txt = 0x7f050012,
				fmradio_strings_visualizer_dialog_random_txt = 0x7f05001a,
				fmradio_strings_visualizer_dialog_sumi_txt = 0x7f050019,
				fmradio_strings_visualizer_dialog_title_txt = 0x7f050011,
				ga_sampleFrequency = 0x7f050001,
				ga_trackingId = 0x7f050000,
				gui_cancel_txt = 0x7f050026,
				gui_done_txt = 0x7f050027,
				gui_remove_txt = 0x7f050024,
				gui_save_txt = 0x7f050025,
				talkback_frequency_changed = 0x7f05003e;
	}

	public static final class raw {

		public static final int lowgenie = 0x7f040000,
				lowtrans = 0x7f040001,
				noise = 0x7f040002;
	}

	public static final class menu {

		public static final int menu = 0x7f0b0000;
	}

	public static final class layout {

		public static final int cluster_list = 0x7f030000,
				cluster_list_item = 0x7f030001,
				favorite_details = 0x7f030002,
				favorite_name_label = 0x7f030003,
				favorites_list_item = 0x7f030004,
				fmradio = 0x7f030005,
				frequency_display = 0x7f030006,
				frequency_scale = 0x7f030007,
				header_indicators = 0x7f030008,
				insert_headphones_dialog_title = 0x7f030009,
				scale_favorite = 0x7f03000a,
				scale_frequency_text = 0x7f03000b,
				statusbar_notification = 0x7f03000c;
	}

	public static final class integer {

		public static final int favorites_empty_rows = 0x7f070001,
				fm_region_param = 0x7f070002,
				ga_dispatchPeriod = 0x7f070000;
	}

	public static final class id {

		public static final int audio_output_indicator = 0x7f0c001a,
				btn_favorite = 0x7f0c000e,
				buttons = 0x7f0c0022,
				chars_left_indicator = 0x7f0c0009,
				color_1 = 0x7f0c0004,
				color_2 = 0x7f0c0005,
				color_3 = 0x7f0c0006,
				color_4 = 0x7f0c0007,
				color_5 = 0x7f0c0008,
				display = 0x7f0c000b,
				favorite_color_selector = 0x7f0c0003,
				favorite_details_name = 0x7f0c0002,
				favorite_indicator = 0x7f0c0020,
				fmradio_off_mode = 0x7f0c000d,
				frequency_indicator = 0x7f0c000f,
				frequency_scale = 0x7f0c000c,
				frequency_text_indicator = 0x7f0c0010,
				indicator = 0x7f0c0000,
				large_icon = 0x7f0c001e,
				margin_view = 0x7f0c0018,
				menu_debug_toggle_frequency_precision = 0x7f0c0031,
				menu_facebook_like = 0x7f0c0028,
				menu_favorites = 0x7f0c0026,
				menu_play_in_headphones = 0x7f0c002c,
				menu_play_in_mono = 0x7f0c002d,
				menu_play_in_speaker = 0x7f0c002b,
				menu_play_in_stereo = 0x7f0c002e,
				menu_rescan = 0x7f0c002a,
				menu_select_region = 0x7f0c002f,
				menu_toggle_power = 0x7f0c0029,
				menu_trackid = 0x7f0c0027,
				menu_visualizer = 0x7f0c0030,
				name = 0x7f0c0001,
				next = 0x7f0c0024,
				prev = 0x7f0c0023,
				radio_main = 0x7f0c000a,
				rds = 0x7f0c0021,
				scale_background = 0x7f0c0013,
				scale_center = 0x7f0c0012,
				scale_favorite_bar = 0x7f0c001c,
				scale_favorite_text = 0x7f0c001d,
				scale_favorites_view = 0x7f0c0017,
				scale_frequency_texts = 0x7f0c0014,
				scale_needle = 0x7f0c0019,
				scale_next = 0x7f0c0016,
				scale_previous = 0x7f0c0015,
				scale_stations_view = 0x7f0c0011,
				shutDown = 0x7f0c0025,
				stereo_indicator = 0x7f0c001b,
				title = 0x7f0c001f;
	}

	public static final class drawable {

		public static final int background_composite = 0x7f020000,
				bg_glow = 0x7f020001,
				bg_pattern = 0x7f020002,
				bg_tile = 0x7f020003,
				facebook_like_button_selector = 0x7f020004,
				fav_text_blur_bg = 0x7f020005,
				favorite_color_1 = 0x7f020006,
				favorite_color_2 = 0x7f020007,
				favorite_color_3 = 0x7f020008,
				favorite_color_4 = 0x7f020009,
				favorite_color_5 = 0x7f02000a,
				icn_action_edit = 0x7f02000b,
				icn_action_fav = 0x7f02000c,
				icn_action_fav_disabled = 0x7f02000d,
				icn_action_like = 0x7f02000e,
				icn_action_like_disabled = 0x7f02000f,
				icn_action_power = 0x7f020010,
				icn_action_star = 0x7f020011,
				icn_action_star_focused = 0x7f020012,
				icn_action_star_outline = 0x7f020013,
				icn_action_star_outline_focused = 0x7f020014,
				icn_action_star_outline_pressed = 0x7f020015,
				icn_action_star_pressed = 0x7f020016,
				icn_action_trackid = 0x7f020017,
				icn_action_trackid_disabled = 0x7f020018,
				icn_fav_blue = 0x7f020019,
				icn_fav_blue_active = 0x7f02001a,
				icn_fav_blue_active_hl = 0x7f02001b,
				icn_fav_blue_hl = 0x7f02001c,
				icn_fav_green = 0x7f02001d,
				icn_fav_green_active = 0x7f02001e,
				icn_fav_green_active_hl = 0x7f02001f,
				icn_fav_green_hl = 0x7f020020,
				icn_fav_pink = 0x7f020021,
				icn_fav_pink_active = 0x7f020022,
				icn_fav_pink_active_hl = 0x7f020023,
				icn_fav_pink_hl = 0x7f020024,
				icn_fav_purple = 0x7f020025,
				icn_fav_purple_active = 0x7f020026,
				icn_fav_purple_active_hl = 0x7f020027,
				icn_fav_purple_hl = 0x7f020028,
				icn_fav_white = 0x7f020029,
				icn_fav_white_active = 0x7f02002a,
				icn_fav_white_active_hl = 0x7f02002b,
				icn_fav_white_hl = 0x7f02002c,
				icn_headphones = 0x7f02002d,
				icn_headphones_active = 0x7f02002e,
				icn_headphones_pressed = 0x7f02002f,
				icn_next = 0x7f020030,
				icn_next_active = 0x7f020031,
				icn_next_pressed = 0x7f020032,
				icn_notification_radio = 0x7f020033,
				icn_prev = 0x7f020034,
				icn_prev_active = 0x7f020035,
				icn_prev_pressed = 0x7f020036,
				icn_speaker = 0x7f020037,
				icn_speaker_active = 0x7f020038,
				icn_speaker_pressed = 0x7f020039,
				insert_headphones = 0x7f02003a,
				menu_favorites_selector = 0x7f02003b,
				output_headphones_selector = 0x7f02003c,
				output_speaker_selector = 0x7f02003d,
				radio_actionbar_bg = 0x7f02003e,
				radio_favorite_selector = 0x7f02003f,
				radio_launcher_icon = 0x7f020040,
				radio_next_selector = 0x7f020041,
				radio_notification_next = 0x7f020042,
				radio_notification_power = 0x7f020043,
				radio_notification_previous = 0x7f020044,
				radio_prev_selector = 0x7f020045,
				radio_scale_favorite_indicator = 0x7f020046,
				radio_scale_peg = 0x7f020047,
				radio_scale_peg_empty = 0x7f020048,
				radio_scale_peg_medium = 0x7f020049,
				radio_scale_peg_small = 0x7f02004a,
				radio_stat_icon = 0x7f02004b,
				scale_cluster_bg = 0x7f02004c,
				scale_indicator_default = 0x7f02004d,
				scale_indicator_default_current = 0x7f02004e,
				scale_indicator_selector = 0x7f02004f,
				scale_indicator_white = 0x7f020050,
				scale_marker = 0x7f020051,
				trackid_button_selector = 0x7f020052;
	}

	public static final class dimen {

		public static final int cluster_list_item_padding = 0x7f09000d,
				display_margin_bottom = 0x7f090008,
				display_margin_top = 0x7f090007,
				display_text_size = 0x7f090009,
				favorite_item_padding_start = 0x7f090006,
				favorites_row_height = 0x7f090002,
				insert_headphones_text_padding_end = 0x7f09000c,
				insert_headphones_text_padding_start = 0x7f09000b,
				scale_center_height = 0x7f090004,
				scale_favorite_text_size = 0x7f090005,
				scale_gap_width = 0x7f090001,
				scale_margin_bottom = 0x7f09000a,
				scale_selectable_frequency_width = 0x7f090000,
				stairview_tap_slop = 0x7f090003;
	}

	public static final class color {

		public static final int radio_frequency_display_rds_color = 0x7f080002,
				radio_frequency_display_text_color = 0x7f080001,
				radio_frequency_scale_bg_color = 0x7f080005,
				radio_frequency_scale_favorite_text_color = 0x7f080003,
				radio_frequency_scale_frequency_text_color = 0x7f080004,
				radio_power_off_background = 0x7f080000,
				radio_power_off_visualizer_bg_color = 0x7f080006,
				radio_visualizer_animal_theme_bg_color = 0x7f080007,
				radio_visualizer_balloon_theme_bg_color = 0x7f08000a,
				radio_visualizer_gate_theme_bg_color = 0x7f080008,
				radio_visualizer_glow_theme_bg_color = 0x7f080009;
	}

	public static final class bool {

		public static final int ga_anonymizeIp = 0x7f060003,
				ga_autoActivityTracking = 0x7f060001,
				ga_debug = 0x7f060000,
				ga_reportUncaughtExceptions = 0x7f060002;
	}

	public static final class attr {
	}
}
