/*
 * Decides whether the app's module list contains at least one module marked private; the login
 * onboarding step uses this to decide whether to offer a login screen. It reads the "moduleList"
 * dictionary array from the module settings resource and passes it to five predicates in turn.
 * Each predicate walks one group of entries held in static ModuleConfig state, looks each entry up
 * in the array with ModuleConfig.findModule, and reports true on the first match whose "private"
 * value parses as true. All state is read from ModuleConfig at call time, so the result follows
 * whatever configuration is loaded when hasPrivateModule runs.
 */
package com.renrilor.south.florida.mobile.campuslife.onboarding;

import com.c.a.courses.PlistDict;
import com.campus.app.modules.AdmissionsModule;
import com.campus.app.modules.BursarModule;
import com.campus.app.modules.CoursesModule;
import com.campus.app.modules.DiningHallModule;
import com.campus.app.modules.DirectoryModule;
import com.campus.app.modules.EnrollmentModule;
import com.campus.app.modules.EventsModule;
import com.campus.app.modules.FeedbackModule;
import com.campus.app.modules.ImagesGalleryModule;
import com.campus.app.modules.MapsModule;
import com.campus.app.modules.NewsModule;
import com.campus.app.modules.RateAppModule;
import com.campus.app.modules.RssFeedModuleConfig;
import com.campus.app.modules.SportsNewsModule;
import com.campus.app.modules.VideosNewsModule;
import com.campus.app.modules.WebModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Converter;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.AppModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfigReader;

import java.util.ArrayList;
import java.util.List;

public class ModuleFlowChecker {

    /**
     * Pairs a settings resource with the module name and root controller name used to find that
     * module in the module list; a null resource means the module is not configured, and the
     * module is then skipped.
     */
    static class ModuleCheck {
        PlistDict module;
        String name;
        String type;

        static ModuleCheck create(PlistDict module, String name, String type) {
            ModuleCheck moduleCheck = new ModuleCheck();
            moduleCheck.module = module;
            moduleCheck.name = name;
            moduleCheck.type = type;
            return moduleCheck;
        }
    }

    /**
     * Predicates that hasPrivateModule runs in this order, stopping at the first that returns
     * true: tab entries, page entries, directory entries, directory group entries, then the fixed
     * single-module checks. The list is filled in an instance initializer of an anonymous
     * ArrayList subclass, so each ModuleFlowChecker builds its own copy.
     */
    List<Converter<PlistDict[], Boolean>> moduleChecks = new ArrayList<Converter<PlistDict[],Boolean>>(){
        {

            add(new Converter<PlistDict[], Boolean>() {
                @Override
                public Boolean apply(PlistDict[] input) {
                    return hasPrivateCourse(input);
                }
            });

            add(new Converter<PlistDict[], Boolean>() {
                @Override
                public Boolean apply(PlistDict[] input) {
                    return hasPrivateNews(input);
                }
            });

            add(new Converter<PlistDict[], Boolean>() {
                @Override
                public Boolean apply(PlistDict[] input) {
                    return hasPrivateDirectory(input);
                }
            });

            add(new Converter<PlistDict[], Boolean>() {
                @Override
                public Boolean apply(PlistDict[] input) {
                    return hasPrivateGroup(input);
                }
            });

            add(new Converter<PlistDict[], Boolean>() {
                @Override
                public Boolean apply(PlistDict[] input) {
                    return hasPrivateModuleEntry(input);
                }
            });
        }
    };


    /**
     * Returns true as soon as one directory entry's module, found by its module id and the
     * AppModuleConfig root controller name, is flagged private. Entries without a matching module
     * are ignored, and an empty entry list gives false.
     */
    final boolean hasPrivateDirectory(PlistDict[] modules){
        if(!ModuleConfig.directoryEntries.isEmpty()){
            for(AppModuleConfig entry : ModuleConfig.directoryEntries) {
                PlistDict module= ModuleConfig.findModule(modules, entry.getModuleId(), AppModuleConfig.rootControllerName);

                if (module != null) {
                    // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" counts
                    // as private while "yes", "1" or a null value do not.
                    boolean isPrivate = Boolean.valueOf(module.getString("private"));
                    if(isPrivate) return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilt on every call so each check sees the settings resources as they are now. Each item
     * pairs one ModuleConfig resource with a module's name and root controller name. The directory
     * item passes the literal root controller "DatatelDirectoryRootVC", and the last item uses
     * getConfig on the directory group settings rather than getResource.
     */
    private List<ModuleCheck> buildModuleChecks() {
        return new ArrayList<ModuleCheck>(){
            {
                add(ModuleCheck.create(ModuleConfig.calendarSettings.getResource(), CoursesModule.moduleName, CoursesModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.courseSettings.getResource(), EnrollmentModule.moduleName, EnrollmentModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.searchSettings.getResource(), BursarModule.moduleName, BursarModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.eventSettings.getResource(), DiningHallModule.moduleName, DiningHallModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.gradesSettings.getResource(), AdmissionsModule.moduleName, AdmissionsModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.mainSettings.getResource(), EventsModule.moduleName, EventsModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.mapSettings.getResource(), MapsModule.moduleName, MapsModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.userSettings.getResource(), NewsModule.moduleName, NewsModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.campusSettings.getResource(), DirectoryModule.moduleName, "DatatelDirectoryRootVC"));
                add(ModuleCheck.create(ModuleConfig.feedSettings.getResource(), SportsNewsModule.moduleName, SportsNewsModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.libraryFeedSettings.getResource(), VideosNewsModule.moduleName, VideosNewsModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.profileSettings.getResource(), ImagesGalleryModule.moduleName, ImagesGalleryModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.messageSettings.getResource(), FeedbackModule.moduleName, FeedbackModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.bookmarkSettings.getResource(), RateAppModule.moduleName, RateAppModule.rootVcName));
                add(ModuleCheck.create(ModuleConfig.directoryGroupSettings.getConfig(), OrientationConfigReader.moduleName, OrientationConfigReader.rootControllerName));
            }
        };
    }

    /**
     * Runs the same scan as hasPrivateDirectory, over directory group entries matched with the
     * OrientationConfigReader root controller name.
     */
    final boolean hasPrivateGroup(PlistDict[] modules){
        if(!ModuleConfig.directoryGroupEntries.isEmpty()){
            for(OrientationConfig entry : ModuleConfig.directoryGroupEntries) {
                PlistDict module= ModuleConfig.findModule(modules, entry.getModuleId(), OrientationConfigReader.rootControllerName);

                if (module != null) {
                    boolean isPrivate = Boolean.valueOf(module.getString("private"));
                    if(isPrivate) return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches each tab entry by its module name and the RssFeedModuleConfig root controller name;
     * the first private match ends the scan with true.
     */
    final boolean hasPrivateCourse(PlistDict[] modules){
        if(!ModuleConfig.tabEntries.isEmpty()){
            for(RssFeedModuleConfig entry : ModuleConfig.tabEntries) {
                PlistDict module= ModuleConfig.findModule(modules, entry.getModuleName(), RssFeedModuleConfig.rootVcName);

                if (module != null) {
                    boolean isPrivate = Boolean.valueOf(module.getString("private"));
                    if(isPrivate) return true;
                }
            }
        }
        return false;
    }
    /**
     * Matches each page entry by its module name and the WebModuleConfig root controller name, and
     * returns true on the first private match.
     */
    final boolean hasPrivateNews(PlistDict[] modules){
        if(!ModuleConfig.pageEntries.isEmpty()){
            for(WebModuleConfig entry : ModuleConfig.pageEntries) {
                PlistDict module= ModuleConfig.findModule(modules, entry.getModuleName(), WebModuleConfig.rootVcName);

                if (module != null) {
                    boolean isPrivate = Boolean.valueOf(module.getString("private"));
                    if(isPrivate) return true;
                }
            }
        }
        return false;
    }
    /**
     * Checks the fixed list from buildModuleChecks. For example, if the map settings resource is
     * loaded and the module list holds the Maps module with "private" set to "true", the result is
     * true; if that resource is not loaded, the same module is never looked up.
     */
    final boolean hasPrivateModuleEntry(PlistDict[] modules){
        List<ModuleCheck> checkList = buildModuleChecks();
        for(ModuleCheck check : checkList) {
            // only modules that are configured are looked up
            if (check.module != null){
                PlistDict module = ModuleConfig.findModule(modules, check.name, check.type);

                if (module != null) {
                    boolean isPrivate = Boolean.valueOf(module.getString("private"));
                    if(isPrivate) return true;
                }
            }

        }
        return false;
    }

    /**
     * Returns false without running any predicate when the module settings resource is null or its
     * "moduleList" array comes back null. Otherwise it returns true as soon as one predicate
     * reports a private module.
     */
    public boolean hasPrivateModule() {
        PlistDict config = ModuleConfig.moduleSettings.getResource();
        PlistDict[] allModules = null;
        if(config!=null && (allModules = config.getDictArray("moduleList")) != null) {
            for(Converter<PlistDict[], Boolean> check : moduleChecks) {
                // Short-circuits: once one predicate returns true, the later ones are not
                // evaluated.
                if(check.apply(allModules)) return true;
            }
        }
        return false;
    }
}
