package com.dalranix.car.music;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int layout_page_library = 2131427380;
        public static int layout_page_now_playing = 2131427381;
        public static int layout_page_playlists = 2131427382;
        public static int layout_page_radio = 2131427383;
        public static int layout_page_settings = 2131427384;
        public static int item_album = 2131427374;
        public static int item_playlist = 2131427376;
        public static int item_song = 2131427378;
        public static int item_radio = 2131427377;
        public static int dialog_switch_lyric = 2131427373;
        public static int item_lyric_candidate = 2131427375;
        public static int layout_floating_lyric = 2131427379;
        public static int notification_playback = 2131427438;
    }

    public static final class id {
        private id() {
        }

        // Navigation
        public static int nav_library = 2131231049;
        public static int nav_now_playing = 2131231050;
        public static int nav_playlists = 2131231051;
        public static int nav_radio = 2131231052;
        public static int nav_settings = 2131231053;
        public static int icon_library = 2131230958;
        public static int icon_now_playing = 2131230959;
        public static int icon_playlists = 2131230960;
        public static int icon_radio = 2131230961;
        public static int icon_settings = 2131230962;
        public static int text_library = 2131231261;
        public static int text_now_playing = 2131231262;
        public static int text_playlists = 2131231263;
        public static int text_radio = 2131231264;
        public static int text_settings = 2131231265;
        public static int content_container = 2131230852;

        // Pages
        public static int albums_grid_container = 2131230797;
        public static int library_loading = 2131230981;
        public static int albums_recycler = 2131230798;
        public static int playlists_loading = 2131231130;
        public static int playlists_recycler = 2131231131;
        public static int radio_loading = 2131231140;
        public static int radio_title = 2131231142;
        public static int radio_recycler = 2131231141;
        public static int radio_empty_text = 2131231139;
        public static int settings_edit_server = 2131231187;
        public static int settings_edit_username = 2131231188;
        public static int settings_edit_password = 2131231186;
        public static int settings_switch_fm = 2131231197;
        public static int settings_fm_control_container = 2131231189;
        public static int settings_fm_unsupported_text = 2131231191;
        public static int settings_fm_frequency_layout = 2131231190;
        public static int settings_btn_fm_minus = 2131231182;
        public static int settings_btn_fm_plus = 2131231183;
        public static int settings_text_fm_freq = 2131231200;
        public static int settings_seekbar_fm = 2131231193;
        public static int settings_text_fm_gain = 2131231201;
        public static int settings_seekbar_fm_gain = 2131231194;
        public static int settings_text_brightness = 2131231199;
        public static int settings_btn_brightness_minus = 2131231180;
        public static int settings_btn_brightness_plus = 2131231181;
        public static int settings_seekbar_brightness = 2131231192;
        public static int settings_btn_save = 2131231184;
        public static int settings_btn_test = 2131231185;
        public static int settings_switch_auto_play = 2131231195;
        public static int settings_switch_lyrics = 2131231198;
        public static int settings_switch_auto_wifi = 2131231196;

        // Search UI
        public static int default_library_content = 2131230866;
        public static int library_search_input = 2131230984;
        public static int library_search_btn = 2131230982;
        public static int library_search_clear = 2131230983;
        public static int pb_search_loading = 2131231117;
        public static int search_results_container = 2131231173;
        public static int search_songs_recycler = 2131231174;
        public static int search_albums_recycler = 2131231164;

        // Mini Controller
        public static int album_cover = 2131230789;
        public static int song_title = 2131231215;
        public static int song_artist = 2131231213;
        public static int song_duration = 2131231214;

        // Album detail page
        public static int album_detail_container = 2131230793;
        public static int album_detail_title = 2131230794;
        public static int album_detail_btn_play_all = 2131230791;
        public static int album_detail_btn_shuffle_play = 2131230792;
        public static int album_detail_btn_back = 2131230790;
        public static int album_songs_recycler = 2131230795;
        public static int album_title = 2131230796;
        public static int album_artist = 2131230788;

        // Playlists page
        public static int playlists_grid_container = 2131231129;
        public static int playlist_name = 2131231126;
        public static int playlist_songs_count = 2131231127;

        // Playlist detail page
        public static int playlist_detail_container = 2131231124;
        public static int playlist_detail_title = 2131231125;
        public static int playlist_detail_btn_play_all = 2131231122;
        public static int playlist_detail_btn_shuffle_play = 2131231123;
        public static int playlist_detail_btn_back = 2131231121;
        public static int playlist_songs_recycler = 2131231128;

        // Now Playing page
        public static int np_album_art = 2131231076;
        public static int np_title = 2131231088;
        public static int np_artist = 2131231077;
        public static int np_seekbar = 2131231087;
        public static int np_current_time = 2131231083;
        public static int np_total_time = 2131231089;
        public static int np_btn_prev = 2131231080;
        public static int np_btn_play = 2131231079;
        public static int np_btn_next = 2131231078;
        public static int np_btn_shuffle = 2131231081;
        public static int np_btn_switch_lyric = 2131231082;

        // Dream Mode
        public static int dream_compass_layout = 2131230892;
        public static int dream_compass_view = 2131230893;
        public static int dream_speed_layout = 2131230900;
        public static int dream_tv_speed = 2131230901;
        public static int dream_btn_switch_source = 2131230891;
        public static int dream_song_title = 2131230899;
        public static int dream_song_artist = 2131230898;
        public static int dream_lyric_scroll = 2131230896;
        public static int dream_lyric_container = 2131230895;
        public static int dream_no_lyrics = 2131230897;
        public static int dream_control_layout = 2131230894;
        public static int dream_btn_prev = 2131230889;
        public static int dream_btn_play = 2131230888;
        public static int dream_btn_next = 2131230887;
        
        public static int np_lyric_scroll = 2131231085;
        public static int np_lyric_container = 2131231084;
        public static int np_no_lyrics = 2131231086;

        
        public static int dream_btn_switch_lyric = 2131230890;
        public static int btn_apply_lyric = 2131230819;
        public static int btn_auto_rematch = 2131230820;
        public static int rv_candidates = 2131231153;
        public static int et_search_title = 2131230915;
        public static int et_search_artist = 2131230914;
        public static int btn_do_search = 2131230823;
        public static int btn_cancel = 2131230821;
        public static int candidate_radio = 2131230828;
        public static int candidate_title = 2131230830;
        public static int candidate_artist = 2131230826;
        public static int candidate_duration = 2131230827;
        public static int candidate_source = 2131230829;
        public static int btn_clear_lyric = 2131230822;
        public static int dialog_song_info = 2131230874;
        public static int tv_empty_hint = 2131231288;
        public static int tv_lyric_preview = 2131231289;
        public static int tv_preview_title = 2131231290;

        // Floating lyrics
        public static int float_lyric_text = 2131230936;
        public static int float_lyric_text_next = 2131230937;
        public static int float_btn_play = 2131230933;
        public static int float_btn_prev = 2131230934;
        public static int float_btn_next = 2131230932;
        public static int float_btn_close = 2131230931;
        public static int float_normal_layout = 2131230938;
        public static int float_dream_layout = 2131230935;

        // Notification
        public static int notification_controls = 2131231072;
        public static int notification_album_art = 2131231065;
        public static int notification_title = 2131231075;
        public static int notification_artist = 2131231066;
        public static int notification_btn_play = 2131231070;
        public static int notification_btn_prev = 2131231071;
        public static int notification_btn_next = 2131231069;
        public static int notification_btn_close = 2131231068;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_library = 2131165326;
        public static int ic_now_playing = 2131165336;
        public static int ic_playlist = 2131165339;
        public static int ic_radio = 2131165341;
        public static int ic_settings = 2131165344;
        public static int ic_close = 2131165324;
        public static int ic_shuffle = 2131165345;
        public static int ic_prev = 2131165340;
        public static int ic_play = 2131165338;
        public static int ic_pause = 2131165337;
        public static int ic_next = 2131165335;
        public static int ic_refresh = 2131165342;
        public static int ic_music_logo = 2131165334;

        public static int bg_source_badge = 2131165307;
        public static int bg_btn_switch_lyric = 2131165305;
        public static int bg_floating_lyric = 2131165306;
    }

    public static final class color {
        private color() {
        }

        public static int primary = 2131034863;
        public static int primary_dark = 2131034864;
        public static int glow_cyan = 2131034206;
        public static int surface = 2131034879;
        public static int surface_variant = 2131034880;
        public static int background = 2131034142;
        public static int overlay_background = 2131034862;
        public static int text_primary = 2131034888;
        public static int text_secondary = 2131034889;
        public static int text_disabled = 2131034887;
        public static int divider = 2131034201;
        public static int accent = 2131034137;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int tab_library = 2131624102;
        public static int tab_now_playing = 2131624103;
        public static int tab_playlists = 2131624104;
        public static int tab_radio = 2131624105;
        public static int tab_settings = 2131624106;
        public static int server_url = 2131624098;
        public static int username = 2131624108;
        public static int password = 2131624086;
        public static int enable_floating_lyrics = 2131623976;
        public static int floating_lyrics = 2131623982;
        public static int test_connection = 2131624107;
        public static int save_settings = 2131624093;
        public static int quick_switching = 2131624092;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_CarMusic = 2131690017;
    }
}
