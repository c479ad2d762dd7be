package org.qualevik.acwlib;

public final class R {
	public static final class attr {
	}

	public static final class id {
		public static final int conf_widget_sample = 0x7f080001;
		public static final int configuration_cancel = 0x7f080003;
		public static final int configuration_main = 0x7f080000;
		public static final int configuration_save = 0x7f080002;
		public static final int customareatext_demo = 0x7f080006;
		public static final int customareatext_editor = 0x7f080005;
		public static final int customareatext_inforaw_dx = 0x7f080008;
		public static final int customareatext_inforaw_sx = 0x7f080009;
		public static final int customareatext_infotable = 0x7f080007;
		public static final int divider=0x7f080004;
		public static final int txt_lcurrent = 0x1010001;
		public static final int edt_lcity = 0x1010000;
		public static final int btn_lsave = 0x7f08000a;
		public static final int btn_lcancel = 0x7f08000c;
		public static final int btn_lcheck = 0x7f08000b;
		public static final int btn_minus = 0x7f08000f;
		public static final int btn_plus = 0x7f08000d;
		public static final int template_content = 0x7f080011;
		public static final int template_title = 0x7f080010;
		public static final int text_size = 0x7f08000e;
		public static final int widget_container = 0x7f080012;
		public static final int widget_secondary_bg01 = 0x7f080013;
		public static final int widget_secondary_bg02 = 0x7f08001f;	
		public static final int widget_area_01=0x7f080014;
		public static final int widget_area_02=0x7f08001a;
		public static final int widget_area_03=0x7f08001b;
		public static final int widget_area_04=0x7f08001c;
		public static final int widget_area_05=0x7f08001d;
		public static final int widget_main_bg01=0x7f080015;
		public static final int widget_main_bg02=0x7f08001e;
		public static final int widget_time_h=0x7f080016;
		public static final int widget_time_m=0x7f080018;
		public static final int widget_time_sep=0x7f080017;
		public static final int widget_time_text=0x7f080019;
	}

	public static final class string {
		public static final int app_name=0x7f060001;
		public static final int views_available_pro=0x7f060000;		
		public static final int dialog_buypro=0x7f060008;	
		public static final int widget_2x1=0x7f060007;
		public static final int widget_2x2=0x7f060006;
		public static final int widget_4x1=0x7f060005;
		public static final int widget_4x2=0x7f060003;
		public static final int widget_5x1=0x7f060004;
		public static final int widget_5x2=0x7f060002;
	}

	public static final class layout {
		public static final int configuration= 0x7f030000;
		public static final int configuration_buttons= 0x7f030001;
		public static final int divider= 0x7f030002;
		public static final int loading= 0x7f030003;
		public static final int preference_customareatext=0x7f030004;
		public static final int preference_customareatext_inforow=0x7f030005;
		public static final int preference_locationpicker=0x7f030006;
		public static final int preference_locationpicker_dialog=0x7f030007;
		public static final int preference_textsize=0x7f030008;
		public static final int template_picker_item=0x7f030009;
		public static final int widget=0x7f03000a;
		public static final int widget2x1=0x7f03000b;
		public static final int widget_theme_centered=0x7f03000c;
		public static final int widget_theme_clocksplit=0x7f03000d;
		public static final int widget_theme_floating=0x7f03000e;
		public static final int widget_theme_leftright=0x7f03000f;
		public static final int widget_theme_monospace=0x7f030010;
		public static final int widget_theme_right=0x7f030011;
		public static final int widget_theme_solidline=0x7f030012;
		public static final int widget_theme_stretch=0x7f030013;
	}

	public static final class xml {
		public static final int preferences= 0x7f040000;
		public static final int preferences_color= 0x7f040001;
		public static final int preferences_font= 0x7f040002;
		public static final int widget2x1 = 0x7f040003;
		public static final int widget4x1= 0x7f040004;
		public static final int widget5x1= 0x7f040005;
	}
	
	public static final class drawable {
		public static final int notify=0x7f020002;
		public static final int alpha=0x7f020000;
		public static final int icon=0x7f020001;
		public static final int preview4x1=0x7f020003;
	}
	
	public static final class array {
		public static final int clocks_available=0x7f050000;
		public static final int clocks_available_values=0x7f050001;
		public static final int customareatext_date_values=0x7f050008;
		public static final int customareatext_phone_values=0x7f050006;
		public static final int customareatext_weather_values=0x7f050007;
		public static final int refresh_interval=0x7f05000a;
		public static final int refresh_interval_values=0x7f05000b;
		public static final int stringmod_available=0x7f050002;
		public static final int stringmod_available_values=0x7f050003;
		public static final int text_effects=0x7f050004;
		public static final int text_effects_values=0x7f050005;
		public static final int views_available=0x7f050009;
	}
	
	public static final class style {
		public static final int Divider=0x7f070002;
		public static final int TableDataRow=0x7f070003;
		public static final int TextBig=0x7f070001;
		public static final int TextSmall=0x7f070000;
	}

}
