package com.renrilor.south.florida.mobile.campuslife.directory.courses;

import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;

import java.util.Hashtable;

/**
 * A read-only view over the orientation-module slice of the root plist.
 *
 * <p>The module name and supported versions identify the configuration to
 * resolve, and the root controller name is the controller this module makes
 * available. The selected configuration is the highest supported version,
 * preferring a versioned section when present and using the root dict when
 * there is none.</p>
 */
public class OrientationConfig {

    /** Configuration key name. */
    public static String moduleName = "OrientationModule"; //$NON-NLS-1$
    /** Name of the root controller this module exposes. */
    public static String rootControllerName = "OrientationRootVC"; //$NON-NLS-1$
    /** Module name. */
    public static String name = "Orientation"; //$NON-NLS-1$
    /** Supported configuration versions. */
    public static String[] supportedVersions = new String[] { "1.0" }; //$NON-NLS-1$

    private PlistDict rootConfig;
    private PlistDict cachedRoot;

    private int version = 1;

    /**
     * @param root the root configuration, or null if none is available
     * @param requestedVersion the requested version
     */
    public OrientationConfig(Payload root, int requestedVersion) {
        this.version = requestedVersion;
        // The key is moduleName plus the version, e.g. "OrientationModule1" for version 1. It must
        // come after version is assigned.
        this.rootConfig = (root == null) ? null : (PlistDict.cast(root).getDict(getModuleId()));
    }

    private PlistDict resolveConfig() {
        PlistDict result = null;
        PlistDict config = this.rootConfig;

        if (config != null) {
            String[] versions = getSupportedVersions();
            PlistDict versionDict = this.rootConfig.getDict("versions"); //$NON-NLS-1$
            if (null != versionDict) {
                // Searches from the newest supported version down and takes the first dict
                // present. A "versions" dict with no match yields null, without falling back to
                // the root.
                for (int i = versions.length - 1; i >= 0; i--) {
                    result = versionDict.getDict(versions[i]);
                    if (null != result) {
                        break;
                    }
                }
            } else {
                // Without a "versions" map, the module dict holds the values directly.
                result = this.rootConfig;
            }
        }

        return result;
    }

    /**
     * @return the versions this configuration supports, oldest first
     */
    public String[] getSupportedVersions() {
        return supportedVersions;
    }

    /**
     * @return the configuration key for this module at the requested version
     */
    public String getModuleId() {
        return moduleName + version;
    }

    /**
     * @return the requested version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return the resolved configuration dictionary, or null if unavailable
     */
    public PlistDict getConfig() {
        // A null result is not cached, so resolution runs again on each call while no
        // configuration exists.
        if (null == cachedRoot) {
            cachedRoot = resolveConfig();
        }
        return cachedRoot;
    }

    /**
     * Flattens the orientation slice of the root plist into a fresh record.
     *
     * @return a new record populated with the orientation slice, or an empty
     *     record if none is available
     */
    public JsonRecord buildRecord() {
        // Starts from an empty Hashtable, so the result is an empty but non-null record when no
        // configuration exists.
        JsonRecord record = new JsonRecord(new Hashtable());
        // Resolves fresh each time rather than going through the getConfig cache. The later
        // resolveConfig() calls rely on this non-null check, because they return the same lookup.
        PlistDict config = resolveConfig();
        if (config != null) {
            record.setString("trackTitle", config.getString("trackTitle")); //$NON-NLS-1$ //$NON-NLS-2$
            record.setString("moduleKey", config.getString("moduleKey")); //$NON-NLS-1$ //$NON-NLS-2$
            record.setString("url", config.getString("url")); //$NON-NLS-1$ //$NON-NLS-2$
            record.setString("mobileready", config.getString("mobileready")); //$NON-NLS-1$ //$NON-NLS-2$
            record.setString("mobileReadyHeader", config.getString("mobileReadyHeader")); //$NON-NLS-1$ //$NON-NLS-2$
            record.setString("mobileReadyNavigation", config.getString("mobileReadyNavigation")); //$NON-NLS-1$ //$NON-NLS-2$
            record.setString("imageurl", config.getString("imageurl")); //$NON-NLS-1$ //$NON-NLS-2$
            record.setString("tracksUrl", config.getString("tracksUrl")); //$NON-NLS-1$ //$NON-NLS-2$

            PlistDict[] tracks = config.getDictArray("tracksTable"); //$NON-NLS-1$
            // Empty or missing arrays leave the key out of the record entirely rather than setting
            // an empty list.
            if (tracks != null && tracks.length > 0) {
                ObjectList tracksTable = new ObjectList();
                for (PlistDict trackData : tracks) {
                    JsonRecord track = new JsonRecord((Hashtable) null);
                    track.setString("trackName", trackData.getString("trackName")); //$NON-NLS-1$ //$NON-NLS-2$
                    track.setString("trackId", trackData.getString("trackId")); //$NON-NLS-1$ //$NON-NLS-2$
                    track.setString("trackColor", trackData.getString("trackColor")); //$NON-NLS-1$ //$NON-NLS-2$
                    tracksTable.add(track);
                }
                record.setList("tracksTable", tracksTable); //$NON-NLS-1$
            }

            PlistDict[] questions = resolveConfig().getDictArray("questionTable"); //$NON-NLS-1$
            if (questions != null && questions.length > 0) {
                ObjectList questionTable = new ObjectList();
                for (PlistDict questionData : questions) {
                    JsonRecord question = new JsonRecord((Hashtable) null);
                    question.setString("questionText", questionData.getString("questionText")); //$NON-NLS-1$ //$NON-NLS-2$
                    questionTable.add(question);
                }
                record.setList("questionTable", questionTable); //$NON-NLS-1$
            }

            PlistDict[] modules = resolveConfig().getDictArray("moduleTable"); //$NON-NLS-1$
            if (modules != null && modules.length > 0) {
                ObjectList moduleTable = new ObjectList();
                for (PlistDict moduleData : modules) {
                    JsonRecord module = new JsonRecord((Hashtable) null);
                    // moduleType is written before the blank check, but skipped entries are never
                    // added, so that write has no effect for them.
                    String moduleType = moduleData.getString("moduleType"); //$NON-NLS-1$
                    module.setString("moduleType", moduleType); //$NON-NLS-1$

                    if (CommonUtils.isBlank(moduleType)) {
                        continue;
                    }

                    module.setString("moduleTitle", moduleData.getString("moduleTitle")); //$NON-NLS-1$ //$NON-NLS-2$

                    String webUrl = moduleData.getString("webUrl"); //$NON-NLS-1$
                    // Optional URLs are copied only when non-blank, so a missing key means absent.
                    if (!CommonUtils.isBlank(webUrl)) {
                        module.setString("webUrl", webUrl); //$NON-NLS-1$
                    }

                    String imageUrl = moduleData.getString("imageUrl"); //$NON-NLS-1$
                    if (!CommonUtils.isBlank(imageUrl)) {
                        module.setString("imageUrl", imageUrl); //$NON-NLS-1$
                    }

                    String vcfUrl = moduleData.getString("vcfUrl"); //$NON-NLS-1$
                    if (!CommonUtils.isBlank(vcfUrl)) {
                        module.setString("vcfUrl", vcfUrl); //$NON-NLS-1$
                    }

                    String existingKey = moduleData.getString("existingModuleKey"); //$NON-NLS-1$
                    if (!CommonUtils.isBlank(existingKey)) {
                        module.setString("existingModuleKey", existingKey); //$NON-NLS-1$
                    }

                    // The comparison ignores case, so "RSS" and "Rss" also collect their feed
                    // URLs.
                    if (!CommonUtils.isBlank(moduleType) && moduleType.equalsIgnoreCase("rss")) { //$NON-NLS-1$
                        PlistDict[] rssUrls = moduleData.getDictArray("rssUrl"); //$NON-NLS-1$
                        if (rssUrls != null && rssUrls.length > 0) {
                            ObjectList rssList = new ObjectList();
                            for (PlistDict rssData : rssUrls) {
                                JsonRecord rssUrl = new JsonRecord((Hashtable) null);
                                rssUrl.setString("url", rssData.getString("url")); //$NON-NLS-1$ //$NON-NLS-2$
                                rssList.add(rssUrl);
                            }
                            module.setList("rssUrl", rssList); //$NON-NLS-1$
                        }
                    }
                    moduleTable.add(module);
                }
                record.setList("moduleTable", moduleTable); //$NON-NLS-1$
            }
        }
        return record;
    }
}
