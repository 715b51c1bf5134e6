package com.renrilor.south.florida.mobile.campuslife.directory.courses;

import com.c.a.courses.PlistDict;
import com.c.a.courses.Payload;

/**
 * A read-only view over the application-module slice of the root plist.
 *
 * <p>The module name and supported versions identify the configuration to
 * resolve, and the root controller name is the controller this module makes
 * available. The selected configuration is the highest supported version,
 * preferring a versioned section when present and using the root dict when
 * there is none.</p>
 */
public class AppModuleConfig {

    /** Configuration key name. */
    public static String moduleName = "AppModule"; //$NON-NLS-1$
    /** Name of the root controller this module exposes. */
    public static String rootControllerName = "AppRootVC"; //$NON-NLS-1$
    /** Application name. */
    public static String appName = "App"; //$NON-NLS-1$
    /** Supported configuration versions. */
    public static String[] supportedVersions = new String[] { "1.0" }; //$NON-NLS-1$

    private PlistDict rootConfig;
    private PlistDict resolvedConfig;

    private int version = 1;

    /**
     * @param root the root configuration, or null if none is available
     * @param requestedVersion the requested version
     */
    public AppModuleConfig(Payload root, int requestedVersion) {
        this.version = requestedVersion;
        // The lookup key carries the requested version, so version 2 reads the "AppModule2" dict.
        // It must be assigned after version, because getModuleId reads that field.
        this.rootConfig = (root == null) ? null : (PlistDict.cast(root).getDict(getModuleId()));
    }

    private PlistDict resolveConfig() {
        PlistDict result = null;
        PlistDict config = this.rootConfig;

        if (config != null) {
            String[] versions = getSupportedVersions();
            PlistDict versionDict = this.rootConfig.getDict("versions"); //$NON-NLS-1$
            if (null != versionDict) {
                // Walks from the last entry down, so the newest version present in the "versions"
                // dict wins. If none matches, result stays null and there is no fallback to the
                // root dict.
                for (int i = versions.length - 1; i >= 0; i--) {
                    result = versionDict.getDict(versions[i]);
                    if (null != result) {
                        break;
                    }
                }
            } else {
                // Without a "versions" dict, the module dict itself holds the values.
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
        // A null result is not cached, so each call re-resolves while no configuration is found.
        if (null == resolvedConfig) {
            resolvedConfig = resolveConfig();
        }
        return resolvedConfig;
    }
}
