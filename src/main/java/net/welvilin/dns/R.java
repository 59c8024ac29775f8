package net.welvilin.dns;

/**
 * Resource IDs of the app.
 */
public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher =
        2130771969;
    public static int ic_dns =
        2130771968;
  }

  public static final class string {
    private string() {}

    public static int notification_text =
        2130837505;
    public static int vpn_denied =
        2130837507;
    public static int stop =
        2130837506;
    public static int app_name =
        2130837504;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules =
        2130903040;
  }
}
