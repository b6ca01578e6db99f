package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads an issue's XML from its downloaded files, for when the server can't be reached.
 */
public class MagazineOfflineCheck {

    private static final String LOG_TAG = MagazineOfflineCheck.class.getSimpleName();

    private final Context mContext;

    public MagazineOfflineCheck(Context context) {
        mContext = context;
    }

    /**
     * Returns the downloaded issue's content, or null when the issue is not downloaded or its XML
     * is unreadable. Only magId is needed to find the files.
     */
    public MagazineContent getMagazineXml(boolean teaser, int groupId, String magId, int ownerId, int pageCount, int crc) {
        InputStream in = null;
        try {
            // The XML is a file named "xml" in the issue folder. Missing storage makes getPath
            // throw, which is caught below and gives null.
            File xmlFile = new File(Paths.getPath(mContext, Paths.PathType.MAGAZINE, magId), "xml");
            // A missing file is the normal not-downloaded case: null without an error log.
            if (!xmlFile.isFile()) {
                return null;
            }
            in = Encryption.decryptInputStream(new FileInputStream(xmlFile));
            return MagazineXmlDownloader.parse(in);
        } catch (Exception e) {
            Log.e(LOG_TAG, "no offline magazine xml for " + magId + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
