package com.renrilor.south.florida.mobile.campuslife.directory.courses;

import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;

import java.util.Hashtable;

/**
 * Read-only reader over the orientation-module slice of the shared app
 * configuration plist.
 *
 * <p>The configuration is a plist whose root may hold the orientation data directly
 * or under a {@code "versions"} map keyed by version string. This reader resolves the
 * highest supported version's dictionary and exposes its leaves through typed accessors.</p>
 */
public class OrientationConfigReader {

    /** Plist key that selects the orientation module's configuration dictionary. */
    public static String moduleName = "OrientationModule"; //$NON-NLS-1$
    /** Name of the root controller that hosts this module. */
    public static String rootControllerName = "OrientationRootVC"; //$NON-NLS-1$
    /** Human-readable module name. */
    public static String name = "Orientation"; //$NON-NLS-1$
    /** Versions this reader understands, oldest first; resolution picks the highest. */
    public static String[] supportedVersions = new String[] { "1.0" }; //$NON-NLS-1$

    /** The root plist dictionary for this module, or null if absent. */
    private PlistDict rootConfig;
    /** The resolved leaf dictionary for the highest supported version, or null. */
    private PlistDict cachedConfig;

    /** Configuration version. */
    private int version = 1;

    /**
     * Builds a reader over the supplied payload.
     *
     * @param root the parsed plist payload, or null if no configuration was provided.
     */
    public OrientationConfigReader(Payload root) {
        // Unlike OrientationConfig, the key carries no version suffix. It is always
        // "OrientationModule", and version stays 1.
        this.rootConfig = (root == null) ? null : (PlistDict.cast(root).getDict(getModuleName()));
    }

    /**
     * Resolves the leaf dictionary that holds this module's values.
     *
     * <p>The plist root may already be keyed by version (a {@code "versions"} map) or hold
     * the values directly. The highest supported version's dictionary is preferred, walking
     * down the supported-version list until one resolves, and falling back to the root dict
     * when no versions map is present.</p>
     *
     * @return the resolved dictionary, or null when no configuration can be found.
     */
    private PlistDict resolveConfig() {
        PlistDict result = null;
        PlistDict config = this.rootConfig;

        if (config != null) {
            String[] versions = getSupportedVersions();
            PlistDict versionDict = this.rootConfig.getDict("versions"); //$NON-NLS-1$
            if (null != versionDict) {
                // Runs from the end of supportedVersions, so the array must stay ordered oldest
                // first for the highest version to win. If no listed version is present, the
                // result is null even though a "versions" map exists.
                for (int i = versions.length - 1; i >= 0; i--) {
                    result = versionDict.getDict(versions[i]);
                    if (null != result) {
                        break;
                    }
                }
            } else {
                result = this.rootConfig;
            }
        }

        return result;
    }

    /**
     * Returns the versions this reader understands, oldest first; resolution picks the
     * highest one present in the payload.
     *
     * @return the supported version strings.
     */
    public String[] getSupportedVersions() {
        return supportedVersions;
    }

    /**
     * Returns the plist key under which this module's configuration is nested.
     *
     * @return the module name used as the configuration key.
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Returns the resolved configuration dictionary, resolving and caching it on first call.
     *
     * @return the resolved leaf dictionary, or null when no configuration is available.
     */
    public PlistDict getConfig() {
        // A null resolution is not remembered, so a missing configuration is re-resolved on every
        // call.
        if (null == cachedConfig) {
            cachedConfig = resolveConfig();
        }
        return cachedConfig;
    }

    /**
     * Builds a {@link JsonRecord} holding the orientation module's configuration,
     * converting the plist dictionary into a JSO tree.
     *
     * <p>Each array is turned into an {@link ObjectList} of {@link JsonRecord} entries.
     * Modules with a blank type are left out, and RSS URLs are only copied for RSS modules.</p>
     *
     * @return the populated record, never null but possibly empty when no configuration exists.
     */
    public JsonRecord buildRecord() {
        // Unlike OrientationConfig, this passes a null Hashtable. Whatever JsonRecord does with
        // null decides how the setString calls below behave.
        JsonRecord record = new JsonRecord((Hashtable) null);
        // Bypasses the getConfig cache. The repeated resolveConfig() calls below return the same
        // dict, so the null check here covers them too.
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
            
            // tracksTable: list of track descriptors with display metadata.
            PlistDict[] tracks = config.getDictArray("tracksTable"); //$NON-NLS-1$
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

            // questionTable: list of questions, each carrying only its text.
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
            
            // moduleTable: heterogeneous list of modules. Entries without a type are dropped, and
            // RSS URLs are only retained on modules whose type is "rss".
            PlistDict[] modules = resolveConfig().getDictArray("moduleTable"); //$NON-NLS-1$
            if (modules != null && modules.length > 0) {
                ObjectList moduleTable = new ObjectList();
                for (PlistDict moduleData : modules) {
                    JsonRecord module = new JsonRecord((Hashtable) null);
                    String moduleType = moduleData.getString("moduleType"); //$NON-NLS-1$
                    // Written before the blank check, but a skipped module is never added to the
                    // table.
                    module.setString("moduleType", moduleType); //$NON-NLS-1$

                    // Blank entries are dropped entirely, so moduleTable can be shorter than the
                    // source array. If every entry is blank, the list is still set, but it is
                    // empty.
                    if (CommonUtils.isBlank(moduleType)) {
                        continue;
                    }

                    // Only copy optional fields (web/image/vcf URLs, existing module key) when
                    // they carry a non-blank value, so consumers can test for presence.
                    module.setString("moduleTitle", moduleData.getString("moduleTitle")); //$NON-NLS-1$ //$NON-NLS-2$
                    String webUrl = moduleData.getString("webUrl"); //$NON-NLS-1$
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
                    
                    // The blank test always passes here because blank types were already skipped.
                    // Only the case-insensitive "rss" test decides.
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
