package com.zenratra.keosklib.statistics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import database.OfflineTracking;
import database.OfflineTrackingDao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *
 * This class is responsible for generating and sending an zipped CSV file to generate statistics
 * for users which are offline while reading magazines in the KeoskLib Apps.
 */
public class CsvFileUpload extends AsyncTaskThreadPool<Object, Void, Void> {
    private final String mAppVersion;
    private final Context mContext;

    // multipart boundary
    private final String mBoundary = "**" + SystemClock.currentThreadTimeMillis() + "**";
    private final String mLineFeed = "\r\n";

    private final OfflineTrackingInterface mOfflineTracking;

    // Name of zipped CSV file
    private final String mAttachmentName = "offtrackfile";
    private final String mAttachmentFileName = "offtrackfile.txt";

    // Offline tracking input which will be written into CSV file
    private String mCsvString = null;

    // Ids of the rows written into the CSV file, deleted after a successful upload
    private String[] mSentIds = null;

    /**
     * Builds the DAO once per task; the same instance serves both the select in generateCSV and
     * the delete of the sent rows after a successful upload, so rows added in between stay.
     */
    public CsvFileUpload(Context context, String appVersion) {
        mContext = context;
        mOfflineTracking = DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(context);
        mAppVersion = appVersion;
    }

    /**
     * Zips CSV file with offline tracking data
     * @param csvFile Path to CSV file which will be zipped
     * @return Returns true, if the zip file could be written
     */
    private boolean zipCsv(final String csvFile) {
        boolean zipped = false;
        ZipOutputStream out = null;
        BufferedInputStream origin = null;
        FileInputStream fi = null;

        try {
            String path = Paths.getPath(mContext, Paths.PathType.APP_ROOT, null);
            // create output stream
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path + File.separator +
                    mAttachmentName + ".zip")));

            // The zip stream is closed first in finally, which writes the entry and central
            // directory. Without that close the archive would be unreadable.
            byte[] data = new byte[1024];
            int count;

            // get input stream
            fi = new FileInputStream(csvFile);
            origin = new BufferedInputStream(fi, 1024);

            // write and zip CSV file
            ZipEntry entry = new ZipEntry(mAttachmentFileName);
            out.putNextEntry(entry);
            while((count = origin.read(data, 0, 1024)) != -1) {
                out.write(data, 0, count);
            }
            zipped = true;
        }
        catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (origin != null) {
                    origin.close();
                }
                if (fi != null) {
                    fi.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                zipped = false;
            }
        }
        return zipped;
    }

    /**
     * Method generates CSV file and writes all stored tracking data into.
     * @return Returns true, if all data could be written into CSV file and zipped
     */
    private boolean generateCSV() {
        FileOutputStream tempFile = null;
        File f = null;
        OutputStreamWriter csvWriter = null;

        try {
             f = new File(Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator +
                    mAttachmentName + ".txt");
            // Delete file, if it already exists
            if (f.exists())
                f.delete();

            // Create new file
            f.createNewFile();

            tempFile = new FileOutputStream(f);
            csvWriter = new OutputStreamWriter(tempFile);

            // Try to get offline tracking data from database
            List<OfflineTracking> dbTrackings = mOfflineTracking.select();

            // An empty table returns false, so doInBackground neither zips nor sends. A null list
            // from select would throw and land in the catch below, which also returns false.
            if (dbTrackings.size() > 0) {
                String encoded;
                mCsvString = "";
                mSentIds = new String[dbTrackings.size()];
                for (int i = 0; i < dbTrackings.size(); i++) {
                    mSentIds[i] = String.valueOf(dbTrackings.get(i).getId());
                }

                // get statistics data from database
                for(OfflineTracking dbTracking : dbTrackings) {
                    // Page view statistic data must be encoded with base64
                    if (String.valueOf(Statistics.StatisticsEventType.PAGE_VIEW.getTypeCode()).equals(dbTracking.getEventType())) {
                        // Page-view content is Base64 encoded with NO_WRAP so it stays on one line
                        // and cannot contain "|" or CR/LF, which would break the pipe-separated
                        // record. Other event types are written raw, so their content must not
                        // contain those characters.
                        encoded = Base64.encodeToString(("page " + dbTracking.getContent()).getBytes("UTF-8"), Base64.NO_WRAP);

                        // write to CSV file and store the same one into local variable
                        csvWriter.append(dbTracking.getOwnerID() + "|" + dbTracking.getMagID() + "|" +
                                dbTracking.getEventType() + "|" + (dbTracking.getDate().getTime() / 1000L) + "|" +
                                encoded + mLineFeed);

                        // mCsvString must match the file content byte for byte in text, because
                        // the hash is built from this string while the server receives the file.
                        mCsvString += dbTracking.getOwnerID() + "|" + dbTracking.getMagID() + "|" +
                                dbTracking.getEventType() + "|" + (dbTracking.getDate().getTime() / 1000L) + "|" +
                                encoded + mLineFeed;
                    }
                    else {
                        // write to CSV file and store the same one into local variable
                        csvWriter.append(dbTracking.getOwnerID() + "|" + dbTracking.getMagID() + "|" +
                                dbTracking.getEventType() + "|" + (dbTracking.getDate().getTime() / 1000L) + "|" +
                                dbTracking.getContent() + mLineFeed);

                        mCsvString += dbTracking.getOwnerID() + "|" + dbTracking.getMagID() + "|" +
                                dbTracking.getEventType() + "|" + (dbTracking.getDate().getTime() / 1000L) + "|" +
                                dbTracking.getContent() + mLineFeed;
                    }
                }
            }
            else {
                // there do not exist any offline tracking data in database
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try
            {
                if (csvWriter != null) {
                    csvWriter.flush();
                    csvWriter.close();
                }

                if (tempFile != null) {
                    tempFile.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // zip CSV file after it has been written completely
        return zipCsv(f.getAbsolutePath());
    }

    /**
     * Method which sends zipped CSV file to server, which evaluates gathered offline tracking data.
     * @param appVersion App version
     * @param md5csv MD5 checksum of the CSV data
     * @return String with response of server
     */
    private String sendCSV(String appVersion, String md5csv) {
        URL url;
        HttpURLConnection con = null;

        FileInputStream is = null;
        OutputStream out = null;
        PrintWriter writer = null;
        BufferedReader inText = null;
        String lineInput = "";
        String response = "";

        StringBuilder strBuilder = null;

        try {
            // The request uses plain HttpURLConnection, so the scheme comes from the base URL.
            url = new URL(Util.getStatisticsServerUrlBase() + "/1.0/api/track_import.php");
            con = (HttpURLConnection) url.openConnection();

            /* Send HTTP POST */
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
            out = con.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true);

            // Write HTTP header for normal post data (version number, checksum)
            writer.append("--" + mBoundary).append(mLineFeed);
            writer.append("Content-Disposition: form-data; name=\"vn\"").append(mLineFeed);
            writer.append("Content-Type: text/plain; charset=UTF-8").append(mLineFeed);
            writer.append(mLineFeed);
            writer.append(appVersion).append(mLineFeed);
            // Each text part is flushed before raw bytes go to the underlying stream. Otherwise
            // buffered writer text could land after the file bytes and corrupt the multipart
            // order.
            writer.flush();

            writer.append("--" + mBoundary).append(mLineFeed);
            writer.append("Content-Disposition: form-data; name=\"cs\"").append(mLineFeed);
            writer.append("Content-Type: text/plain; charset=UTF-8").append(mLineFeed);
            writer.append(mLineFeed);
            writer.append(md5csv).append(mLineFeed);
            writer.flush();

            // Write HTTP header for zipped file
            String binaryFileName = Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) +
                    File.separator + mAttachmentName + ".zip";
            File binaryFile = new File(binaryFileName);
            String binaryFileType = URLConnection.guessContentTypeFromName(binaryFileName);

            writer.append("--" + mBoundary).append(mLineFeed);
            writer.append("Content-Disposition: form-data; name=\"" + mAttachmentName + "\"; filename=\"" +
                    mAttachmentName + ".zip\"").append(mLineFeed);
            writer.append("Content-Type: " + binaryFileType + ";charset =UTF-8").append(mLineFeed);
            writer.append("Content-Transfer-Encoding: binary").append(mLineFeed);
            writer.append(mLineFeed);
            writer.flush();

            // Write zipped CSV file
            is = new FileInputStream(binaryFile);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }

            out.flush();
            writer.append(mLineFeed);
            writer.flush();

            // End of multipart/form-data
            writer.append(mLineFeed).flush();
            // The closing delimiter is the boundary with a trailing "--". Nothing may be written
            // after it.
            writer.append("--" + mBoundary + "--").append(mLineFeed);
            writer.flush();

            // Error statuses (400 and above) give an empty response, which doInBackground treats
            // as failure.
            if (con.getResponseCode() >= 400) {
                inText = null;
            }
            else {
                inText = new BufferedReader(new InputStreamReader(con.getInputStream()));
                strBuilder = new StringBuilder();
                while ((lineInput = inText.readLine()) != null)
                {
                    strBuilder.append(lineInput).append("\n");
                }

                response = strBuilder.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Paths.MediaNotMountedException e1) {
            e1.printStackTrace();
        } finally {
            try
            {
                if (writer != null) {
                    writer.close();
                }

                if (is != null) {
                    is.close();
                }

                if (inText != null) {
                    inText.close();
                }

                if (con != null) {
                    con.disconnect();
                }

                if(out != null){
                    out.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Method which calcualates the MD5 hash of input
     * @param s String on of which MD5 hash must be calculated
     * @return Calcualted MD5 hash
     */
    private String createMd5Hash(final String s)
    {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        digest.reset();
        // getBytes uses the platform default charset, so non-ASCII content must be encoded the
        // same way on the server for the hashes to match.
        digest.update(s.getBytes());
        byte[] hash = digest.digest();
        int len = hash.length;
        // Two hex characters per byte, so an MD5 digest of 16 bytes gives 32 lowercase characters.
        // Writing the high nibble first keeps leading zeros, so 0x0a becomes "0a".
        StringBuilder sb = new StringBuilder(len << 1);
        for (int i = 0; i < len; i++) {
            sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(hash[i] & 0x0f, 16));
        }
        return sb.toString();
    }

    @Override
    protected Void doInBackground(Object... arg) {
        // do not send CSV file, if generating CSV was not successful
        if (generateCSV()) {
            // Prepare CSV file for sending
            String sendString = mAppVersion + mCsvString + "3DZ"; // add suffix before generating md5 hash
            String md5sum = createMd5Hash(sendString);
            // send CSV file
            String res = sendCSV(mAppVersion, md5sum);

            // The database rows and both files are removed only when the body contains
            // success="true". Any other answer, including an empty string after an error status or
            // exception, leaves them for a later run to resend.
            if (res.contains("success=\"true\"")) {
                try {
                    // remove the sent offline tracking data from database and delete CSV and zip file
                    File fileToDelete = new File(Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) +
                            File.separator + mAttachmentName + ".txt");
                    File fileToDeleteZip = new File(Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) +
                            File.separator + mAttachmentName + ".zip");
                    fileToDelete.delete();
                    fileToDeleteZip.delete();

                    mOfflineTracking.delete(OfflineTrackingDao.TABLENAME, OfflineTrackingDao.Properties.Id.columnName, mSentIds);
                } catch (Paths.MediaNotMountedException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
