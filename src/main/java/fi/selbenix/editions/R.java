package fi.selbenix.editions;

public final class R {
  private R() {
  }

  public static final class bool {
    public static int fullWidthTocView=0x7f050005;

    private bool() {
    }
  }

  public static final class color {
    public static int m_window_reader_bg_color=0x7f060287;

    public static int maggioTocDefaultBackgroundColor=0x7f060289;

    public static int maggio_default_spread_selection_color=0x7f06028a;

    private color() {
    }
  }

  public static final class dimen {
    public static int maggio_reader_navigation_bar_thickness=0x7f07024c;

    public static int maggio_selected_spread_frame_width=0x7f07024d;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int grid_button=0x7f080102;

    public static int ic_bookmark_border_white_24dp=0x7f080106;

    public static int ic_bookmark_border_white_36dp=0x7f080107;

    public static int ic_menu_white_24dp=0x7f080115;

    public static int ic_share_white_24dp=0x7f080120;

    public static int ic_share_white_36dp=0x7f080121;

    public static int maggio_toc_item_background=0x7f080130;

    public static int maggio_toc_item_text=0x7f080131;

    public static int spread_buttons_background=0x7f0801cc;

    private drawable() {
    }
  }

  public static final class id {
    public static int bookmarkButton=0x7f0a0080;

    public static int maggioReaderIssueContentLayout=0x7f0a017c;

    public static int maggioReaderIssueReadingActivityDrawerLayout=0x7f0a017d;

    public static int maggioReaderIssueTocListView=0x7f0a017e;

    public static int maggioReaderSpreadsPager=0x7f0a017f;

    public static int maggioTocEntryAuthorLabel=0x7f0a0180;

    public static int maggioTocEntryDescriptionLabel=0x7f0a0181;

    public static int maggioTocEntryKickerLabel=0x7f0a0182;

    public static int maggioTocEntryPageNumberLabel=0x7f0a0183;

    public static int maggioTocEntryTitleLabel=0x7f0a0184;

    public static int shareButton=0x7f0a0239;

    public static int show_thumbnail_grid_button=0x7f0a0241;

    public static int thumbnail_grid_toc_button=0x7f0a0287;

    public static int thumbnail_grid_toolbar_title=0x7f0a0288;

    public static int thumbnail_grid_view=0x7f0a0289;

    public static int toolbar=0x7f0a0290;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_issue_reading=0x7f0d001c;

    public static int fragment_pages=0x7f0d0042;

    public static int maggio_toc_entry=0x7f0d004a;

    public static int spread_buttons=0x7f0d009b;

    public static int thumbnail_grid_fragment=0x7f0d009d;

    private layout() {
    }
  }

  public static final class string {
    public static int fragment_pages_grid_toc=0x7f12010f;

    public static int ui_bookmark_description_template=0x7f120298;

    public static int ui_error_adding_bookmark=0x7f120299;

    public static int ui_error_generic_issue_open_error=0x7f12029a;

    public static int ui_error_removing_bookmark=0x7f12029b;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Maggio_Reader=0x7f130272;

    private style() {
    }
  }
}
