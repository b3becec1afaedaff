package br.com.lorratec.vistoria;

public final class R {
  private R() {
  }

  public static final class anim {
    public static int image_pop_in = 2130771997;

    private anim() {
    }
  }

  public static final class color {
    public static int cdv_splashscreen_background = 2131034157;
    public static int cdv_splashscreen_icon_background = 2131034158;

    private color() {
    }
  }

  public static final class drawable {
    public static int grid_background = 2131165287;
    public static int ic_action_discard_dark = 2131165288;
    public static int ic_action_discard_light = 2131165289;
    public static int ic_action_done_dark = 2131165290;
    public static int ic_action_done_light = 2131165291;
    public static int ic_action_next_item = 2131165292;
    public static int ic_action_previous_item = 2131165293;
    public static int ic_action_remove = 2131165294;
    public static int ic_cdv_splashscreen = 2131165295;
    public static int ic_launcher = 2131165298;
    public static int image_bg = 2131165304;
    public static int loading_icon = 2131165305;

    private drawable() {
    }
  }

  public static final class id {
    public static int actionbar_discard = 2131230786;
    public static int actionbar_discard_textview = 2131230787;
    public static int actionbar_done = 2131230788;
    public static int actionbar_done_textview = 2131230789;
    public static int camera_container = 2131230813;
    public static int camera_loader = 2131230814;
    public static int camera_loader_spinner = 2131230815;
    public static int frame_camera_cont = 2131230897;
    public static int frame_container = 2131230898;
    public static int frame_view = 2131230899;
    public static int gridview = 2131230906;
    public static int picture_view = 2131231017;
    public static int video_view = 2131231146;

    private id() {
    }
  }

  public static final class layout {
    public static int actionbar_custom_view_done_discard = 2131427356;
    public static int actionbar_discard_button = 2131427357;
    public static int actionbar_done_button = 2131427358;
    public static int camera_activity = 2131427359;
    public static int multiselectorgrid = 2131427418;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {
    }
  }

  public static final class string {
    public static int activity_name = 2131623963;
    public static int app_name = 2131623965;
    public static int discard = 2131623974;
    public static int done = 2131623975;
    public static int error_database = 2131623976;
    public static int free_version_label = 2131623981;
    public static int launcher_name = 2131623985;
    public static int max_count_photos_message = 2131624001;
    public static int max_count_photos_title = 2131624002;
    public static int multi_app_name = 2131624038;
    public static int multi_image_picker_processing_images_message = 2131624039;
    public static int multi_image_picker_processing_images_title = 2131624040;
    public static int requesting_thumbnails = 2131624046;

    private string() {
    }
  }

  public static final class style {
    public static int CameraPreviewTheme = 2131689705;
    public static int Theme_App_SplashScreen = 2131689872;

    private style() {
    }
  }

  public static final class xml {
    public static int camera_provider_paths = 2131820544;
    public static int cdv_core_file_provider_paths = 2131820545;
    public static int config = 2131820546;
    public static int localnotification_provider_paths = 2131820547;
    public static int network_security_config = 2131820548;
    public static int opener_paths = 2131820549;
    public static int provider_paths = 2131820550;

    private xml() {
    }
  }
}
