package com.ralnenia.smarthomepanel;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050044;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int dreame_x50_master = 0x7f07006a;
        public static int ic_panel = 0x7f070073;
        public static int nova_app_icon = 0x7f070081;
        public static int nova_splash = 0x7f070082;
        public static int nova_weather_atlas = 0x7f070083;
        public static int panel_app_icon = 0x7f070084;
        public static int panel_background_clean = 0x7f070085;
        public static int panel_background_original = 0x7f070086;
        public static int panel_icon_atlas = 0x7f070087;
        public static int robot_vacuum_generic = 0x7f070088;
        public static int robot_vacuum_universal_closeup = 0x7f070089;
        public static int robot_vacuum_universal_full = 0x7f07008a;
        public static int robot_vacuum_universal_round_closeup = 0x7f07008b;
        public static int room_bathroom = 0x7f07008c;
        public static int room_interiors = 0x7f07008d;
        public static int wallpaper_classic_thumb = 0x7f0700a9;
        public static int wallpaper_bali_golden = 0x7f0700a4;
        public static int wallpaper_01 = 0x7f070091;
        public static int wallpaper_01_thumb = 0x7f070092;
        public static int wallpaper_02 = 0x7f070093;
        public static int wallpaper_02_thumb = 0x7f070094;
        public static int wallpaper_03 = 0x7f070095;
        public static int wallpaper_03_thumb = 0x7f070096;
        public static int wallpaper_04 = 0x7f070097;
        public static int wallpaper_04_thumb = 0x7f070098;
        public static int wallpaper_05 = 0x7f070099;
        public static int wallpaper_05_thumb = 0x7f07009a;
        public static int wallpaper_06 = 0x7f07009b;
        public static int wallpaper_06_thumb = 0x7f07009c;
        public static int wallpaper_07 = 0x7f07009d;
        public static int wallpaper_07_thumb = 0x7f07009e;
        public static int wallpaper_08 = 0x7f07009f;
        public static int wallpaper_08_thumb = 0x7f0700a0;
        public static int wallpaper_bali_predawn = 0x7f0700a7;
        public static int wallpaper_bali_sunrise = 0x7f0700a8;
        public static int wallpaper_bali_morning = 0x7f0700a5;
        public static int wallpaper_bali_day = 0x7f0700a2;
        public static int wallpaper_bali_afternoon = 0x7f0700a1;
        public static int wallpaper_bali_dusk = 0x7f0700a3;
        public static int wallpaper_bali_night = 0x7f0700a6;
        public static int wallpaper_time_predawn = 0x7f0700b0;
        public static int wallpaper_time_sunrise = 0x7f0700b1;
        public static int wallpaper_time_morning = 0x7f0700ae;
        public static int wallpaper_time_day = 0x7f0700ab;
        public static int wallpaper_time_afternoon = 0x7f0700aa;
        public static int wallpaper_time_golden = 0x7f0700ad;
        public static int wallpaper_time_dusk = 0x7f0700ac;
        public static int wallpaper_time_night = 0x7f0700af;
        public static int wallpaper_weather_rain = 0x7f0700b2;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0c001c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SmartHomePanel = 0x7f0d0111;
        public static int Theme_SmartHomePanel_Splash = 0x7f0d0112;
    }

    public static final class xml {
        private xml() {
        }

        public static int update_file_paths = 0x7f0f0001;
    }
}
