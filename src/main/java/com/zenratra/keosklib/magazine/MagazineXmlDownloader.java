/*
 * Fetches an issue's XML with a POST whose parameters carry the issue id and one access-type flag,
 * and turns the bytes into a MagazineContent through parse. The same parse handles fresh bytes and
 * cache files. serializeDataToStream stores the received bytes unchanged, so the cache holds the
 * server's XML and a cache hit parses it again. Both deserializers log a failure and return null
 * rather than throwing.
 */
package com.zenratra.keosklib.magazine;

import android.content.Context;

import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Downloads an issue's XML from the server: a POST of mag_un_id and the access type
 * ("full=1" or "teaser=1"), parsed into a MagazineContent and cached.
 */
public class MagazineXmlDownloader extends AbstractGenericDownloader<MagazineContent> {

    private static final String LOG_TAG = MagazineXmlDownloader.class.getSimpleName();

    private static final int MEMORY_CACHE_ITEMS = 4;
    private static final int PURGE_DELAY_SECONDS = 30;
    private static final int MAX_CACHE_FILE_AGE_SECONDS = 600;

    /**
     * Reads enum attributes written in lower case with dashes, e.g. "two-pages" for TWO_PAGES.
     */
    public static class CustomEnumMatcher implements Matcher {

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Transform match(final Class type) throws Exception {
            // Returning null for a non-enum type leaves that type to Simple XML's own transforms.
            if (!type.isEnum()) {
                return null;
            }
            return new Transform() {
                @Override
                public Object read(String value) throws Exception {
                    // The value is trimmed, upper-cased in Locale.US so the device locale can't
                    // change letters, and its dashes become underscores: " two-pages" becomes
                    // TWO_PAGES. A value that names no constant makes valueOf throw, which fails
                    // the whole parse.
                    return Enum.valueOf(type, value.trim().toUpperCase(Locale.US).replace('-', '_'));
                }

                @Override
                public String write(Object value) throws Exception {
                    // This is the reverse mapping: TWO_PAGES is written as two-pages.
                    return ((Enum) value).name().toLowerCase(Locale.US).replace('_', '-');
                }
            };
        }
    }

    public MagazineXmlDownloader(File cacheDir, Context context, String magazineExternalId) {
        // A null cacheDir falls back to the app's cache directory, so context must be non-null in
        // that case.
        super(true, cacheDir != null ? cacheDir : context.getCacheDir(), MEMORY_CACHE_ITEMS, PURGE_DELAY_SECONDS, MAX_CACHE_FILE_AGE_SECONDS, "xml", false);
        setPutParamDataType(AbstractGenericAPICall.PutParamDataType.POST);
        getPutParameters().put("mag_un_id", magazineExternalId);
    }

    /**
     * @param accessType "full" or "teaser"
     */
    public void setMagazineAccessType(String accessType) {
        // Both flags are removed before one is put, so switching between teaser and full never
        // sends both in the same POST.
        getPutParameters().remove("full");
        getPutParameters().remove("teaser");
        getPutParameters().put(accessType, "1");
    }

    public void downloadXml(String url, DataDownloadListener<MagazineContent> listener) {
        download(url, listener, null, DataDownloaderTask.PRIORITY_DEFAULT);
    }

    /**
     * Parses an issue XML as the downloads do: with the CustomEnumMatcher, not strict.
     */
    public static MagazineContent parse(InputStream xml) throws Exception {
        // The last argument false reads in non-strict mode. setUpContentBoxRelations then runs on
        // every parsed result, including results read by the offline path.
        MagazineContent content = new Persister(new CustomEnumMatcher()).read(MagazineContent.class, xml, false);
        content.setUpContentBoxRelations();
        return content;
    }

    @Override
    protected void serializeDataToStream(MagazineContent data, byte[] byteData, OutputStream out) throws IOException {
        // The raw bytes are written as received; deserializeDataFromFile parses them again when
        // the cache is read.
        out.write(byteData);
    }

    @Override
    protected MagazineContent deserializeDataFromFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return parse(in);
        } catch (Exception e) {
            Log.e(LOG_TAG, "cached magazine xml unreadable: " + e);
            return null;
        } finally {
            // The stream is closed even when parse throws. A failing close is ignored because the
            // result has already been decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected MagazineContent deserializeDataFromByteArray(byte[] byteArray) {
        try {
            return parse(new ByteArrayInputStream(byteArray));
        } catch (Exception e) {
            Log.e(LOG_TAG, "magazine xml unreadable: " + e);
            return null;
        }
    }
}
