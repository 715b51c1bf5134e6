/*
 * Holds three shared string tables: theme resource names, short prefixes and module identifiers.
 * The tables are public static final arrays, so `final` fixes only the array reference. Any caller
 * can still overwrite an element, and every other reader would then see the change.
 */
package com.renrilor.south.florida.mobile.campuslife;

public class AppConstants {
    /**
     * Fifty-seven names. Most are snake_case, but "moduleBadgeBackgroundColor" and
     * "moduleBadgeTextColor" are camelCase, so a lookup by exact string must keep that case.
     * Background, banner, button and list-item entries each come as five slices in the order top,
     * centertop, center, centerbottom, bottom.
     */
    public static final String[] themeResourceNames  = new String[]{
            "app_theme_color",
            "expandable_list_selector",
            "text_module_icon",
            "text_edit",
            "text_banner",
            "text_label",
            "text_list_item",
            "text_dialog",
            "background_top",
            "background_centertop",
            "background_center",
            "background_centerbottom",
            "background_bottom",
            "background_banner_top",
            "background_banner_centertop",
            "background_banner_center",
            "background_banner_centerbottom",
            "background_banner_bottom",
            "background_sidebar_category_top",
            "background_sidebar_category_bottom",
            "background_sidebar_subcategory",
            "button_focus_top",
            "button_focus_centertop",
            "button_focus_center",
            "button_focus_centerbottom",
            "button_focus_bottom",
            "button_normal_top",
            "button_normal_centertop",
            "button_normal_center",
            "button_normal_centerbottom",
            "button_normal_bottom",
            "button_disabled_top",
            "button_disabled_centertop",
            "button_disabled_center",
            "button_disabled_centerbottom",
            "button_disabled_bottom",
            "button_pressed_top",
            "button_pressed_centertop",
            "button_pressed_center",
            "button_pressed_centerbottom",
            "button_pressed_bottom",
            "list_item_focus_top",
            "list_item_focus_centertop",
            "list_item_focus_center",
            "list_item_focus_centerbottom",
            "list_item_focus_bottom",
            "text_button_disabled",
            "text_button_normal",
            "text_button_focus",
            "text_link",
            "sidebar_category_header_text",
            "sidebar_category_header_text_shadow",
            "text_module_icon_shadow",
            "moduleBadgeBackgroundColor",
            "home_paging_normal",
            "home_paging_focus",
            "moduleBadgeTextColor"
    };

    /**
     * Twelve entries mixing one- and two-letter strings; any code that matches against them sees
     * them in this order.
     */
    public static final String[] shortPrefixes = new String[]{
            "n",
            "an",
            "as","bu","di","dr","em","en","fi","g","h","re"
    };

    /**
     * Six identifiers; the trailing comma is legal Java and adds no element.
     * NotificationCounter.getWebModuleBadgeCount compares "WebModule106" and "WebModule107"
     * case-insensitively.
     */
    public static final String[] moduleIds = new String[]{
            "BursarModule",
            "WebModule106",
            "WebModule107",
            "WebModule108",
            "WebModule111",
            "WebModule113",
    };

}
