/*
 * Stands in for: the project's backend and statistics server (test side). This is the small API
 * tests call; the server itself is StubBackend (its contract is written at its top).
 */
package com.zenratra.keosklib.stubserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Test API of the stand-in server on https://localhost:8443.
 * <p>
 * Robolectric loads test classes again in each of its sandboxes; the server and what it keeps
 * live in StubBackend as loaded by the system class loader, so there is one server per JVM
 * whichever sandbox calls. Only JDK types cross that line.
 */
public final class StubServer {

    private static final String BACKEND_CLASS = "com.zenratra.keosklib.stubserver.StubBackend";

    public static final String BASE_URL = "https://localhost:8443";

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() {
        call("start");
    }

    /** Forgets registrations, purchases, recorded requests and switches. */
    public static void reset() {
        call("reset");
    }

    /** Makes a promotion code valid for one issue, for any number of readers. */
    public static void registerPromotionCode(String magazineExternalId, String code) {
        call("registerPromotionCode", magazineExternalId, code, 0);
    }

    /** Makes a promotion code valid for one issue and at most maxReaders activations. */
    public static void registerPromotionCode(String magazineExternalId, String code, int maxReaders) {
        call("registerPromotionCode", magazineExternalId, code, maxReaders);
    }

    /** Makes a print-subscription code (and its second field, or null) valid at a provider. */
    public static void registerPrintSubscriptionCode(String providerId, String code, String codeParam) {
        call("registerPrintSubscriptionCode", providerId, code, codeParam);
    }

    /** Records a verified purchase of a store product, as the verification path would. */
    public static void recordPurchase(String productId) {
        call("recordPurchase", productId);
    }

    /** While on, every path answers 503 with a JSON error. */
    public static void setFailing(boolean failing) {
        call("setFailing", failing);
    }

    /** While on, every path closes the connection without an answer (a dropped connection). */
    public static void setDropping(boolean dropping) {
        call("setDropping", dropping);
    }

    /** While on, the cover, group, ad and article lists are empty. */
    public static void setEmptyLists(boolean empty) {
        call("setEmptyLists", empty);
    }

    /** The next answer of a whole issue ZIP breaks off after this many bytes (a broken transfer). */
    public static void setZipCut(int bytes) {
        call("setZipCut", bytes);
    }

    /** Every answer waits this many milliseconds after its request is recorded (a slow server). */
    public static void setAnswerDelay(int millis) {
        call("setAnswerDelay", millis);
    }

    /** While on, a Range request of an issue ZIP is answered whole (200), as a server without ranges does. */
    public static void setZipWhole(boolean whole) {
        call("setZipWhole", whole);
    }

    /** While on, issue ZIPs are sent without a Content-Length. */
    public static void setZipUnsized(boolean unsized) {
        call("setZipUnsized", unsized);
    }

    /** While status is above 0, every path answers it with this text as its body ("": no body). */
    public static void setAnswer(int status, String text) {
        call("setAnswer", status, text);
    }

    /**
     * What the app sent to a path (no query), oldest first: "method", "query", "range" (the Range
     * header, "null" without one), "body" and the
     * form fields; statistics uploads add "vn", "cs" and "lines".
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> recordedRequests(String path) {
        return (List<Map<String, String>>) call("recordedRequests", path);
    }

    /** The app settings JSON an accepted app token would have brought (data/app_settings.json). */
    public static String appSettingsJson() {
        return (String) call("appSettingsJson");
    }

    private static Object call(String name, Object... args) {
        try {
            Class<?> backend = Class.forName(BACKEND_CLASS, true, ClassLoader.getSystemClassLoader());
            for (Method method : backend.getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    return method.invoke(null, args);
                }
            }
            throw new IllegalStateException("no stand-in server method " + name);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
