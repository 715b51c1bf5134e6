package com.campus.app;

/**
 * Global settings and shared key names. Values set at run time (host, token, keys, flags, the
 * request timeout, ...) are written here by the app's start-up and settings code.
 */
public class AppConfig {

    // Network request timeout in milliseconds; the other names are the same setting as used by
    // different callers.
    public static long requestTimeout = 45000L;
    /**
     * Each timeout name is its own field; assigning one leaves the others at their old value.
     */
    public static long timeout = 45000L;
    public static long baseTimeout = 45000L;
    public static long defaultTimeout = 45000L;
    public static long networkTimeout = 45000L;
    public static long BASE_TIMEOUT = 45000L;
    public static long DEFAULT_TIMEOUT = 45000L;
    public static long REQUEST_TIMEOUT = 45000L;
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    public static final long TEN_MINUTES = 10L * 60L * 1000L;

    // Flags
    public static boolean allowUntrustedSsl = false;
    /**
     * Both certificate flags are separate fields and change independently.
     */
    public static boolean allowUntrustedCertificates = false;
    public static boolean DEBUG = false;
    public static boolean debug = false;
    public static boolean debugMode = false;
    public static boolean isLoggedIn = false;
    public static boolean sessionFlag = false;
    public static boolean hasConfiguredPassword = false;

    // Session and server settings
    public static String host;
    public static String baseUrl;
    public static String token;
    public static String session;
    public static String key;
    public static String secret;
    public static String folder;
    public static String jid;
    public static String userAgent;

    // API request envelope (ApiRequest)
    public static String apiKey;
    public static String actionVerb = "POST";
    public static String apiVersion = "1.0";
    public static String source = "Android";
    public static String stage = "Production";
    public static String dataKey = "Data";
    public static String typeKey = "Type";

    // Request body
    public static final String CONTENT_TYPE = "application/json; charset=UTF-8";
    /**
     * Analytics encodes the request body with CHARSET, so it has to match the charset named in
     * CONTENT_TYPE.
     */
    public static final String CHARSET = "UTF-8";
    /** Cache mode of a new Request (0 = no cache; 2 = cached, see Request). */
    public static int DEFAULT_CACHE_MODE = 0;

    // JSON keys
    public static String TITLE_KEY = "title";
    /**
     * titleKey and TITLE_KEY are separate fields with the same default; changing one does not
     * change the other.
     */
    public static String titleKey = "title";
    public static String VALUE_KEY = "value";
    public static String VALUE = "value";
    public static String TYPE_KEY = "type";
    public static String TYPE = "type";
    public static String LABEL_KEY = "label";
    public static String COURSE_KEY = "course";
    public static String DUE_DATE_KEY = "DueDate";
    public static String CONTACTS_KEY = "contacts";
    public static String GEO_LOCATION_KEY = "geoLocation";
    public static String firstNameKey = "firstName";
    public static String lastNameKey = "lastName";
    public static String keyName = "key";

    // Lists and time windows
    /** Days before and after today that calendar feeds are expanded for. */
    public static int rangeDays = 180;
    public static int eventsWindowDays = 30;
    public static int eventsWindowSize = 10;
    public static int maxListSize = 100;
    /** Times before 2000-01-01 UTC count as missing. */
    public static long minValidTime = 946684800000L;
    /**
     * Same instant as minValidTime, but a separate field that can be written independently.
     */
    public static long MIN_TIMESTAMP = 946684800000L;
}
