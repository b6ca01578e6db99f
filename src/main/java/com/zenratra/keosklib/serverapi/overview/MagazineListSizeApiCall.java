/*
 * Reads one integer list size from the server, caches it in the MagListXML table under the request
 * URL, and publishes it to shared preferences under the type key. shouldDownloadData compares the
 * cached row's download date with CACHE_LIFETIME. An empty response is answered from that cached
 * row, and any parsing or decoding failure publishes -1. The integer is stored as Java-serialized
 * bytes, so intToBytes and bytesToInt must stay paired. Only the type "magazineListSize" sets the
 * URL, preferences editor and DAO.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.util.Util;

import database.MagListXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

public class MagazineListSizeApiCall extends AbstractGenericOverviewApiCall<Integer> {

	// constants
    private static final int CACHE_LIFETIME = 10 * 60 * 1000; // 10 min

    // attributes
    private String mType = null;
    private MagListXMLInterface mTempMagListXML = null;
    private SharedPreferences.Editor mEditor;

    public MagazineListSizeApiCall(Context
            context, String type) {
    	super(context);
    	// Any other type leaves the URL, editor, type and DAO unset.
    	if (type.equals("magazineListSize")) {
    		setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/branded_app/list_size");
    		mEditor = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).edit();
    		mType = type;
    		mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    	}
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String response, int responseCode) {

    	int listSize;
    	
    	try {
    		if ("".equals(response)) {
    			// An empty body means there is no fresh data, so the first cached row for this URL
    			// supplies the value; if there is no row, the value is 0.
    			List<MagListXML> temp = mTempMagListXML.select(getUrlString());
    			listSize = temp.size() == 0 ? 0 : bytesToInt(temp.get(0).getXml());
    		} else {
    			// Newlines are stripped before parsing, so a body of "42\n" yields 42, which is
    			// then cached for later empty responses.
    			listSize = Integer.parseInt(response.replace("\n", ""));
    			byte[] byteArray =  intToBytes(listSize);
    			insertIntoDatabase(byteArray);
    		}
    	} catch (Exception ex) {
    		// Covers a non-numeric body as well as DAO or stream errors.
    		listSize = -1;
    	}
    	// Every path writes a value, so this key always holds a size, 0 or -1 after a response.
    	mEditor.putInt(mType, listSize);
    	mEditor.apply();
    }

    @Override
    protected boolean shouldDownloadData() {

        List<MagListXML> temp = mTempMagListXML.select(getUrlString());
        boolean result = true;
        if ( temp.size() != 0) {
            Date downloadDate = temp.get(0).getDownloadDate();
            long time_diff = new Date().getTime() - downloadDate.getTime();
            // Example: a row downloaded five minutes ago gives a difference of 300000, which is
            // within the lifetime, so there is no download.
            result = time_diff <= CACHE_LIFETIME ? false : true;
        }
        return result;
    }
    
    

    
    /**
     * Deleting any existing row first keeps one row per URL, and that is the row get(0) reads
     * back.
     */
    private void insertIntoDatabase(byte[] data) {
    	
		List<MagListXML> temp = mTempMagListXML.select(getUrlString());
		if (temp.size() != 0) {
			mTempMagListXML.delete(getUrlString());
		}
		mTempMagListXML.insert(getUrlString(), data, 0, new Date(System.currentTimeMillis()));
    }
    
    /**
     * ObjectOutputStream writes a stream header before the four int bytes, and close flushes them
     * into bos.
     */
    private byte [] intToBytes(int param) throws IOException {
    	
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	ObjectOutput out 	= new ObjectOutputStream(bos);
    	out.writeInt(param);
    	out.close();
    	byte [] result = bos.toByteArray();
    	bos.close();
    	return result;
    }
    
    private int bytesToInt(byte[] byteArray) throws IOException {
    	
    	ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
    	ObjectInputStream in	= new ObjectInputStream(bis);
    	int result = in.readInt();
    	in.close();
    	return result;
    }
}
