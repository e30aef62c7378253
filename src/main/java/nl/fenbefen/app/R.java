package nl.fenbefen.app;

public final class R {
  private R() {}

  public static final class color {
    public static int splashscreen_background = 2131035057;
    public static int colorPrimary = 2131034161;
    public static int iconBackground = 2131034215;

    private color() {}
  }

  public static final class drawable {
    public static int splashscreen_logo = 2131165443;
    public static int node_modules_exporouter_assets_arrow_down = 2131165410;
    public static int node_modules_exporouter_assets_arrow_right = 2131165411;
    public static int node_modules_exporouter_assets_checkmark = 2131165412;
    public static int node_modules_exporouter_assets_error = 2131165413;
    public static int node_modules_exporouter_assets_file = 2131165414;
    public static int node_modules_exporouter_assets_forward = 2131165415;
    public static int node_modules_exporouter_assets_pkg = 2131165416;
    public static int node_modules_exporouter_assets_sitemap = 2131165422;
    public static int node_modules_exporouter_assets_unmatched = 2131165423;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131165417;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131165418;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131165419;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131165420;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131165421;
    public static int ic_launcher_background = 2131165335;
    public static int rn_edit_text_material = 2131165441;

    private drawable() {}
  }

  public static final class font {
    public static int figtree_400regular = 2131230720;
    public static int figtree_500medium = 2131230721;
    public static int figtree_600semi_bold = 2131230722;
    public static int figtree_700bold = 2131230723;
    public static int inter_400regular = 2131230724;
    public static int inter_500medium = 2131230725;
    public static int inter_600semi_bold = 2131230726;
    public static int inter_700bold = 2131230727;
    public static int material_symbols_400regular = 2131230728;
    public static int oswald_400regular = 2131230729;
    public static int oswald_500medium = 2131230730;
    public static int oswald_600semi_bold = 2131230731;
    public static int oswald_700bold = 2131230732;
    public static int xml_figtree = 2131230733;
    public static int xml_inter = 2131230734;
    public static int xml_material_symbols = 2131230735;
    public static int xml_oswald = 2131230736;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689476;
    public static int ic_launcher_background = 2131689473;
    public static int ic_launcher_foreground = 2131689474;
    public static int ic_launcher_monochrome = 2131689475;

    private mipmap() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361863;

    private integer() {}
  }

  public static final class raw {
    public static int keep = 2131820544;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820545;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886111;

    public static int expo_splash_screen_resize_mode = 2131886175;

    public static int expo_system_ui_user_interface_style = 2131886176;

    public static int react_native_dev_server_ip = 2131886389;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952229;

    private style() {}
  }
}
