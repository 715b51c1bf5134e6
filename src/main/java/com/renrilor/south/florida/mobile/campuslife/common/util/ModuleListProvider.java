/*
 * Gives callers the modules that ModuleLists reports as not hidden.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;

import java.util.List;

public class ModuleListProvider {

    public static List<DirectoryItem> getModules() {
        return ModuleLists.getNonHiddenModules();
    }
}
