package com.beldadex.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int w_fade_in = 2130771968;
        public static int w_fade_out = 2130771969;
        public static int w_slow_in = 2130771970;
        public static int w_slow_out = 2130771971;
        private anim() {}
    }

    public static final class color {
        public static int brand_bg = 2130968578;
        public static int brand_theme = 2130968579;
        public static int w_accent = 2130968582;
        public static int w_bg_bottom = 2130968583;
        public static int w_bg_top = 2130968584;
        public static int w_btn_a = 2130968585;
        public static int w_btn_b = 2130968586;
        public static int w_btn_text = 2130968587;
        public static int w_bubble = 2130968588;
        public static int w_chip = 2130968589;
        public static int w_chip_urgent = 2130968590;
        public static int w_glow = 2130968591;
        public static int w_pill = 2130968592;
        public static int w_stroke = 2130968593;
        public static int w_sub = 2130968594;
        public static int w_text = 2130968595;
        public static int w_track = 2130968596;
        private color() {}
    }

    public static final class dimen {
        public static int w_inner_radius = 2131034141;
        public static int w_popout = 2131034142;
        public static int w_radius = 2131034143;
        private dimen() {}
    }

    public static final class drawable {
        public static int splash_badge = 2131099664;
        public static int splash_icon = 2131099665;
        public static int widget_badge = 2131099666;
        public static int widget_bar_clean = 2131099667;
        public static int widget_bar_egg = 2131099668;
        public static int widget_bar_energy = 2131099669;
        public static int widget_bar_health = 2131099670;
        public static int widget_bar_hunger = 2131099671;
        public static int widget_bar_love = 2131099672;
        public static int widget_bar_thirst = 2131099673;
        public static int widget_bar_urgent = 2131099674;
        public static int widget_bg = 2131099675;
        public static int widget_btn = 2131099676;
        public static int widget_btn_alt = 2131099677;
        public static int widget_bubble = 2131099678;
        public static int widget_chip = 2131099679;
        public static int widget_chip_urgent = 2131099680;
        public static int widget_deco_heart0 = 2131099681;
        public static int widget_deco_heart1 = 2131099682;
        public static int widget_deco_heart2 = 2131099683;
        public static int widget_deco_star0 = 2131099684;
        public static int widget_deco_star1 = 2131099685;
        public static int widget_deco_star2 = 2131099686;
        public static int widget_egg = 2131099687;
        public static int widget_glow = 2131099688;
        public static int widget_pill = 2131099689;
        public static int widget_preview_small = 2131099690;
        public static int widget_preview_wide = 2131099691;
        public static int widget_ring = 2131099692;
        public static int widget_scene_day = 2131099693;
        public static int widget_scene_dusk = 2131099694;
        public static int widget_scene_night = 2131099695;
        public static int widget_urgent_glow = 2131099696;
        public static int widget_urgent_glow2 = 2131099697;
        private drawable() {}
    }

    public static final class id {
        public static int w_act1 = 2131165258;
        public static int w_act2 = 2131165259;
        public static int w_act3 = 2131165260;
        public static int w_acts = 2131165261;
        public static int w_anim = 2131165262;
        public static int w_bar_clean = 2131165263;
        public static int w_bar_egg = 2131165264;
        public static int w_bar_energy = 2131165265;
        public static int w_bar_health = 2131165266;
        public static int w_bar_hunger = 2131165267;
        public static int w_bar_love = 2131165268;
        public static int w_bar_thirst = 2131165269;
        public static int w_bars = 2131165270;
        public static int w_chip = 2131165271;
        public static int w_coins = 2131165272;
        public static int w_countdown = 2131165273;
        public static int w_d0 = 2131165274;
        public static int w_d1 = 2131165275;
        public static int w_d2 = 2131165276;
        public static int w_deco = 2131165277;
        public static int w_eggrow = 2131165278;
        public static int w_f0 = 2131165279;
        public static int w_f1 = 2131165280;
        public static int w_f2 = 2131165281;
        public static int w_f3 = 2131165282;
        public static int w_f4 = 2131165283;
        public static int w_f5 = 2131165284;
        public static int w_f6 = 2131165285;
        public static int w_f7 = 2131165286;
        public static int w_glow = 2131165287;
        public static int w_hatchpct = 2131165288;
        public static int w_ic_clean = 2131165289;
        public static int w_ic_energy = 2131165290;
        public static int w_ic_health = 2131165291;
        public static int w_ic_hunger = 2131165292;
        public static int w_ic_love = 2131165293;
        public static int w_ic_thirst = 2131165294;
        public static int w_mood = 2131165295;
        public static int w_name = 2131165296;
        public static int w_portrait = 2131165297;
        public static int w_ring = 2131165298;
        public static int w_root = 2131165299;
        public static int w_scene = 2131165300;
        public static int w_stage = 2131165301;
        public static int w_status = 2131165302;
        public static int w_status_a = 2131165303;
        public static int w_status_b = 2131165304;
        public static int w_status_flip = 2131165305;
        public static int w_sub = 2131165306;
        public static int w_val_clean = 2131165307;
        public static int w_val_energy = 2131165308;
        public static int w_val_health = 2131165309;
        public static int w_val_hunger = 2131165310;
        public static int w_val_love = 2131165311;
        public static int w_val_thirst = 2131165312;
        private id() {}
    }

    public static final class layout {
        public static int widget_large = 2131296264;
        public static int widget_small = 2131296265;
        public static int widget_stage = 2131296266;
        public static int widget_wide = 2131296267;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        private mipmap() {}
    }

    public static final class string {
        public static int w_act_clean = 2131427330;
        public static int w_act_feed = 2131427331;
        public static int w_act_love = 2131427332;
        public static int w_act_sleep = 2131427333;
        public static int w_all_good = 2131427334;
        public static int w_cd_act = 2131427335;
        public static int w_cd_open = 2131427336;
        public static int w_cd_portrait = 2131427337;
        public static int w_clean = 2131427338;
        public static int w_desc_large = 2131427339;
        public static int w_desc_small = 2131427340;
        public static int w_desc_wide = 2131427341;
        public static int w_empty_body = 2131427342;
        public static int w_empty_title = 2131427343;
        public static int w_energy = 2131427344;
        public static int w_hatch_in = 2131427345;
        public static int w_hatch_soon = 2131427346;
        public static int w_health = 2131427347;
        public static int w_hunger = 2131427348;
        public static int w_label_large = 2131427349;
        public static int w_label_small = 2131427350;
        public static int w_label_wide = 2131427351;
        public static int w_love = 2131427352;
        public static int w_needs_you = 2131427353;
        public static int w_preview_chip = 2131427354;
        public static int w_preview_name = 2131427355;
        public static int w_preview_status = 2131427356;
        public static int w_preview_sub = 2131427357;
        public static int w_thirst = 2131427358;
        public static int w_updated = 2131427359;
        private string() {}
    }

    public static final class style {
        public static int Theme_BeldaDex = 2131492879;
        public static int Theme_BeldaDex_Splash = 2131492880;
        private style() {}
    }

    public static final class xml {
        public static int widget_large_info = 2131623936;
        public static int widget_small_info = 2131623937;
        public static int widget_wide_info = 2131623938;
        private xml() {}
    }
}
