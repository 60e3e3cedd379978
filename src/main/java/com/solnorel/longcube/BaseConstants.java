/*
 * Holds the app's fixed values as static constants: names, store and web addresses, storage folder
 * names, preference keys, server base addresses and API paths, header names, service timing
 * values, and small integer codes grouped in nested classes. Constants extends this class and
 * redeclares several of the same names, so a value read through Constants can differ from the one
 * read here. Nothing here runs code: every field is a compile-time constant, which the compiler
 * copies into each class that uses it, so a changed value needs those classes rebuilt.
 */
package com.solnorel.longcube;

public class BaseConstants {
    public static final String APP_NAME = "LongCube-Android";
    public static final String DEVICE_TYPE = "android";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String USER_ID = "USER_ID";

    public static final String PLAY_STORE_MARKET = "market://details?id=com.solnorel.longcube";
    public static final String PLAY_STORE_WEB = "https://play.google.com/store/apps/details?id=com.solnorel.longcube";

    public static final String CACHE = "retrofit";
    public static final String DOWNLOAD_DIRECTORY = "LongCube/Download";
    public static final String PICTURES_DIRECTORY = "LongCube/Pictures";
    public static final String MOVIES_DIRECTORY = "LongCube/Movies";
    /**
     * Constants.DATABASE_VERSION, which is 8, hides this value. DatabaseHelper reads the Constants
     * value, so 15 here does not set the schema version.
     */
    public static final int DATABASE_VERSION = 15;

    public static final String PREFS_NAME_USER_REFRESH = "user_refresh";
    public static final String PREFS_KEY_LAST_REFRESH_TIME = "last_refresh_time";
    public static final String PREFS_KEY_HAS_VIEWED_GUIDE = "has_viewed_guide";
    public static final String URL_STRING_PRIVACY_POLICY = "https://www.cloudapp.example/app-privacy.php";
    public static final String URL_STRING_TERMS_OF_SERVER = "https://www.cloudapp.example/tos.php";

    //Response code
    public static final int RESPONSECODE_OK = 100;
    public static final int RESPONSECODE_API_NOT_SUPPORT = 451;

    //API
    public static final String API_VERSION = "303";
    /**
     * Constants redeclares FILE_URL, API_URL and ACCOUNT_URL with other values. Code that names
     * Constants gets those, and code that names BaseConstants gets these. LongCubeApplication
     * builds its account client from Constants.ACCOUNT_URL.
     */
    public static final String FILE_URL = "https://test.cloudapp.example:8443/file";
    /**
     * Ends with an ampersand, so more query parameters can be appended straight after it.
     */
    public static final String FILE_GET_URL = "https://filestore.cloudapp.example/filestorage/get?type=1&";
    public static final String API_URL = "https://test.cloudapp.example:8443";
    public static final String ACCOUNT_URL = "https://test.cloudapp.example/accounts";
    public static final String S_LOGIN_URL = "https://accounts.cloudapp.example/api/device/login.php";
    public static final String S_SIGNUP_URL = "https://accounts.cloudapp.example/api/device/signup.php";
    public static final String THIRD_LOGIN_URL = "https://accounts.cloudapp.example/api/device/loginThirdParty.php";
    public static final String S_GET_COMPUTER_LIST_URL = "https://accounts.cloudapp.example/api/device/get_computer_list.php";

    public static final String S_UPDATE_IP_URL = "https://accounts.cloudapp.example/api/device/update_ip.php";
    /**
     * These five begin with a slash and carry no host, so on their own they are paths, not full
     * addresses.
     */
    public static final String PING_URL = "/api/pinglongcube";
    public static final String GET_FILE_LIST_URL = "/api/pc_file_list";
    public static final String POST_FILE_LIST_URL = "/api/device_to_pc_file_list";
    public static final String GET_FILE_URL = "/api/download";
    public static final String POST_FILE_URL = "/api/upload";


    public static final String FILE_NAME = "files";
    /**
     * Names in the X- header form. This group identifies the request and the caller, the next
     * group describes a file, and the last carries type, page and time filter values.
     */
    public final static String X_API_VERSION = "X-API-VERSION";
    public final static String X_TOKEN = "X-TOKEN";
    public final static String X_TIMESTAMP = "X-TIMESTAMP";
    public final static String X_DEVICE_ID = "X-DEVICE-ID";
    public final static String X_USERROLE = "X-USERROLE";
    public final static String X_USER_ID = "X-USER-ID";
    public final static String X_CUBE_ID = "X-CUBE-ID";
    public final static String X_LANGUAGE = "X-LANGUAGE";

    public final static String X_FILENAME = "X-FILENAME";
    public final static String X_FILEID = "X-FILEID";
    public final static String X_MD5 = "X-MD5";
    public final static String X_FILESIZE = "X-FILESIZE";
    public final static String X_CREATED_TIME = "X-CREATED-TIME";
    public final static String X_MODIFIED_TIME = "X-MODIFIED-TIME";
    public final static String X_IP = "X-IP";

    public final static String X_TYPE = "X-TYPE";
    public final static String X_PAGE = "X-PAGE";
    public final static String X_MODIFIEDAFTER = "X-MODIFIEDAFTER";
    public final static String X_ACCESS_AFTER = "X-ACCESSAFTER";

    //Service
    public static final String SYNCSERVICE = "SyncService";
    /**
     * 30 * 1000 evaluates to 30000, and PINGSERVICE_MAX to 60 * 60 = 3600. The code that reads
     * them sets their units.
     */
    public final static int INTERVAL = 30 * 1000;
    public final static int PINGSERVICE_MAX = 60 * 60;
    public final static String PINGSERVICE = "PingService";
    public final static String PINGSERVICE_COUNT = "Count";
    public final static String PINGSERVICE_TIME = "Time";
    public final static String PINGSERVICE_STATUS = "Status";
    public final static String PINGSERVICE_FAIL = "Fail";

    //File type
    public final static int Image = 1;
    public final static int Video = 2;

    //Paging
    public final static int ITEMS_PER_PAGE = 500;

    //Feedback
    public static final String FEEDBACK = "https://%s/feedback.php?app_name=%s&app_email=%s&app_subject=Android_%s";

    /**
     * The FEEDBACK format above has four %s slots, filled in order: host, app_name, app_email, and
     * the text after Android_ in app_subject. This field holds the same address as
     * URL_STRING_TERMS_OF_SERVER.
     */
    public static final String TERMS_OF_SERVICES = "https://www.cloudapp.example/tos.php";

    //Post type
    public class PostType {
        /**
         * These nested classes are not static, but their fields are compile-time constants, so
         * code reads them as BaseConstants.PostType.original with no enclosing instance.
         */
        public final static int original = 0;
        public final static int forward = 1;
    }

    //Post status
    public class PostStatus {
        public final static int delete = 0;
        public final static int report = 10;
    }

    public class ErrorCode {
        public final static int error_add_friend = 80010;
    }

    public class CubeType {
        public final static int general = 1;
        public final static int classnote = 2;
    }

    public class OFFICIAL_CUBE {
        public final static int NORMAL = 0;
        public final static int OFFICIAL = 1;
    }

    //Role
    public class UserRole {
        /**
         * none is 0, so a role left at an int field's default value of 0 reads as none.
         */
        public final static int none = 0;
        public final static int creator = 1;
        public final static int administrator = 2;
        public final static int member = 3;
        public final static int follower = 4;
    }

    public class WeiboSso {
        public static final String REDIRECT_URL = "http://www.cloudapp.example";
        public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
        /**
         * Every piece is a literal, so the compiler joins them into one comma-separated constant
         * with no spaces.
         */
        public static final String SCOPE =
                "email,direct_messages_read,direct_messages_write,"
                        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "follow_app_official_microblog," + "invitation_write";
    }

    public class TencentSso {
        public static final String APP_ID = "YOUR_TENCENT_APP_ID";
    }
}
