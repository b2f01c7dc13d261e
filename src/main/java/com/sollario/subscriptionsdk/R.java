package com.sollario.subscriptionsdk;

public final class R {
    public static final class bool {
        public static final int override_payload_check = 2131296265;
        public static final int universal_login = 2131296264;
    }

    public static final class drawable {
        public static final int buy_gas = 2130837653;
        public static final int drive = 2130837730;
        public static final int free = 2130837747;
        public static final int gas0 = 2130837748;
        public static final int gas1 = 2130837749;
        public static final int gas2 = 2130837750;
        public static final int gas3 = 2130837751;
        public static final int gas4 = 2130837752;
        public static final int gas_inf = 2130837753;
        public static final int ic_action_search = 2130837764;
        public static final int ic_launcher = 2130837773;
        public static final int infinite_gas = 2130837784;
        public static final int premium = 2130837807;
        public static final int title = 2130837840;
        public static final int upgrade_app = 2130837842;
        public static final int wait = 2130837849;
    }

    public static final class id {
        public static final int menu_settings = 2131558781;
    }

    public static final class layout {
        public static final int activity_main = 2130903070;
        public static final int listitem = 2130903105;
    }

    public static final class menu {
        public static final int activity_main = 2131689472;
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int hello_world = 2131165205;
        public static final int menu_settings = 2131165206;
        public static final int title_activity_main = 2131165207;
        public static final int use_user_agent = 2131165208;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
    }
}
