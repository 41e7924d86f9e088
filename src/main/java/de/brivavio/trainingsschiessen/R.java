package de.brivavio.trainingsschiessen;

public final class R {
  private R() {}

  public static final class raw {
    private raw() {}

    public static int start_shot = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623972;
    public static int package_name = 2131623974;
    public static int title_activity_main = 2131623977;
  }

  public static final class color {
    private color() {}

    public static int colorAccent = 2131034155;
    public static int colorPrimary = 2131034156;
    public static int colorPrimaryDark = 2131034157;
    public static int ic_launcher_background = 2131034168;
    public static int splash_background = 2131034197;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131820544;
  }
}
