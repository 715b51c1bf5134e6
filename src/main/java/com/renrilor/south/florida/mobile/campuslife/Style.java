/*
 * Resolves UI theme colours from a static override map and falls back to app colour resources or
 * fixed colours. loadColorOverrides fills the map either from the user's chosen colours or from
 * colour strings in the login settings, and it must run before the getters for overrides to apply;
 * until then every getter returns its fallback. Gradient getters assemble up to five stops for a
 * base name, from the overrides or from colour resources named with the _top through _bottom
 * suffixes. The map is shared by all callers.
 */
package com.renrilor.south.florida.mobile.campuslife;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ColorChooser;

import java.util.HashMap;
import java.util.Map;

public class Style {

	/**
	 * Stop order for gradients, top to bottom; each suffix is appended to a base name such as
	 * "button_normal".
	 */
	private static String[] colorSuffixes = {"_top","_centertop","_center","_centerbottom","_bottom"};
	/**
	 * Keys are theme resource names and values are packed ARGB ints; loadColorOverrides clears and
	 * refills it.
	 */
	private static Map<String, Integer> colorOverrides = new HashMap<String, Integer>();
	
	public static void loadColorOverrides(Context context) {
		// Check for user theme
		final PropertyStore props = PropertyStore.getInstance();
		final String userTheme = props.getProperty("com.dub.app.use");
		// A stored value starting with "t" switches to the user's own colours, replacing every
		// config colour.
		if(userTheme != null && userTheme.startsWith("t")) {
			colorOverrides.clear();
			colorOverrides.putAll(ColorChooser.getUserColors(context));
			return;
		}
		
		// Without loaded login settings the existing overrides are kept rather than cleared.
		if(ModuleConfig.loginSettings == null || ModuleConfig.loginSettings.getResource() == null) return;
		
		colorOverrides.clear();
		
		final PlistDict loginSettings = ModuleConfig.loginSettings.getResource();
	
		// Missing or unparseable entries leave no override, so their getters use the resource
		// default.
		for(int i = 0; i < AppConstants.themeResourceNames.length; i++) {
			String temp = loginSettings.getString(AppConstants.themeResourceNames[i]);
			if(temp == null) continue;
			
			// Replaces the two-character prefix with '#' before parsing
			int x = Integer.MAX_VALUE;
			try {
				x = Color.parseColor("#" + temp.substring(2));
			} catch(Exception e) {
				// no-op
			}
			
			if(x != Integer.MAX_VALUE) {
				colorOverrides.put(AppConstants.themeResourceNames[i], x);
			}
		}
	}
	
	static boolean hasColorOverrides() {
		return colorOverrides.size() > 0;
	}
	
	public static int getColorOrDefault(Context context, String key, int dfltRes) {
		Integer x = colorOverrides.get(key);
		if(x != null) {
			return x;
		} else {
			return ContextCompat.getColor(context, dfltRes);
		}
		
	}
	
	/**
	 * If the _top override exists, stops come only from overrides and missing suffixes are
	 * skipped; otherwise each suffix is looked up as a colour resource. Example: overrides for
	 * only _top and _bottom give two stops; only a _center resource gives that colour twice;
	 * nothing found gives {0, 0}, two transparent stops.
	 */
	private static int[] getGradientColors(Context context, String baseName) {
		Integer keyColor;
		IntArrayBuffer b = new IntArrayBuffer();
		
		keyColor = colorOverrides.get(baseName + colorSuffixes[0]);
		
		if(keyColor != null) {
			b.push(keyColor);
			
			for(int i = 1; i < colorSuffixes.length; i++) {
				keyColor = colorOverrides.get(baseName + colorSuffixes[i]);
				
				if(keyColor != null) {
					b.push(keyColor);
				}
			}
		} else {
			final Resources res = context.getResources();
			final String packageName = context.getPackageName();
			
			int resId;
			
			for(int i = 0; i < colorSuffixes.length; i++) {
				// getIdentifier returns 0 when no such colour resource exists, which skips the
				// lookup.
				resId = res.getIdentifier(baseName + colorSuffixes[i], "color", packageName);
				keyColor = Integer.MAX_VALUE;
				
				if(resId > 0) {
					try {
						keyColor = res.getColor(resId);
					} catch(Resources.NotFoundException e) {
						// no-op
					}
				}
				
				if(keyColor != Integer.MAX_VALUE) {
					b.push(keyColor);
				}
			}
		}
		
		// A single color is repeated so a gradient has two stops
		if(b.size() == 1) {
			b.push(b.getCurrent()[0]);
		}

		// An empty buffer leaves two zero entries, which are fully transparent.
		int[] defaultColors = new int[2];
		if(b.size() > 0) {
			defaultColors = b.getCurrent();
		}
		
		return defaultColors;
	}
	
	public static int[] getBackgroundGradientColors(Context context) {
		return Style.getGradientColors(context, "background");
	}
	
	public static int[] getBannerGradientColors(Context context) {
		return Style.getGradientColors(context, "background_banner");
	}

	/**
	 * Uses the same base name as getBannerGradientColors, so both return the same stops.
	 */
	public static int[] getBannerBackgroundGradientColors(Context context) {
		return Style.getGradientColors(context, "background_banner");
	}
	
	public static int getBackgroundBannerBottomColor(Context context) {
		return Style.getColorOrDefault(context, "background_banner_bottom", R.color.background_banner_bottom);
	}
	
	public static int getBackgroundSidebarSubcategoryColor(Context context) {
		Integer x = colorOverrides.get("background_sidebar_subcategory");
		if(x != null) return x.intValue();
		else return context.getResources().getColor(R.color.background_sidebar_subcategory);
	}
	
	public static int getTextModuleIconColor(Context context) {
		Integer x = colorOverrides.get("text_module_icon");
		if(x != null) return x.intValue();
		else return context.getResources().getColor(R.color.text_module_icon);
	}
	
	public static int getTextLinkColor(Context context) {
		Integer x = colorOverrides.get("text_link");
		if(x != null) return x.intValue();
		else return context.getResources().getColor(R.color.text_link);
	}
	
	public static int getTextBannerColor(Context context) {
		Integer x = colorOverrides.get("text_banner");
		if(x != null) return x.intValue();
		else return context.getResources().getColor(R.color.text_banner);
	}
	
	public static int getBannerTextColor(Context context) {
		return Style.getTextBannerColor(context);
	}
	
	/**
	 * Falls back to a fixed gray, not a colour resource.
	 */
	public static int getSidebarCategoryHeaderColor(Context context) {
		Integer x = colorOverrides.get("sidebar_category_header_text");
		if(x != null) return x.intValue();
		else return Color.GRAY;
	}
	
	public static int getSidebarCategoryHeaderShadowColor(Context context) {
		Integer x = colorOverrides.get("sidebar_category_header_text_shadow");
		if(x != null) return x.intValue();
		else return Color.BLACK;
	}
	
	public static int[] getSidebarCategoryGradientColors(Context context) {
		return Style.getGradientColors(context, "background_sidebar_category");
	}
	
	/**
	 * Priority is the override, then DEFAULT_NOTIF_BADGE_COLOR if it parses, then red.
	 */
	public static int getModuleBadgeBackgroundColor(Context context) {
		Integer x = colorOverrides.get("moduleBadgeBackgroundColor");
		String colorSetting = context.getString(R.string.DEFAULT_NOTIF_BADGE_COLOR);
		if(x == null && !CommonUtils.isBlank(colorSetting)) {
			try {
				x = Color.parseColor(colorSetting);
			} 
			catch (Exception e) {
				// no-op
			}
		}
		if(x != null) {
			return x.intValue();
		} else {
			return Color.RED;
		}
		
	}
	
	public static int getModuleBadgeTextColor(Context context) {
		return Style.getColorOrDefault(context, "moduleBadgeTextColor", R.color.white);
	}
	
	/**
	 * Starts at 0, fully transparent; only a parseable DEFAULT_EXPLIST_CHILD_COLOR replaces it.
	 */
	public static int getExplistChildColor(Context context) {
		int transparent = 0;
		Integer x = transparent; 
		final String colorSetting = context.getString(R.string.DEFAULT_EXPLIST_CHILD_COLOR);
		if(!CommonUtils.isBlank(colorSetting)) {
			try {
				x = Color.parseColor(colorSetting);
			} 
			catch (Exception e) {
				// no-op
			}
		}
		if(x != null) {
			return x.intValue();
		} else {
			return transparent;
		}	
	}
	
	/**
	 * Same rule as getExplistChildColor, using DEFAULT_EXPLIST_CHILD_DIVIDER_COLOR.
	 */
	public static int getExplistChildDividerColor(Context context) {
		int transparent = 0;
		Integer x = transparent;
		final String colorSetting = context.getString(R.string.DEFAULT_EXPLIST_CHILD_DIVIDER_COLOR);
		if(!CommonUtils.isBlank(colorSetting)) {
			try {
				x = Color.parseColor(colorSetting);
			} 
			catch (Exception e) {
				// no-op
			}
		}
		if(x != null) {
			return x.intValue();
		} else {
			return transparent;
		}
	}
	
	/**
	 * The SECONDARY_ACTIONBAR_OVERFLOW_COLOR string beats the text_button_normal override unless
	 * it is blank, exactly "0xffffffff" or unparseable; its first two characters become "#", e.g.
	 * "0xff112233" gives "#ff112233".
	 */
	public static int getActionbarOverflowColor(Context context) {
		Integer x = colorOverrides.get("text_button_normal");
		String color = context.getString(R.string.SECONDARY_ACTIONBAR_OVERFLOW_COLOR);
		if(!CommonUtils.isBlank(color) && !color.equals("0xffffffff")) {
			try {
				String alpha = "#";
				alpha += color.substring(2);
				x = Color.parseColor(alpha);
			} catch(Exception e) {
				// no-op
			}
		}
		
		if(x != null) return x.intValue();
		else return context.getResources().getColor(R.color.text_button_normal);
	}
	
	public static int getTextButtonNormalColor(Context context) {
		Integer x = colorOverrides.get("text_button_normal");
		if(x != null) return x.intValue();
		else return context.getResources().getColor(R.color.text_button_normal);
	}

	public static int getTextButtonFocusColor(Context context) {
		Integer x = colorOverrides.get("text_button_focus");
		if(x != null) return x.intValue();
		else return context.getResources().getColor(R.color.text_button_normal); // falls back to the normal button text color
	}
	
	public static int getTextButtonDisabledColor(Context context) {
		Integer x = colorOverrides.get("text_button_disabled");
		if(x != null) return x.intValue();
		else return context.getResources().getColor(R.color.text_button_disabled);
	}

	public static int getTextModuleIconShadowColor(Context context) {
		Integer x = colorOverrides.get("text_module_icon_shadow");
		if(x != null) return x.intValue();
		else return Color.BLACK;
	}
	
	public static int getHomePagingNormalColor(Context context) {
		Integer x = colorOverrides.get("home_paging_normal");
		if(x != null) return x.intValue();
		else return ContextCompat.getColor(context, android.R.color.transparent);
	}
	
	public static int getHomePagingFocusColor(Context context) {
		Integer x = colorOverrides.get("home_paging_focus");
		if(x != null) return x.intValue();
		else return ContextCompat.getColor(context, android.R.color.white);
	}
	
	/**
	 * True when neither paging colour override is set; a getter then still returns its fallback.
	 */
	public static boolean hasNoPagingColors() {
		Integer a = colorOverrides.get("home_paging_normal");
		Integer b = colorOverrides.get("home_paging_focus");
		return (a == null) && (b == null);
	}
	
	public static int getAppThemeColor(Context context) {
		return Style.getColorOrDefault(context, "app_theme_color", android.R.color.transparent);
	}
	
	public static int[] getButtonNormalGradientColors(Context context) {
		return Style.getGradientColors(context, "button_normal");
	}
	
	public static int[] getButtonFocusGradientColors(Context context) {
		return Style.getGradientColors(context, "button_focus");
	}
	
	public static int[] getButtonPressedGradientColors(Context context) {
		return Style.getGradientColors(context, "button_pressed");
	}
	
	public static int[] getButtonDisabledGradientColors(Context context) {
		return Style.getGradientColors(context, "button_disabled");
	}
	
	public static int[] getListItemFocusGradientColors(Context context) {
		return Style.getGradientColors(context, "list_item_focus");
	}
	
	/**
	 * Two stops of black at alpha 0x30, about 19% opacity, then one of white at the same alpha.
	 */
	public static int[] getDefaultShadowColors() {
		return new int[] {
	            0x30000000,
	            0x30000000,
	            0x30FFFFFF // translucent white
	    };
	}
	
	public static int[] getDefaultColorStops(Context context) {
		// All three stops are the same colour, so the gradient renders flat.
		return new int[] {
	            0xFFE6E6E6, 0xFFE6E6E6, // opaque light gray
	            0xFFE6E6E6
	    };
	}
	
	/**
	 * Null unless module settings and their dictionary are loaded; CommonUtil.getDesignLayout then
	 * defaults to GridLayout.
	 */
	public static String getDesignLayoutName() {
		// If the layout is set, return the layout
		if(ModuleConfig.moduleSettings != null) {
			PlistDict dict = ModuleConfig.moduleSettings.getResource();
			if(dict != null) return dict.getString("designLayout");
		}
		
		return null;
	}
	
	public static int[] getActiveButtonColors(Context context) {
		// Active buttons use the pressed gradient.
		return Style.getButtonPressedGradientColors(context);
	}
	
	public static int[] getNormalButtonColors(Context context) {
		return Style.getButtonNormalGradientColors(context);
	}
	
	public static int[] getDisabledButtonColors(Context context) {
		return Style.getButtonDisabledGradientColors(context);
	}
	
	public static int[] getFocusButtonColors(Context context) {
		return Style.getButtonFocusGradientColors(context);
	}
	
	/**
	 * The login settings dictionary serves as the theme config; null until those settings are
	 * loaded.
	 */
	public static PlistDict getConfig() {
		if(ModuleConfig.loginSettings == null) {
			return null;
		} else {
			return ModuleConfig.loginSettings.getResource();
		}
	}

	public static boolean hasThemeColor() {
		// Checks only that the raw key is present; hasCustomTheme instead checks whether a parsed
		// override was loaded.
		PlistDict config = Style.getConfig();
		return (config != null && config.getString("app_theme_color") != null);
	}

	/**
	 * True when the config's app theme colour is loaded (the default is transparent).
	 */
	public static boolean hasCustomTheme() {
		return Style.getColorOrDefault(Main.getAppContext(), "app_theme_color", android.R.color.transparent) != Color.TRANSPARENT;
	}
}
