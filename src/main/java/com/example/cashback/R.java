package com.example.cashback;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent_color = 0x7f020000;
        public static int ic_launcher_background = 0x7f020010;
        public static int input_background = 0x7f020011;
        public static int register_button = 0x7f020014;
        public static int splash_background = 0x7f020015;
        public static int text_white = 0x7f020016;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int alpha = 0x7f040001;
        public static int ic_add = 0x7f040018;
        public static int ic_alfa_logo = 0x7f040019;
        public static int ic_back_chevron = 0x7f04001a;
        public static int ic_cards = 0x7f040021;
        public static int ic_chevron_down = 0x7f040022;
        public static int ic_default_bank_logo = 0x7f040023;
        public static int ic_delete_purchase = 0x7f040024;
        public static int ic_edit_purchase = 0x7f040025;
        public static int ic_gpb_logo = 0x7f040026;
        public static int ic_history = 0x7f040027;
        public static int ic_home = 0x7f040028;
        public static int ic_launcher_background = 0x7f040029;
        public static int ic_logo = 0x7f04002a;
        public static int ic_logo2 = 0x7f04002b;
        public static int ic_offers = 0x7f04002c;
        public static int ic_ozon_logo = 0x7f04002d;
        public static int ic_photo_outline = 0x7f04002e;
        public static int ic_profile = 0x7f040039;
        public static int ic_sber_logo = 0x7f04002f;
        public static int ic_scan = 0x7f040030;
        public static int ic_sovcom_logo = 0x7f040031;
        public static int ic_tbank_logo = 0x7f040032;
        public static int ic_tbank_tile = 0x7f040033;
        public static int ic_telegram = 0x7f040034;
        public static int ic_trash = 0x7f040035;
        public static int ic_vk_logo = 0x7f040036;
        public static int ic_vtb_logo = 0x7f040037;
        public static int ic_yandex_logo = 0x7f040038;
        public static int img = 0x7f04003a;
        public static int mir_pay_logo = 0x7f04003b;
        public static int splash_combined = 0x7f040049;
        public static int splash_full = 0x7f04004a;
        public static int splash_logo = 0x7f04004b;
        public static int splash_screen = 0x7f04004c;
        public static int vk_horizontal_logo = 0x7f04004d;
        public static int ya_id = 0x7f04004e;
    }

    public static final class font {
        private font() {
        }

        public static int montserrat_bold = 0x7f050000;
        public static int montserrat_medium = 0x7f050001;
        public static int montserrat_regular = 0x7f050002;
        public static int montserrat_semibold = 0x7f050003;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;
    }

    public static final class string {
        private string() {
        }

        public static int action_cancel = 0x7f0a0000;
        public static int app_name = 0x7f0a0003;
        public static int bottom_nav_history = 0x7f0a0004;
        public static int history_delete_confirm = 0x7f0a0005;
        public static int history_delete_message = 0x7f0a0006;
        public static int history_delete_title = 0x7f0a0007;
        public static int history_empty = 0x7f0a0008;
        public static int home_profile_menu_content_description = 0x7f0a0009;
        public static int home_profile_placeholder_name = 0x7f0a000a;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Cashback = 0x7f0b0010;
        public static int Theme_Cashback_Starting = 0x7f0b0011;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;
    }
}
