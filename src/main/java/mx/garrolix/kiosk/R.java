package mx.garrolix.kiosk;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class color {
        private color() {}
        public static int istc_navy = 2131034213;
        public static int istc_navy_soft = 2131034214;
        public static int istc_blue = 2131034208;
        public static int istc_orange = 2131034215;
        public static int istc_green = 2131034210;
        public static int istc_red = 2131034216;
        public static int istc_ink = 2131034211;
        public static int istc_muted = 2131034212;
        public static int istc_border = 2131034209;
        public static int istc_bg_soft = 2131034207;
        public static int white = 2131034895;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_close = 2131165330;
        public static int ic_settings = 2131165341;
        public static int bg_admin_button = 2131165305;
        public static int bg_badge_offline = 2131165306;
        public static int bg_scan_frame = 2131165307;
    }

    public static final class style {
        private style() {}
        public static int Theme_ISTCKiosk = 2131755566;
        public static int Theme_ISTCKiosk_Fullscreen = 2131755567;
        public static int ISTC_SectionTitle = 2131755303;
        public static int ISTC_Hint = 2131755301;
        public static int ISTC_Label = 2131755302;
        public static int ISTC_Field = 2131755300;
        public static int ISTC_Card = 2131755298;
        public static int ISTC_CardBody = 2131755299;
        public static int ISTC_Switch = 2131755304;
    }

    public static final class layout {
        private layout() {}
        public static int activity_setup = 2131427360;
        public static int activity_browser = 2131427357;
        public static int activity_admin = 2131427356;
        public static int activity_diagnostics = 2131427359;
        public static int activity_camera_scan = 2131427358;
        public static int dialog_change_pin = 2131427377;
        public static int dialog_pin = 2131427378;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131886080;
        public static int device_admin = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886083;
    }

    public static final class id {
        private id() {}

        public static int nameInput = 2131231058;
        public static int urlLayout = 2131231286;
        public static int urlInput = 2131231285;
        public static int hostsLayout = 2131230966;
        public static int hostsInput = 2131230965;
        public static int pinInput = 2131231124;
        public static int pinLayout = 2131231125;
        public static int pin2Input = 2131231122;
        public static int pin2Layout = 2131231123;
        public static int reloadInput = 2131231145;
        public static int reloadLayout = 2131231146;
        public static int originsInput = 2131231100;
        public static int originsLayout = 2131231101;
        public static int cameraSwitch = 2131230827;
        public static int locationSwitch = 2131230996;
        public static int clearSessionSwitch = 2131230846;
        public static int lockTaskSwitch = 2131230997;
        public static int orientationGroup = 2131231099;
        public static int orientAuto = 2131231096;
        public static int orientPortrait = 2131231098;
        public static int orientLandscape = 2131231097;
        public static int bootSwitch = 2131230818;
        public static int reconnectSwitch = 2131231141;
        public static int keepOnSwitch = 2131230984;
        public static int immersiveSwitch = 2131230974;
        public static int reprintSwitch = 2131231152;
        public static int uploadSwitch = 2131231284;
        public static int paperGroup = 2131231109;
        public static int paperAuto = 2131231108;
        public static int paper58 = 2131231106;
        public static int paper80 = 2131231107;
        public static int saveButton = 2131231162;
        public static int versionText = 2131231288;

        public static int progress = 2131231135;
        public static int offlineBadge = 2131231078;
        public static int webContainer = 2131231298;
        public static int splash = 2131231204;
        public static int splashDevice = 2131231205;
        public static int adminHotspot = 2131230793;
        public static int adminButton = 2131230791;
        public static int errorOverlay = 2131230918;
        public static int errorTitle = 2131230919;
        public static int errorMessage = 2131230917;
        public static int errorDetail = 2131230916;
        public static int retryButton = 2131231153;
        public static int root = 2131231159;
        public static int openDrawerButton = 2131231081;

        public static int toolbar = 2131231263;
        public static int kioskStatus = 2131230985;
        public static int homeButton = 2131230961;
        public static int reloadButton = 2131231144;
        public static int printersButton = 2131231134;
        public static int updateButton = 2131231282;
        public static int updateStatus = 2131231283;
        public static int diagnosticsButton = 2131230885;
        public static int homeSettingsButton = 2131230962;
        public static int homeAliasButton = 2131230959;
        public static int pinSettingsButton = 2131231126;
        public static int exitKioskButton = 2131230921;

        public static int printerStatus = 2131231133;
        public static int testBridgeButton = 2131231241;
        public static int printTestButton = 2131231131;
        public static int grantHardware = 2131230948;
        public static int bootPermissionButton = 2131230816;
        public static int bootStatus = 2131230817;
        public static int hardwareSummary = 2131230954;
        public static int adminButtonSwitch = 2131230792;
        public static int crashTestButton = 2131230868;
        public static int clearOwnerButton = 2131230845;
        public static int clearLogButton = 2131230844;
        public static int reportText = 2131231150;
        public static int copyButton = 2131230863;
        public static int saveFileButton = 2131231163;
        public static int printerRefreshButton = 2131231132;
        public static int remoteStatus = 2131231148;
        public static int remoteSupportButton = 2131231149;
        public static int remoteEndButton = 2131231147;
        public static int changePinButton = 2131230839;

        public static int preview = 2131231130;
        public static int count = 2131230865;

        public static int prompt = 2131231138;
        public static int cancel = 2131230828;
        public static int refreshButton = 2131231143;
    }
}
