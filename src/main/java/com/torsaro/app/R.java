package com.torsaro.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int splash = 2131231013;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 2131558428;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_background = 2131623937;

    public static int ic_launcher_foreground = 2131623938;

    public static int ic_launcher_round = 2131623939;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820573;

    public static int custom_url_scheme = 2131820600;

    public static int gcm_defaultSenderId = 2131820680;

    public static int google_api_key = 2131820684;

    public static int google_app_id = 2131820685;

    public static int google_crash_reporting_api_key = 2131820686;

    public static int google_storage_bucket = 2131820687;

    public static int package_name = 2131820697;

    public static int project_id = 2131820698;

    public static int title_activity_main = 2131820701;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886085;

    public static int AppTheme_BackgroundImageStyle = 2131886086;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132017152;

    public static int config = 2132017154;

    public static int data_extraction_rules = 2132017155;

    public static int file_paths = 2132017157;

    private xml() {}
  }
}
