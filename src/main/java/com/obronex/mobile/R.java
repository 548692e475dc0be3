package com.obronex.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_background = 2130771968;

    private color() {}
  }

  public static final class drawable {
    public static int brand_launcher_foreground = 2130837504;

    public static int brand_logo = 2130837505;

    public static int ic_launcher = 2130837506;

    private drawable() {}
  }

  public static final class mipmap {
    public static int brand_launcher = 2130903040;

    private mipmap() {}
  }

  public static final class plurals {
    public static int dmr_receive_stats = 2130968576;

    public static int guide_results = 2130968577;

    private plurals() {}
  }

  public static final class string {
    public static int action_failed = 2131034112;

    public static int audio_devices_saved = 2131034113;

    public static int audio_interrupted = 2131034114;

    public static int audio_suspended_suffix = 2131034115;

    public static int audio_unavailable = 2131034116;

    public static int auto_reply_label = 2131034117;

    public static int automation_summary = 2131034118;

    public static int bm_background_result = 2131034119;

    public static int bm_dynamic_dropped = 2131034120;

    public static int bm_qso_dropped = 2131034121;

    public static int bm_static_added = 2131034122;

    public static int bm_static_removed = 2131034123;

    public static int bm_target_saved = 2131034124;

    public static int club_logo_selected = 2131034125;

    public static int club_server_verifying = 2131034126;

    public static int club_session_verified = 2131034127;

    public static int disconnect = 2131034128;

    public static int dmr_connection_settings = 2131034129;

    public static int dmr_homebrew_hint = 2131034130;

    public static int dmr_permission_after = 2131034131;

    public static int dmr_report_copied = 2131034132;

    public static int dmr_terminal_hint = 2131034133;

    public static int dmr_tx_active = 2131034134;

    public static int document_save_failed = 2131034135;

    public static int document_saved = 2131034136;

    public static int document_saving = 2131034137;

    public static int event_preset_preview = 2131034138;

    public static int incoming_notification_label = 2131034139;

    public static int local_audio_guidance = 2131034140;

    public static int local_audio_preparing = 2131034141;

    public static int local_audio_ready = 2131034142;

    public static int local_audio_stopped = 2131034143;

    public static int local_test_suffix = 2131034144;

    public static int message_character_count = 2131034145;

    public static int microphone_closed = 2131034146;

    public static int microphone_level = 2131034147;

    public static int microphone_status = 2131034148;

    public static int mobile_about = 2131034149;

    public static int numeric_fields_invalid = 2131034150;

    public static int open_application = 2131034151;

    public static int position_in_progress = 2131034152;

    public static int previous_action_pending = 2131034153;

    public static int processing = 2131034154;

    public static int ptt_hold_hint = 2131034155;

    public static int qrz_auto_disabled = 2131034156;

    public static int qrz_auto_label = 2131034157;

    public static int qrz_lookup_failed = 2131034158;

    public static int qrz_profile_loading = 2131034159;

    public static int qrz_querying = 2131034160;

    public static int qrz_session_cleared = 2131034161;

    public static int qrz_session_closed = 2131034162;

    public static int qrz_session_open = 2131034163;

    public static int qrz_session_ready = 2131034164;

    public static int qrz_sign_in_hint = 2131034165;

    public static int qrz_target_unsupported = 2131034166;

    public static int server_action_failed = 2131034167;

    public static int sos_on = 2131034168;

    public static int splash_brand_version = 2131034169;

    public static int splash_creators = 2131034170;

    public static int splash_trac_org = 2131034171;

    public static int splash_trac_title = 2131034172;

    public static int state_off = 2131034173;

    public static int state_on = 2131034174;

    public static int tools_settings_saved = 2131034175;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131099648;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131165184;

    private xml() {}
  }
}
