package online.syvero.accounting;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class xml {
        public static final int backup_rules = 0x7f030000;
        public static final int data_extraction_rules = 0x7f030001;
        public static final int locales_config = 0x7f030002;
        public static final int network_security_config = 0x7f030003;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }
}
