package ru.dradarix.archiver;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_archive_folder = 0x7f060000;
        public static int ic_archive_foreground = 0x7f060001;
        public static int kd_logo = 0x7f060002;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }

    public static final class string {
        public static int access_active = 0x7f030000;
        public static int access_expired = 0x7f030001;
        public static int account = 0x7f030002;
        public static int account_password = 0x7f030003;
        public static int add_files = 0x7f030004;
        public static int add_folder = 0x7f030005;
        public static int app_name = 0x7f030006;
        public static int auth_error = 0x7f030007;
        public static int automatic = 0x7f030008;
        public static int back = 0x7f030009;
        public static int busy = 0x7f03000a;
        public static int cancel = 0x7f03000b;
        public static int clear_selection = 0x7f03000c;
        public static int company = 0x7f03000d;
        public static int consent = 0x7f03000e;
        public static int consent_document = 0x7f03000f;
        public static int consent_required = 0x7f030010;
        public static int contents = 0x7f030011;
        public static int create = 0x7f030012;
        public static int default_archive_name = 0x7f030013;
        public static int delete = 0x7f030014;
        public static int delete_account = 0x7f030015;
        public static int delete_account_confirm = 0x7f030016;
        public static int delete_confirm = 0x7f030017;
        public static int done = 0x7f030018;
        public static int email = 0x7f030019;
        public static int empty = 0x7f03001a;
        public static int error = 0x7f03001b;
        public static int extract = 0x7f03001c;
        public static int extracted = 0x7f03001d;
        public static int invalid_name = 0x7f03001e;
        public static int language = 0x7f03001f;
        public static int license_source_notice = 0x7f030020;
        public static int licenses = 0x7f030021;
        public static int limit = 0x7f030022;
        public static int local_info = 0x7f030023;
        public static int login = 0x7f030024;
        public static int logout = 0x7f030025;
        public static int manual_payment = 0x7f030026;
        public static int name = 0x7f030027;
        public static int network_error = 0x7f030028;
        public static int no_files = 0x7f030029;
        public static int not_supported = 0x7f03002a;
        public static int ok = 0x7f03002b;
        public static int open = 0x7f03002c;
        public static int password = 0x7f03002d;
        public static int password_note = 0x7f03002e;
        public static int password_open = 0x7f03002f;
        public static int pay = 0x7f030030;
        public static int payment_error = 0x7f030031;
        public static int payment_finished = 0x7f030032;
        public static int price = 0x7f030033;
        public static int privacy = 0x7f030034;
        public static int products = 0x7f030035;
        public static int recovery_sent = 0x7f030036;
        public static int refresh_access = 0x7f030037;
        public static int register = 0x7f030038;
        public static int remove = 0x7f030039;
        public static int rename = 0x7f03003a;
        public static int rename_folder_access = 0x7f03003b;
        public static int resend_verification = 0x7f03003c;
        public static int restore = 0x7f03003d;
        public static int rustore = 0x7f03003e;
        public static int save = 0x7f03003f;
        public static int save_first = 0x7f030040;
        public static int saved_to = 0x7f030041;
        public static int selected = 0x7f030042;
        public static int server_pending = 0x7f030043;
        public static int settings = 0x7f030044;
        public static int share = 0x7f030045;
        public static int subtitle = 0x7f030046;
        public static int terms = 0x7f030047;
        public static int test_build = 0x7f030048;
        public static int test_build_connected = 0x7f030049;
        public static int unsafe = 0x7f03004a;
        public static int verify_email = 0x7f03004b;
        public static int website = 0x7f03004c;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;

        private xml() {}
    }
}
