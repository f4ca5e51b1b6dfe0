package com.torridex.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int launch_background = 2131165438;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492865;

    public static int ic_xm_ui_back_nor = 2131492867;

    public static int ic_xm_ui_back_sel = 2131492868;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131755244;

    public static int NormalTheme = 2131755260;

    public static int authsdk_activity_dialog = 2131755752;
  }

  public static final class xml {
    private xml() {}

    public static int app_update_file_paths = 2131886080;
  }
}
