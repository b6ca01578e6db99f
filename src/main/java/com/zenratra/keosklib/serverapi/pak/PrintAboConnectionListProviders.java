/*
 * Fetches the full provider list from the extsubs endpoint on every call and maps each element of
 * the returned JSON array to a MagazineProductExtsub with Gson. The list goes to the generic
 * listener through onCallFinished. A body that is not a JSON array triggers onCallAborted instead,
 * and an empty body reports nothing.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class fetches the list of all providers that are supported for linking with keosk apps
 */
public class PrintAboConnectionListProviders extends AbstractGenericPrintAboConnApiCall<List<MagazineProductsApiCall.MagazineProductExtsub>> {

    public PrintAboConnectionListProviders(Context context) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/extsubs/app?all");
    }

    @Override
    protected boolean shouldDownloadData() {
        // There is no caching, so every call goes to the network.
        return true;
    }

    @Override
    protected void onPrintAboConnApiCallResponseReceived(String response, int responseCode) {
        if (!"".equals(response)) {
            try {
                List<MagazineProductsApiCall.MagazineProductExtsub> list = parseJSON(response);
                if (getGenericListener() != null) {
                    getGenericListener().onCallFinished(getUrlString(), list, responseCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (getGenericListener() != null) {
                    getGenericListener().onCallAborted(getUrlString(), false, responseCode, e.getLocalizedMessage());
                }
            }
        }
    }

    private List<MagazineProductsApiCall.MagazineProductExtsub> parseJSON(String response) throws JSONException {

        Gson gson = new Gson();
        // Throws JSONException when the body is not a JSON array, which sends control to the abort
        // branch.
        JSONArray array = new JSONArray(response);
        List<MagazineProductsApiCall.MagazineProductExtsub> list = new ArrayList<MagazineProductsApiCall.MagazineProductExtsub>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            // Each object is turned back into a string so Gson can bind its snake_case keys, such
            // as provider_id, to the matching fields by name.
            MagazineProductsApiCall.MagazineProductExtsub extsub = gson.fromJson(obj.toString(),
                    MagazineProductsApiCall.MagazineProductExtsub.class);
                    list.add(extsub);
        }
        return list;
    }
}
