/*
 * Android resource ids kept as int constants for Context lookups. ConsentManager passes
 * admob_publisher_id to getString to get the publisher id for consent requests. The values must
 * match the ids in the app's built resources, or a lookup returns a different resource or throws
 * Resources.NotFoundException. Constants with an initializer are compile-time constants, so Java
 * copies their values into callers, and changing one means recompiling every class that reads it.
 */
package ads.core;

public final class ResourceIds {

	public static final int abc_action_bar_home_description = 2131820544;

	public static final int abc_action_bar_up_description = 2131820545;

	public static final int abc_action_menu_overflow_description = 2131820546;

	public static final int abc_action_mode_done = 2131820547;

	public static final int abc_activity_chooser_view_see_all = 2131820548;

	public static final int abc_activitychooserview_choose_application = 2131820549;

	public static final int abc_capital_off = 2131820550;

	public static final int abc_capital_on = 2131820551;

	public static final int abc_menu_alt_shortcut_label = 2131820552;

	public static final int abc_menu_ctrl_shortcut_label = 2131820553;

	public static final int abc_menu_delete_shortcut_label = 2131820554;

	public static final int abc_menu_enter_shortcut_label = 2131820555;

	public static final int abc_menu_function_shortcut_label = 2131820556;

	public static final int abc_menu_meta_shortcut_label = 2131820557;

	public static final int abc_menu_shift_shortcut_label = 2131820558;

	public static final int abc_menu_space_shortcut_label = 2131820559;

	public static final int abc_menu_sym_shortcut_label = 2131820560;

	public static final int abc_prepend_shortcut_label = 2131820561;

	public static final int abc_search_hint = 2131820562;

	public static final int abc_searchview_description_clear = 2131820563;

	public static final int abc_searchview_description_query = 2131820564;

	public static final int abc_searchview_description_search = 2131820565;

	public static final int abc_searchview_description_submit = 2131820566;

	public static final int abc_searchview_description_voice = 2131820567;

	public static final int abc_shareactionprovider_share_with = 2131820568;

	public static final int abc_shareactionprovider_share_with_application = 2131820569;

	public static final int abc_toolbar_collapse_description = 2131820570;

	/**
	 * This field is left blank here and set in the static block, so it is not a compile-time
	 * constant, and every read goes through this field at run time.
	 */
	public static final int admob_publisher_id;

	public static final int common_google_play_services_unknown_issue = 2131820666;

	public static final int define_easypreferences = 2131820692;

	public static final int library_easypreferences_author = 2131820883;

	public static final int library_easypreferences_authorWebsite = 2131820884;

	public static final int library_easypreferences_classPath = 2131820885;

	public static final int library_easypreferences_isOpenSource = 2131820886;

	public static final int library_easypreferences_libraryDescription = 2131820887;

	public static final int library_easypreferences_libraryName = 2131820888;

	public static final int library_easypreferences_libraryVersion = 2131820889;

	public static final int library_easypreferences_libraryWebsite = 2131820890;

	public static final int library_easypreferences_licenseId = 2131820891;

	public static final int library_easypreferences_repositoryLink = 2131820892;

	public static final int s1 = 2131821022;

	public static final int s2 = 2131821023;

	public static final int s3 = 2131821024;

	public static final int s4 = 2131821025;

	public static final int s5 = 2131821026;

	public static final int s6 = 2131821027;

	public static final int s7 = 2131821028;

	public static final int search_menu_title = 2131821031;

	public static final int status_bar_notification_info_overflow = 2131821034;

	static {
		// Assigned once during class initialization, before any read of admob_publisher_id can
		// complete.
		admob_publisher_id = 2131820579;
	}
}
