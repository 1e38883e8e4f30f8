package com.privotix.unityplugin;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int show_splash = 2131034118;

        private bool() {
        }
    }

    public static final class string {
        public static int SpaceTips = 2131755018;
        public static int action_settings = 2131755047;
        public static int button_ok = 2131755221;
        public static int desc_img = 2131755275;
        public static int loading = 2131755321;
        public static int loading_up = 2131755322;
        public static int loading_up2 = 2131755323;
        public static int percent = 2131755423;
        public static int resource_unpack_finished_push = 2131755425;

        private string() {
        }
    }

    public static final class id {
        public static int btnPositive = 2131296818;
        public static int extrator_parent = 2131296935;
        public static int llBtnGroup = 2131297001;
        public static int llTop = 2131297002;
        public static int loading = 2131297003;
        public static int logoIv = 2131297004;
        public static int my_relative_layout_id = 2131297063;
        public static int progress_bar = 2131297110;
        public static int progress_bar_label = 2131297111;
        public static int progress_number_label = 2131297114;
        public static int topLayout = 2131297234;
        public static int tvContent = 2131297245;
        public static int tvTitle = 2131297246;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_help = 2131558402;
        public static int ic_info = 2131558403;
        public static int ic_success = 2131558408;
        public static int ic_wrong = 2131558409;
        public static int icon_warning = 2131558410;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int extrat_screen = 2131493097;
        public static int layout_promptdialog = 2131493098;
        public static int splash_screen = 2131493167;

        private layout() {
        }
    }

    public static final class drawable {
        public static int blackgrad = 2131231074;
        public static int blackscreen = 2131231075;
        public static int dialog_bg = 2131231131;
        public static int label_black = 2131231145;
        public static int loadingpic00 = 2131231146;
        public static int loadingpic01 = 2131231147;
        public static int loadingpic02 = 2131231148;
        public static int loadingpic03 = 2131231149;
        public static int loadingpic04 = 2131231150;
        public static int loadingpic05 = 2131231151;
        public static int loadingpic_dot = 2131231152;
        public static int logo = 2131231153;
        public static int mainbg = 2131231162;
        public static int progressbar = 2131231199;
        public static int progressbg = 2131231200;
        public static int progressfg = 2131231201;
        public static int sel_btn = 2131231202;
        public static int sel_btn_help = 2131231203;
        public static int sel_btn_info = 2131231204;
        public static int sel_btn_success = 2131231205;
        public static int sel_btn_warning = 2131231206;
        public static int sel_btn_wrong = 2131231207;
        public static int sel_def_gray = 2131231208;
        public static int sel_def_gray_left = 2131231209;
        public static int sel_def_gray_right = 2131231210;
        public static int shape_corners_bottom = 2131231211;
        public static int shape_corners_bottom_normal = 2131231212;
        public static int shape_left_bottom = 2131231213;
        public static int shape_left_bottom_normal = 2131231214;
        public static int shape_right_bottom = 2131231215;
        public static int shape_right_bottom_normal = 2131231216;
        public static int shape_top = 2131231217;
        public static int slogo = 2131231218;

        private drawable() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165266;
        public static int activity_vertical_margin = 2131165267;

        private dimen() {
        }
    }

    public static final class color {
        public static int color_dialog_content = 2131099763;
        public static int color_dialog_content_prompt = 2131099764;
        public static int color_dialog_gray = 2131099765;
        public static int color_dialog_title = 2131099766;
        public static int color_type_help = 2131099767;
        public static int color_type_info = 2131099768;
        public static int color_type_success = 2131099769;
        public static int color_type_warning = 2131099770;
        public static int color_type_wrong = 2131099771;
        public static int colorAccent = 2131099757;
        public static int colorBlack = 2131099758;
        public static int colorPrimary = 2131099759;
        public static int colorPrimaryDark = 2131099760;
        public static int colorText = 2131099761;
        public static int colorWhite = 2131099762;

        private color() {
        }
    }

    public static final class style {
        public static int color_dialog = 2131821637;

        private style() {
        }
    }

    public static final class anim {
        public static int fade_in = 2130772016;
        public static int fade_out = 2130772017;
        public static int fade_out_long = 2130772018;
        public static int position_animation = 2130772023;

        private anim() {
        }
    }
}
