package app.norvoria;

public final class R {
  private R() {}

  public static final class color {
    public static int icon_ink = 0x7f020004;
    public static int icon_light = 0x7f020005;
    public static int ns_background = 0x7f020008;
    public static int ns_background_light = 0x7f020009;
    private color() {}
  }

  public static final class drawable {
    public static int ic_brand_facebook = 0x7f040001;
    public static int ic_brand_instagram = 0x7f040002;
    public static int ic_brand_tiktok = 0x7f040003;
    public static int ic_brand_youtube = 0x7f040004;
    public static int ic_launcher_foreground = 0x7f04000b;
    public static int ic_lite_foreground = 0x7f04000c;
    private drawable() {}
  }

  public static final class font {
    public static int funnel_display = 0x7f050000;
    public static int instrument_sans = 0x7f050001;
    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_lite = 0x7f090001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0003;
    public static int lite_name = 0x7f0a0012;
    public static int notification_service_label = 0x7f0a005e;
    public static int service_description = 0x7f0a0062;
    public static int service_label = 0x7f0a0063;
    public static int toast_blocked = 0x7f0a006c;
    public static int toast_feed = 0x7f0a006d;
    public static int toast_gate_blocked = 0x7f0a006e;
    public static int toast_intent_kick = 0x7f0a006f;
    public static int toast_intent_nudge = 0x7f0a0070;
    public static int toast_redirected = 0x7f0a0071;
    public static int toast_risk = 0x7f0a0072;
    public static int toast_session_over = 0x7f0a0073;
    private string() {}
  }

  public static final class style {
    public static int Theme_Norvoria = 0x7f0b0009;
    public static int Theme_Norvoria_Light = 0x7f0b000a;
    private style() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 0x7f0d0000;
    private xml() {}
  }
}
