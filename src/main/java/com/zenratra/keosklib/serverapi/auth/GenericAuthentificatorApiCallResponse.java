package com.zenratra.keosklib.serverapi.auth;

/**
 * The answer of the app authentication; field names are the server's JSON keys.
 */
public class GenericAuthentificatorApiCallResponse {

    /**
     * Field names are the server's JSON keys and must not be renamed. Dates stay strings here.
     */
    private String warning_date;

    private String warning_link;

    private String message;

    private String error;

    private String expire_date;

    private String expired_link;

    /**
     * This is the only field whose getter drops the JSON key's spelling.
     */
    private AuthenticationAppSettings app_settings;

    /**
     * yyyy-MM-dd, or empty when the app token is not about to expire.
     */
    public String getWarning_date() {
        return warning_date;
    }

    public String getWarning_link() {
        return warning_link;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    /**
     * yyyy-MM-dd, sent with 410 when the app token has expired.
     */
    public String getExpire_date() {
        return expire_date;
    }

    public String getExpired_link() {
        return expired_link;
    }

    public AuthenticationAppSettings getAppSettings() {
        return app_settings;
    }
}
