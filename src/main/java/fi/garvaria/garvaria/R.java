package fi.garvaria.garvaria;

/**
 * Resource pointers for Garvaria.
 */
public final class R {
  private R() {
  }

  public static final class attr {
    public static int appWidgetInnerRadius = 2130968646;

    public static int appWidgetPadding = 2130968647;

    public static int appWidgetRadius = 2130968648;

    private attr() {
    }
  }

  public static final class color {
    public static int app_bg = 2131099679;

    public static int bootsplash_background = 2131099694;

    public static int ic_launcher_background = 2131099825;

    public static int il_black = 2131099826;

    public static int il_dark_grey = 2131099827;

    public static int il_grey = 2131099828;

    public static int il_light_grey = 2131099829;

    public static int il_red = 2131099830;

    public static int il_white = 2131099831;

    public static int light_blue_200 = 2131099840;

    public static int light_blue_50 = 2131099841;

    public static int light_blue_600 = 2131099842;

    public static int light_blue_900 = 2131099843;

    public static int primary_dark = 2131100555;

    public static int white = 2131100607;

    private color() {
    }
  }

  public static final class dimen {
    public static int margin_left = 2131165774;

    public static int margin_list_item_bottom = 2131165775;

    public static int margin_list_item_top = 2131165776;

    public static int margin_right = 2131165777;

    public static int topic_thumb_height = 2131166043;

    public static int widget_item_thumb_heigth = 2131166044;

    public static int widget_item_thumb_width = 2131166045;

    public static int widget_margin = 2131166046;

    public static int widget_nav_bar_height = 2131166047;

    public static int widget_nav_bar_text_size = 2131166048;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int app_widget_background = 2131230842;

    public static int app_widget_image_placeholder = 2131230843;

    public static int bootsplash_logo = 2131230847;

    public static int fingerpori_gradient = 2131230965;

    public static int fingerpori_il_logo = 2131230966;

    public static int fingerpori_il_transparent = 2131230967;

    public static int fingerpori_placeholder = 2131230968;

    public static int fingerpori_small_preview = 2131230969;

    public static int fingerpori_title = 2131230970;

    public static int fingerpori_title_black = 2131230971;

    public static int fingerpori_wide_preview = 2131230972;

    public static int fingerpori_widget_shape = 2131230973;

    public static int ic_launcher_foreground = 2131230993;

    public static int ic_refresh_white_36dp = 2131231005;

    public static int il_logo_transparent = 2131231011;

    public static int news_widget_preview = 2131231150;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231151;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231152;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231153;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231154;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231155;

    public static int notification_icon = 2131231163;

    public static int rn_edit_text_material = 2131231177;

    private drawable() {
    }
  }

  public static final class id {
    public static int BottomContainer = 2131361795;

    public static int FingerporiContainer = 2131361798;

    public static int FingerporiImageView = 2131361799;

    public static int FingerporiWideImageView = 2131361800;

    public static int FingerporiWideWidgetContainer = 2131361801;

    public static int TopBar = 2131361811;

    public static int articleList = 2131361901;

    public static int fingerpori_title = 2131362092;

    public static int fingerpori_title_black = 2131362093;

    public static int il_logo = 2131362140;

    public static int logo = 2131362169;

    public static int not_working = 2131362261;

    public static int toolbar = 2131362448;

    public static int widget_item = 2131362490;

    public static int widget_item_image_view = 2131362491;

    public static int widget_item_published_date_text_view = 2131362492;

    public static int widget_item_title_text_view = 2131362493;

    public static int widget_main_empty = 2131362494;

    public static int widget_main_refresh_button = 2131362495;

    private id() {
    }
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427398;

    private integer() {
    }
  }

  public static final class layout {
    public static int fingerpori_widget = 2131558462;

    public static int fingerpori_widget_wide = 2131558463;

    public static int news_widget = 2131558529;

    public static int widget_item = 2131558558;

    public static int widget_loading = 2131558559;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689473;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int keep = 2131820550;

    private raw() {
    }
  }

  public static final class string {
    public static int ANDROID_APP_ID = 2131886080;

    public static int APP_NAME = 2131886081;

    public static int AUTH_DOMAIN = 2131886082;

    public static int BUILD = 2131886083;

    public static int BUILD_NUMBER = 2131886084;

    public static int ENV = 2131886086;

    public static int GIT_BRANCH = 2131886087;

    public static int IOS_APP_ID = 2131886088;

    public static int PUBLICATION = 2131886090;

    public static int SAMMIO_BASE_URL = 2131886091;

    public static int SITE_ID = 2131886092;

    public static int VERSION_NUMBER = 2131886093;

    public static int add_widget = 2131886124;

    public static int app_name = 2131886142;

    public static int app_widget_description = 2131886143;

    public static int appwidget_text = 2131886146;

    public static int article_thumb_description = 2131886147;

    public static int build_config_package = 2131886156;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886203;

    public static int fingerpori_title = 2131886333;

    public static int fingerpori_widget_background_description = 2131886334;

    public static int fingerpori_widget_description = 2131886335;

    public static int fingerpori_widget_wide_description = 2131886336;

    public static int firebase_database_url = 2131886347;

    public static int gcm_defaultSenderId = 2131886354;

    public static int google_api_key = 2131886373;

    public static int google_app_id = 2131886374;

    public static int google_crash_reporting_api_key = 2131886375;

    public static int google_storage_bucket = 2131886376;

    public static int il_logo_description = 2131886395;

    public static int loading = 2131886407;

    public static int project_id = 2131886641;

    public static int react_native_dev_server_ip = 2131886645;

    public static int subtitle_latest = 2131886728;

    public static int subtitle_popular = 2131886729;

    public static int widget_not_working = 2131886759;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131951629;

    public static int AppTheme_AppWidgetContainer = 2131951630;

    public static int AppTheme_AppWidgetContainerParent = 2131951631;

    public static int AppTheme_FingerporiWidgetWide = 2131951632;

    public static int BootTheme = 2131951911;

    public static int Widget_Garvaria_AppWidget_Container = 2131952530;

    public static int Widget_Garvaria_AppWidget_InnerView = 2131952531;

    private style() {
    }
  }

  public static final class styleable {
    public static int AppWidgetAttrs_appWidgetInnerRadius;

    public static int AppWidgetAttrs_appWidgetPadding = 1;

    public static int AppWidgetAttrs_appWidgetRadius = 2;

    public static int[] AppWidgetAttrs = {2130968646, 2130968647, 2130968648};

    private styleable() {
    }
  }

  public static final class xml {
    public static int fingerpori_widget_info = 2132082690;

    public static int fingerpori_widget_wide_info = 2132082691;

    public static int network_security_config = 2132082694;

    public static int news_widget_info = 2132082695;

    private xml() {
    }
  }
}
