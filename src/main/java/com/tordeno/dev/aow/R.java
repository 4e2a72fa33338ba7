package com.tordeno.dev.aow;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int icon = 2130837504;
        public static final int xperia_icon = 2130837505;
    }

    public static final class id {
        public static final int close = 2131034116;
        public static final int forget = 2131034114;
        public static final int linearLayout1 = 2131034118;
        public static final int linearLayout2 = 2131034120;
        public static final int mainLayout = 2131034112;
        public static final int pkg_error_close = 2131034122;
        public static final int pkg_error_continue = 2131034121;
        public static final int report = 2131034115;
        public static final int startButton = 2131034117;
        public static final int textView1 = 2131034119;
        public static final int txtView = 2131034113;
    }

    public static final class layout {
        public static final int crashhandler = 2130903040;
        public static final int main = 2130903041;
        public static final int pkgerror = 2130903042;
    }

    public static final class string {
        public static final int app_full_name = 2130968592;
        public static final int app_name = 2130968576;
        public static final int close = 2130968579;
        public static final int continue_btn = 2130968588;
        public static final int crash_email = 2130968582;
        public static final int crash_preamble = 2130968584;
        public static final int crash_subject = 2130968585;
        public static final int crashed = 2130968578;
        public static final int crashtitle = 2130968580;
        public static final int delete_save = 2130968589;
        public static final int dlg_quit_question = 2130968594;
        public static final int dlg_rate_cancel = 2130968593;
        public static final int dlg_rate_question = 2130968590;
        public static final int dlg_rate_yes = 2130968591;
        public static final int dlg_reset_question = 2130968595;
        public static final int pkg_incompatible = 2130968586;
        public static final int prompt_install_logcollector = 2130968587;
        public static final int report = 2130968581;
        public static final int startButton_String = 2130968577;
        public static final int starting_email = 2130968583;
        public static final int xperia_app_name = 2130968597;
        public static final int xperiaplayoptimized_content = 2130968596;
    }
}
