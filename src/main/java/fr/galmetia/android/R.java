package fr.galmetia.android;

public final class R {
  private R() {}

  public static final class bool {
    public static int require_device_auth = 0x7f020000;

    private bool() {}
  }

  public static final class color {
    public static int galmetia_dark = 0x7f030004;

    public static int galmetia_green = 0x7f030005;

    public static int galmetia_light = 0x7f030006;

    private color() {}
  }

  public static final class drawable {
    public static int galmetia_student_icon = 0x7f050000;

    public static int ic_launcher_background = 0x7f050007;

    public static int ic_launcher_foreground = 0x7f050008;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;

    public static int start_url = 0x7f0a0009;

    public static int update_url = 0x7f0a000b;

    private string() {}
  }

  public static final class style {
    public static int Theme_GalmeTia = 0x7f0b0005;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0d0000;

    public static int network_security_config = 0x7f0d0001;

    private xml() {}
  }
}
