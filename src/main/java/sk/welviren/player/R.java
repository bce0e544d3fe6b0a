package sk.welviren.player;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230945;
        public static int ic_launcher_foreground = 2131230946;

        private drawable() {
        }
    }

    public static final class id {
        public static int codeInput = 2131361914;
        public static int emCategory = 2131361970;
        public static int emHeadline = 2131361971;
        public static int emInstruction = 2131361972;
        public static int emMessage = 2131361973;
        public static int emergencyOverlay = 2131361975;
        public static int imageView = 2131362076;
        public static int imageViewNext = 2131362077;
        public static int infoText = 2131362082;
        public static int mediaZone = 2131362126;
        public static int pairButton = 2131362203;
        public static int playerView = 2131362215;
        public static int qrBox = 2131362222;
        public static int qrButton = 2131362223;
        public static int qrCodeText = 2131362224;
        public static int qrImage = 2131362225;
        public static int qrStatus = 2131362226;
        public static int root = 2131362236;
        public static int serverInput = 2131362262;
        public static int sleepOverlay = 2131362272;
        public static int statusText = 2131362298;
        public static int tickerAccent = 2131362337;
        public static int tickerBar = 2131362338;
        public static int tickerClock = 2131362339;
        public static int tickerScroll = 2131362340;
        public static int tickerText = 2131362341;
        public static int webView = 2131362376;
        public static int zoneOverlay = 2131362387;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_pairing = 2131558428;
        public static int activity_player = 2131558429;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int pair_button = 2131820751;
        public static int pairing_code_hint = 2131820752;
        public static int pairing_hint = 2131820753;
        public static int qr_hint = 2131820759;
        public static int qr_register = 2131820760;
        public static int qr_waiting = 2131820761;
        public static int server_hint = 2131820766;
        public static int server_label = 2131820767;
        public static int waiting_content = 2131820771;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Digtria = 2131886668;

        private style() {
        }
    }

    public static final class xml {
        public static int device_admin = 2132017152;
        public static int file_paths = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {
        }
    }
}
