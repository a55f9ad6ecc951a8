package app.dratanex.alerts;

public final class R {
  private R() {}

  public static final class drawable {
    public static int i_bell = 0x7f07006c;
    public static int i_card = 0x7f07006d;
    public static int i_cart = 0x7f07006e;
    public static int i_check = 0x7f07006f;
    public static int i_clock = 0x7f070070;
    public static int i_download = 0x7f070071;
    public static int i_inbox = 0x7f070072;
    public static int i_logout = 0x7f070073;
    public static int i_mail = 0x7f070074;
    public static int i_music = 0x7f070075;
    public static int i_open = 0x7f070076;
    public static int i_person = 0x7f070077;
    public static int i_phone = 0x7f070078;
    public static int i_refresh = 0x7f070079;
    public static int i_tag = 0x7f07007a;
    public static int i_trend = 0x7f07007b;
    public static int i_volume = 0x7f07007c;
    public static int ic_stat = 0x7f070085;
    public static int ic_launcher_background = 0x7f070083;
    public static int ic_launcher_foreground = 0x7f070084;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_Dratanex = 0x7f10010a;

    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class raw {
    public static int cashregister = 0x7f0e0000;

    private raw() {}
  }

  public static final class font {
    public static int plex_bold = 0x7f080000;
    public static int plex_regular = 0x7f080001;

    private font() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    public static int tagline = 0x7f0f0055;
    public static int project_id = 0x7f0f004c;
    public static int gcm_defaultSenderId = 0x7f0f003f;
    public static int google_storage_bucket = 0x7f0f0043;
    public static int google_api_key = 0x7f0f0040;
    public static int google_crash_reporting_api_key = 0x7f0f0042;
    public static int google_app_id = 0x7f0f0041;
    public static int no_firebase = 0x7f0f0044;
    public static int code_hint = 0x7f0f0028;
    public static int pair = 0x7f0f0049;
    public static int pairing = 0x7f0f004b;
    public static int pair_failed = 0x7f0f004a;
    public static int code_short = 0x7f0f0029;
    public static int code_bad = 0x7f0f0027;
    public static int cancel = 0x7f0f0024;
    public static int unpair = 0x7f0f005e;
    public static int unpair_q = 0x7f0f005f;
    public static int yes_unpair = 0x7f0f0065;
    public static int open_dash = 0x7f0f0047;
    public static int step1 = 0x7f0f0052;
    public static int step2 = 0x7f0f0053;
    public static int step3 = 0x7f0f0054;
    public static int connected = 0x7f0f003c;
    public static int today_sales = 0x7f0f005d;
    public static int today_orders = 0x7f0f005c;
    public static int today_net = 0x7f0f005b;
    public static int today_list = 0x7f0f005a;
    public static int no_orders = 0x7f0f0045;
    public static int no_orders_hint = 0x7f0f0046;
    public static int earlier = 0x7f0f003d;
    public static int channel_orders = 0x7f0f0025;
    public static int channel_orders_desc = 0x7f0f0026;
    public static int test_title = 0x7f0f0059;
    public static int test_body = 0x7f0f0057;
    public static int test_badge = 0x7f0f0056;
    public static int test_sound = 0x7f0f0058;
    public static int order_sound = 0x7f0f0048;
    public static int sound_dratanex = 0x7f0f004f;
    public static int sound_phone = 0x7f0f0050;
    public static int settings = 0x7f0f004e;
    public static int version = 0x7f0f0064;
    public static int update_now = 0x7f0f0062;
    public static int update_allow = 0x7f0f0060;
    public static int update_failed = 0x7f0f0061;
    public static int update_ready = 0x7f0f0063;

    private string() {}
  }

  public static final class xml {
    public static int files = 0x7f120000;

    private xml() {}
  }
}
