package com.renmerio.city;

public final class R {
  private R() {}

  public static final class id {
    public static int unitySurfaceView = 2131297325;

    private id() {}
  }

  public static final class mipmap {
    public static int app_icon = 2131558400;

    public static int app_icon_round = 2131558401;

    public static int ic_launcher_background = 2131558405;

    public static int ic_launcher_foreground = 2131558406;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755217;

    public static int com_crashlytics_android_build_id = 2131755230;

    public static int game_view_content_description = 2131755308;

    public static int module_ChannelFeatureEmpty = 2131755366;

    public static int module_DefaultFeatureEmpty = 2131755367;

    private string() {}
  }

  public static final class style {
    public static int BaseUnityTheme = 2131820815;

    public static int UnityThemeSelector = 2131821260;

    public static int UnityThemeSelector_Translucent = 2131821261;

    private style() {}
  }
}
