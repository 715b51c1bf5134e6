/*
 * Serializable set of public fields describing one entry: strings, boolean flags, ints and an
 * Activity subclass. An instance can be built empty, copied from another, filled from a
 * DirectoryItem, or given a subset of fields through two positional constructors. Any field a
 * constructor does not assign keeps its default: null, false or zero, or the explicit initializers
 * below.
 */
package com.renrilor.south.florida.mobile.campuslife.common.model;

import android.app.Activity;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;

import java.io.Serializable;

public class LaunchConfig implements Serializable {
    public boolean modal;
    public int requestCode;
    public String iconUrl;
    public String titleBar;
    public String footer;
    public int colorIndex;
    public String subtitle;
    public boolean fullScreen = false;
    public boolean enabled;
    public String detail;
    public String summary;
    public boolean showBack = false;
    public int priority;
    public boolean showMenu = false;
    public boolean dismissible = false;
    public String name;
    public String group;
    public boolean noAnimation = false;
    /**
     * Only the two positional constructors set this; the copy and DirectoryItem constructors leave
     * it null.
     */
    public Class<? extends Activity> target;
    public String note;
    public boolean visible;
    public String menuLabel = null;
    public String header = null;
    public boolean loading = false;
    public boolean hidden = false;

    public LaunchConfig() {
    }

    /**
     * Copies twenty fields one by one; target, menuLabel, header, loading and hidden are not
     * copied and keep their defaults, so a copy of a config with target set has target null.
     */
    public LaunchConfig(final LaunchConfig other) {
        this.modal = other.modal;
        this.requestCode = other.requestCode;
        this.iconUrl = other.iconUrl;
        this.titleBar = other.titleBar;
        this.footer = other.footer;
        this.colorIndex = other.colorIndex;
        this.subtitle = other.subtitle;
        this.fullScreen = other.fullScreen;
        this.enabled = other.enabled;
        this.detail = other.detail;
        this.summary = other.summary;
        this.showBack = other.showBack;
        this.priority = other.priority;
        this.showMenu = other.showMenu;
        this.dismissible = other.dismissible;
        this.name = other.name;
        this.group = other.group;
        this.noAnimation = other.noAnimation;
        this.note = other.note;
        this.visible = other.visible;
    }

    /**
     * Maps getters onto fields whose names do not match the source, for example modal from
     * isVisible, iconUrl from getTracker and visible from isHomeScreen, so the mapping here
     * defines the meaning and must be kept in step with readers of these fields.
     */
    public LaunchConfig(final DirectoryItem item) {
        this.modal = item.isVisible();
        this.requestCode = item.getPosition();
        this.iconUrl = item.getTracker();
        this.titleBar = item.getKey();
        this.footer = item.getCategory();
        this.colorIndex = item.getDrawableId();
        this.subtitle = item.getImageUrl();
        this.fullScreen = item.isMobReadyStateEnabled();
        // True only when getPrivate returns exactly "true"; "TRUE", "false" or null all give
        // false, and null cannot throw because the literal is the receiver.
        this.enabled = "true".equals(item.getPrivate());
        this.detail = item.getModuleName();
        this.summary = item.getModuleKey();
        this.showBack = item.isUseNativeBrowser();
        this.priority = item.getNotifCount();
        this.showMenu = item.isOptionBoolean();
        this.dismissible = item.isShowBadge();
        this.name = item.getTitle();
        this.group = item.getUrl();
        this.noAnimation = item.isUseChromeTab();
        this.note = item.getWebMethod();
        this.visible = item.isHomeScreen();
    }

    /**
     * Sets eight fields by position; detail, summary and every other field keep their defaults.
     */
    public LaunchConfig(final String name, final int colorIndex, final int requestCode, final boolean enabled, final String iconUrl, final String group, final Class<? extends Activity> target, final String footer) {
        this.name = name;
        this.colorIndex = colorIndex;
        this.requestCode = requestCode;
        this.enabled = enabled;
        this.iconUrl = iconUrl;
        this.group = group;
        this.target = target;
        this.footer = footer;
    }

    /**
     * Same as the eight-argument form but with target first and footer before detail and summary;
     * detail and summary are also set here.
     */
    public LaunchConfig(final Class<? extends Activity> target, final String name, final int colorIndex, final int requestCode, final boolean enabled, final String iconUrl, final String group, final String footer, final String detail, final String summary) {
        this.target = target;
        this.name = name;
        this.colorIndex = colorIndex;
        this.requestCode = requestCode;
        this.enabled = enabled;
        this.iconUrl = iconUrl;
        this.group = group;
        this.footer = footer;
        this.detail = detail;
        this.summary = summary;
    }
}
