package com.pridedor.donote;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f08008c;
        public static int launch_background = 0x7f080093;
        public static int widget_bg = 0x7f0800a5;
        public static int widget_btn_circle = 0x7f0800a6;
        public static int widget_btn_circle_primary = 0x7f0800a7;
        public static int widget_card_bg = 0x7f0800a8;
    }

    public static final class layout {
        private layout() {}

        public static int widget_single_note = 0x7f0c04d4;
        public static int widget_notes_stack = 0x7f0c04d3;
        public static int widget_note_card_item = 0x7f0c04d2;
        public static int widget_voice_player = 0x7f0c04d5;
    }

    public static final class id {
        private id() {}

        public static int widget_root = 0x7f090183;
        public static int widget_header = 0x7f09017a;
        public static int widget_title = 0x7f090189;
        public static int widget_time = 0x7f090188;
        public static int widget_image = 0x7f09017d;
        public static int widget_lock_icon = 0x7f09017e;
        public static int widget_play = 0x7f090180;
        public static int widget_empty = 0x7f090178;
        public static int widget_controls = 0x7f090176;
        public static int widget_hint = 0x7f09017c;
        public static int widget_open = 0x7f09017f;
        public static int widget_header_hint = 0x7f09017b;
        public static int widget_stack = 0x7f090184;
        public static int widget_change = 0x7f090175;
        public static int widget_edit = 0x7f090177;
        public static int widget_version = 0x7f09018a;
        public static int item_root = 0x7f0900ef;
        public static int item_title = 0x7f0900f0;
        public static int item_body = 0x7f0900ec;
        public static int item_image = 0x7f0900ed;
        public static int item_lock_icon = 0x7f0900ee;
        public static int item_back_title = 0x7f0900eb;
        public static int item_back_body = 0x7f0900ea;
        public static int widget_back = 0x7f090174;
        public static int widget_play_pause = 0x7f090181;
        public static int widget_stop = 0x7f090186;
        public static int widget_forward = 0x7f090179;
        public static int widget_progress = 0x7f090182;
        public static int widget_status = 0x7f090185;
        public static int widget_subtitle = 0x7f090187;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}

        public static int autofill_service = 0x7f120000;
        public static int data_extraction_rules = 0x7f120002;
        public static int donote_single_note_widget_info = 0x7f120004;
        public static int donote_notes_stack_widget_info = 0x7f120003;
        public static int donote_voice_player_widget_info = 0x7f120005;
        public static int network_security_config = 0x7f12000b;
    }

    public static final class string {
        private string() {}

        public static int dsp_auth_title = 0x7f0f003b;
        public static int dsp_auth_subtitle = 0x7f0f003a;
    }

    public static final class style {
        private style() {}

        public static int DspAuthTheme = 0x7f1000a5;
        public static int LaunchTheme = 0x7f1000c4;
        public static int NormalTheme = 0x7f1000c5;
    }

    public static final class color {
        private color() {}

        public static int donote_splash_bg = 0x7f060043;
        public static int ic_launcher_background = 0x7f060072;
        public static int widget_bg = 0x7f06009a;
        public static int widget_card_bg = 0x7f06009c;
        public static int widget_border = 0x7f06009b;
        public static int widget_text_primary = 0x7f06009d;
        public static int widget_text_secondary = 0x7f06009e;
        public static int widget_accent = 0x7f060099;
    }
}
