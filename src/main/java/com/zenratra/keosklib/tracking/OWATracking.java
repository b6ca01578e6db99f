/*
 * Sends magazine open and download events to a SpringMobileOEWA tracker held by a lazily created
 * singleton. Tracking is off until setEnabled(true). After that, each trackEvent call builds the
 * tracker on first use from the given context and reduces the magazine title to ASCII letters,
 * digits, '_', '-' and '*'. It then fills a map with the event key and a content path. The map is
 * committed to the tracker on a thread-pool task, so the caller does not wait for it.
 */
package com.zenratra.keosklib.tracking;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Util;

import de.ixravan.mobile.oewa.SpringMobileOEWA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OWATracking {

    private static final boolean DEBUG = false;
    /**
     * Created on the first getInstance call, with no locking.
     */
    private static OWATracking sInstance;

    private boolean mEnabled = false;
    private SpringMobileOEWA mOWATracker = null;

    public enum OWATrackingEvent {

        MAGAZINE_OPENED("RedCont/Gesundheit/Medizin/", "magazine_opened"),
        MAGAZINE_DOWNLOADED("RedCont/Gesundheit/Medizin/epstart/", "magazine_downloaded");

        private String mEventValue;
        private String mEventKey;

        OWATrackingEvent(String eventValue, String eventKey) {
            mEventValue = eventValue;
            mEventKey = eventKey;
        }

        public String getEventValue() { return mEventValue; }
        public String getEventKey() { return mEventKey; }
    }

    private enum OWASiteName {

        PHONE ("a1-medp"),
        TABLET ("a2-medp");

        private String mSiteName;

        OWASiteName(String siteName) {
            mSiteName = siteName;
        }

        public String getSiteName() {
            return mSiteName;
        }
    }

    private OWATracking() { /* don't allow constructor instantiation */ }

    public static OWATracking getInstance() {

        if (sInstance == null) {
            sInstance = new OWATracking();
        }
        return sInstance;
    }

    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public void trackEvent (OWATrackingEvent ev, String magazineTitle, Context context) {

        if (mEnabled == false) { return; }

        // The tracker is built once, from the first context passed here; later calls reuse it, and
        // disabling tracking does not release it.
        if (mOWATracker == null) {
            setupTracker(context);
        }

        final String magazineTitleEncoded = createEncodedMagazineTitle(magazineTitle);

        final HashMap<String, Object> logData = new HashMap<String, Object>();
        // Example: a download of the title "Oel_und_Suess" gives cp
        // "RedCont/Gesundheit/Medizin/epstart/Oel_und_Suess/epend", while an open gives
        // "RedCont/Gesundheit/Medizin/Oel_und_Suess".
        final String eventSuffix = ev == OWATrackingEvent.MAGAZINE_DOWNLOADED ? "/epend" : "";
        logData.put(ev.getEventKey(), magazineTitleEncoded);
        logData.put("cp", ev.getEventValue() + magazineTitleEncoded + eventSuffix);

        /* put the data into an async task for asynchronous data collection */
        new CommitTask(mOWATracker).executeOnThreadPool(logData);
    }

    // encode each title string to ensure proper tracking
    private String createEncodedMagazineTitle (String magazineTitle) {

        // Splitting on the empty string yields one-character strings, so each umlaut, 'ß', 'é' or
        // space can be swapped for its replacement at the same position.
        final String[] charactersToEncode = magazineTitle.split("");
        final List<String> charactersOrigList = new ArrayList<String>(Arrays.asList("ä", "Ä", "é", "ö", "Ö", "ü", "Ü", "ß", " "));
        final List<String> charactersEncodedList = new ArrayList<String>(Arrays.asList("ae", "Ae", "e", "oe", "Oe", "ue", "Ue", "ss", "_"));

        for (int i = 0; i < charactersToEncode.length; i++) {
            if (charactersOrigList.contains(charactersToEncode[i])) {
                final int index = charactersOrigList.indexOf(charactersToEncode[i]);
                charactersToEncode[i] = charactersEncodedList.get(index);
            }
        }

        final Pattern p = Pattern.compile("[^a-zA-Z0-9_\\-*]");
        // Arrays.toString joins the pieces as "[Oe, l, ...]". The pattern then strips the
        // brackets, commas and spaces this adds, along with any other character outside the
        // allowed set. Example: "Öl und Süß" becomes "Oel_und_Suess".
        final Matcher m = p.matcher(Arrays.toString(charactersToEncode));

        return m.replaceAll("");
    }

    private void setupTracker(Context context) {

        final int deviceDiagonalSizeInInches = Util.getDeviceDiagonalSize(context);
        // A diagonal under 7 inches picks the phone site name; 7 or more picks the tablet one.
        final OWASiteName userDevice = deviceDiagonalSizeInInches < 7 ? OWASiteName.PHONE : OWASiteName.TABLET;
        mOWATracker = new SpringMobileOEWA(userDevice.getSiteName(), context.getString(R.string.app_name), context);
        mOWATracker.setDebug(OWATracking.DEBUG);
    }

    /**
     * Holds the tracker captured when trackEvent ran, and commits only the first map passed to
     * executeOnThreadPool.
     */
    private class CommitTask extends AsyncTaskThreadPool<HashMap<String, Object>, Void, Void> {

        private final SpringMobileOEWA mTracker;

        public CommitTask(SpringMobileOEWA tracker) {
            super();
            mTracker = tracker;
        }

        @Override
        protected Void doInBackground(HashMap<String, Object>... data) {
            if (mTracker != null) {
                mTracker.commit(data[0]);
            }
            return null;
        }
    }
}
