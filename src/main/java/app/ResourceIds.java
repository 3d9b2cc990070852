/*
 * Holds integer identifiers as static constants on an abstract class, grouped by name prefix, so
 * code refers to each value by name. Most are compile-time constants; two are blank finals filled
 * in by the static initializer.
 */
package app;

public abstract class ResourceIds 
{
	/**
	 * Blank final: it must be assigned exactly once in the static block below, or the class will
	 * not compile.
	 */
	public static final int browser_actions_context_menu_max_width;
	public static final int browser_actions_context_menu_min_padding;
	/**
	 * Constants with initializers are inlined into classes compiled against them, so changing a
	 * value here means those classes must be recompiled.
	 */
	public static final int compat_button_inset_horizontal_material = 2131165274;
	public static final int compat_button_inset_vertical_material = 2131165275;
	public static final int compat_button_padding_horizontal_material = 2131165276;
	public static final int compat_button_padding_vertical_material = 2131165277;
	public static final int compat_control_corner_material = 2131165278;
	public static final int compat_notification_large_icon_max_height = 2131165279;
	public static final int compat_notification_large_icon_max_width = 2131165280;
	/**
	 * Values in each group run consecutively in declaration order, for example 2131165581 to
	 * 2131165595 for these fifteen.
	 */
	public static final int notification_action_icon_size = 2131165581;
	public static final int notification_action_text_size = 2131165582;
	public static final int notification_big_circle_margin = 2131165583;
	public static final int notification_content_margin_start = 2131165584;
	public static final int notification_large_icon_height = 2131165585;
	public static final int notification_large_icon_width = 2131165586;
	public static final int notification_main_column_padding_top = 2131165587;
	public static final int notification_media_narrow_margin = 2131165588;
	public static final int notification_right_icon_size = 2131165589;
	public static final int notification_right_side_padding_top = 2131165590;
	public static final int notification_small_icon_background_padding = 2131165591;
	public static final int notification_small_icon_size_as_large = 2131165592;
	public static final int notification_subtext_size = 2131165593;
	public static final int notification_top_pad = 2131165594;
	public static final int notification_top_pad_large_text = 2131165595;

	// Assigned at class initialization, so they are not inlined as compile-time constants
	static {
		browser_actions_context_menu_max_width = 2131165268;
		browser_actions_context_menu_min_padding = 2131165269;
	}
}
