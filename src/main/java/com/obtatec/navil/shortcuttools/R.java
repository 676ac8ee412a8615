package com.obtatec.navil.shortcuttools;

/** 自动为资源XML文件生成的索引类
 */
public final class R {
	public static final class anim {
		public static final int anim_camera_close = 0x7f040000;
		public static final int anim_camera_open = 0x7f040001;
		public static final int anim_recording = 0x7f040002;
	}
	public static final class attr {
	}
	public static final class color {
		public static final int record_text = 0x7f060001;
		public static final int textview = 0x7f060000;
	}
	public static final class dimen {
		public static final int preview_frame_height = 0x7f070003;
		public static final int preview_frame_out_size_height = 0x7f070001;
		public static final int preview_frame_out_size_width = 0x7f070000;
		public static final int preview_frame_top_margin_size = 0x7f070004;
		public static final int preview_frame_width = 0x7f070002;
		public static final int preview_icon_left_margin_size = 0x7f070007;
		public static final int preview_icon_size = 0x7f070006;
		public static final int preview_top_margin_size = 0x7f070005;
		public static final int recording_frame_height_size = 0x7f07000f;
		public static final int recording_frame_top_margin_size = 0x7f070011;
		public static final int recording_frame_width_size = 0x7f070010;
		public static final int recording_icon_left_margin_size = 0x7f070013;
		public static final int text_size = 0x7f070012;
		public static final int thumbnail_icon_height_size = 0x7f07000e;
		public static final int thumbnail_icon_left_margin_size = 0x7f07000c;
		public static final int thumbnail_icon_top_margin_size = 0x7f07000d;
		public static final int tools_frame_sum_height_size = 0x7f070008;
		public static final int tools_icon_margin_size = 0x7f07000a;
		public static final int tools_icon_top_margin_size = 0x7f070009;
		public static final int tools_text_top_margin_size = 0x7f07000b;
	}
	public static final class drawable {
		public static final int bg = 0x7f020000;
		public static final int border_picture_default = 0x7f020001;
		public static final int btn_camera = 0x7f020002;
		public static final int btn_camera_normal = 0x7f020003;
		public static final int btn_camera_pressed = 0x7f020004;
		public static final int btn_record = 0x7f020005;
		public static final int btn_record_normal = 0x7f020006;
		public static final int btn_record_pressed = 0x7f020007;
		public static final int btn_torch = 0x7f020008;
		public static final int btn_torch_normal = 0x7f020009;
		public static final int btn_torch_on = 0x7f02000a;
		public static final int btn_torch_pressed = 0x7f02000b;
		public static final int camera_img0 = 0x7f02000c;
		public static final int camera_img10 = 0x7f02000d;
		public static final int delete_view_disabled_white = 0x7f02000e;
		public static final int delete_view_white = 0x7f02000f;
		public static final int gn_delete_icon = 0x7f020010;
		public static final int ic_focus_failed = 0x7f020011;
		public static final int ic_focus_focused = 0x7f020012;
		public static final int ic_focus_focusing = 0x7f020013;
		public static final int ic_launcher = 0x7f020014;
		public static final int icon = 0x7f020015;
		public static final int recordbg = 0x7f020016;
		public static final int recording0 = 0x7f020017;
		public static final int recording1 = 0x7f020018;
		public static final int recording2 = 0x7f020019;
		public static final int recording3 = 0x7f02001a;
		public static final int recording4 = 0x7f02001b;
		public static final int recording5 = 0x7f02001c;
		public static final int recordmini = 0x7f02001d;
	}
	public static final class id {
		public static final int blankImg = 0x7f0a0005;
		public static final int camera = 0x7f0a0008;
		public static final int cameraText = 0x7f0a0009;
		public static final int flash = 0x7f0a000a;
		public static final int flashText = 0x7f0a000b;
		public static final int focus_indicator = 0x7f0a0001;
		public static final int focus_indicator_rotate_layout = 0x7f0a0000;
		public static final int hint_text = 0x7f0a0011;
		public static final int hintframe = 0x7f0a0010;
		public static final int menu_delete = 0x7f0a0012;
		public static final int menu_delete1 = 0x7f0a0013;
		public static final int menu_delete2 = 0x7f0a0014;
		public static final int menu_delete3 = 0x7f0a0015;
		public static final int menu_delete4 = 0x7f0a0016;
		public static final int menu_delete5 = 0x7f0a0017;
		public static final int menu_delete6 = 0x7f0a0018;
		public static final int menu_delete7 = 0x7f0a0019;
		public static final int mySurfaceView = 0x7f0a0004;
		public static final int record = 0x7f0a0006;
		public static final int recordText = 0x7f0a0007;
		public static final int recorded_file_info = 0x7f0a000f;
		public static final int recordframe = 0x7f0a000d;
		public static final int recordmini = 0x7f0a000e;
		public static final int rootView = 0x7f0a0003;
		public static final int scaleImg = 0x7f0a0002;
		public static final int thumbnailView = 0x7f0a000c;
	}
	public static final class layout {
		public static final int focus_indicator = 0x7f030000;
		public static final int image_scale = 0x7f030001;
		public static final int shortcut_lineralayout = 0x7f030002;
		public static final int shortcut_widget = 0x7f030003;
	}
	public static final class menu {
		public static final int image_scale_menu = 0x7f090000;
	}
	public static final class string {
		public static final int app_name = 0x7f080000;
		public static final int camera = 0x7f080002;
		public static final int camera_directory = 0x7f080007;
		public static final int flash = 0x7f080003;
		public static final int init_camera_faile = 0x7f080008;
		public static final int menu_delete = 0x7f080004;
		public static final int no_storage = 0x7f080009;
		public static final int record = 0x7f080001;
		public static final int record_error = 0x7f08000b;
		public static final int recording = 0x7f080005;
		public static final int sdcard_directory = 0x7f08000a;
		public static final int timer_format = 0x7f080006;
	}
	public static final class xml {
		public static final int shortcut_widget_provider = 0x7f050000;
	}
}
