package com.zenratra.keosklib.serverapi.auth;

/**
 * Outcomes of the app authentication, one per HTTP status the server answers.
 */
public interface GenericAuthentificatorListener<ResponseObject> {

    // 200
    void onSuccess(String urlString, ResponseObject response, int statusCode);

    // 200 with a warning_date: the app token expires soon
    void onSuccessWithExpirationWarning(String urlString, ResponseObject response, int statusCode);

    // 400
    void onNotValidated(String urlString, ResponseObject response, int statusCode);

    // 403
    void onAppTokenInvalid(String urlString, ResponseObject response, int statusCode);

    // 410
    void onAppTokenExpired(String urlString, ResponseObject response, int statusCode);

    // 500
    void onError(String urlString, ResponseObject response, int statusCode);
}
