package app.torvoza.android;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f0d001e;
    public static int tagline = 0x7f0d009e;
    public static int tab_alt_text = 0x7f0d009b;
    public static int tab_history = 0x7f0d009c;
    public static int tab_settings = 0x7f0d009d;
    public static int copy = 0x7f0d003e;
    public static int copied = 0x7f0d003d;
    public static int share = 0x7f0d0093;
    public static int take_photo = 0x7f0d009f;
    public static int choose_photo = 0x7f0d0028;
    public static int or_paste = 0x7f0d0089;
    public static int paste = 0x7f0d008a;
    public static int replace = 0x7f0d008f;
    public static int save_photo = 0x7f0d0090;
    public static int photo_saved = 0x7f0d008c;
    public static int photo_save_failed = 0x7f0d008b;
    public static int camera_unavailable = 0x7f0d0027;
    public static int camera_capture_failed = 0x7f0d0026;
    public static int no_history = 0x7f0d0087;

    private string() {}
  }

  public static final class style {
    public static int Theme_AltTextIntelligence = 0x7f0e00f8;

    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f070072;

    private drawable() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f050040;
    public static int paper = 0x7f05004f;

    private color() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100002;
    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;

    private xml() {}
  }
}
