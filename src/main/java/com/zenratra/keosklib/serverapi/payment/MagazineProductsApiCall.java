/*
 * Loads the purchasable products of one magazine, using the cover item's external id in the URL.
 * It binds the JSON body with Gson to MagazineProductsResponse and then attaches the originating
 * CoverItem. The nested classes are Gson data holders whose snake_case field names must match the
 * JSON keys, so renaming a field breaks binding. Several getters normalize raw values: the string
 * "null" becomes null, input type names become Android input type integers, and subscription_type
 * becomes an enum. PrintAboConnectionListProviders also builds lists of MagazineProductExtsub.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class MagazineProductsApiCall extends AbstractGenericAPICall<MagazineProductsApiCall.MagazineProductsResponse> {

    /**
     * Kept so the parsed response can be tied back to the magazine it was requested for.
     */
    private final CoverItem mCoverItem;

    public MagazineProductsApiCall(Context context, CoverItem coverItem) {

        super(context);
        mCoverItem = coverItem;
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/" + coverItem.getMagazineExternalId() + "/products");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int responseCode) {

        Gson gson = new Gson();
        // Gson returns null for a null or empty body, so result may be null here.
        MagazineProductsResponse result = gson.fromJson(response, MagazineProductsResponse.class);
        if (result != null) {
            result.setCoverItem(mCoverItem);
        }
        if (getGenericListener() != null) {
            // The status passed here is always -1, not responseCode. When result is null, the
            // listener gets onCallFinished with null and then onCallAborted with the real status
            // and an empty message.
            getGenericListener().onCallFinished(getUrlString(), result, -1);
            if (result == null) {
                getGenericListener().onCallAborted(getUrlString(), false, responseCode, "");
            }
        }
    }

    /**
     * coverItem is filled in after parsing, and products, extsub and promotion_code stay null when
     * the body lacks those keys.
     */
    public static class MagazineProductsResponse {

        private ArrayList<MagazineProductItem> products;
        private String abo_type;
        private String abo_param;
        private CoverItem coverItem;
        private String error;
        private MagazineProductExtsub extsub;
        /**
         * Exposed through getPromoCode and setPromoCode, while the field name keeps the JSON key
         * promotion_code.
         */
        private MagazineProductPromoCode promotion_code;

        public String getAbo_type() {
            return abo_type;
        }

        public void setAbo_type(String abo_type) {
            this.abo_type = abo_type;
        }

        public String getAbo_param() {
            return abo_param;
        }

        public void setAbo_param(String abo_param) {
            this.abo_param = abo_param;
        }

        public ArrayList<MagazineProductItem> getProducts() {
            return products;
        }

        public void setProducts(ArrayList<MagazineProductItem> products) {
            this.products = products;
        }

        public CoverItem getCoverItem() {
            return coverItem;
        }

        public void setCoverItem(CoverItem coverItem) {
            this.coverItem = coverItem;
        }

        public String getError() {return error;}
        public void setError(String error) {this.error = error;}

        public MagazineProductExtsub getExtsub() {return extsub;}
        public void setExtsub(MagazineProductExtsub extsub) {this.extsub = extsub;}

        public MagazineProductPromoCode getPromoCode() {
            return promotion_code;
        }
        public void setPromoCode(MagazineProductPromoCode promotion_code) {
            this.promotion_code = promotion_code;
        }
    }

    public static class MagazineProductItem {

        public static final String TYPE_SINGLE = "non-consumable";
        public static final String TYPE_SUBSCRIPTION = "subscription";
        public static final String TYPE_AUTORENEWABALE_SUBSCRIPTION = "autorenewable-subscription";

        /**
         * getSubscriptionType converts subscription_type to one of these by upper-casing, so
         * "volume" gives VOLUME.
         */
        public enum SubscriptionType {SINGLE, VOLUME, TIME};

        /**
         * Bound by Gson from the matching snake_case keys; numeric keys missing from the body read
         * as 0.
         */
        private String product_id;
        private String type;
        private int quantity;
        private int subscription_id;
        private String trial_period;
        private String price;
        private String subscription_type;
        private int price_tier;
        private String name;

        public int getSubscriptionId() {
            return subscription_id;
        }

        public void setSubscriptionId(int subscription_id) {
            this.subscription_id = subscription_id;
        }

        public String getTrialPeriod() {
            return trial_period;
        }

        public void setTrialPeriod(String trial_period) {
            this.trial_period = trial_period;
        }

        public SubscriptionType getSubscriptionType() {

            SubscriptionType result = null;
            if (subscription_type != null) {
                // Locale.US keeps upper-casing independent of the device locale, so "time" still
                // becomes "TIME" under a Turkish locale. A value that is not a constant name makes
                // valueOf throw IllegalArgumentException.
                result = SubscriptionType.valueOf(subscription_type.toUpperCase(Locale.US));
            }
            return result;
        }

        /**
         * Stores the raw string, which getSubscriptionType converts each time it is called.
         */
        public void setSubscriptionType(String subscription_type) {
            this.subscription_type = subscription_type;
        }

        public String getProduct_id() {
            // Strips surrounding whitespace, so " abc " returns "abc"; the field itself keeps the
            // raw value.
            return product_id.trim();
        }

        public void setProduct_id(String product_id) {
            this.product_id = product_id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public int getPrice_tier() {
            return price_tier;
        }

        public void setPrice_tier(int price_tier) {
            this.price_tier = price_tier;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Gson data holder for a provider entry with ids, display texts, URLs and input types.
     * activated is false when its key is absent.
     */
    public static class MagazineProductExtsub {
        private String provider_id;
        private String provider_name;
        private String group_id;
        private String group_name;
        private String code_name;
        private String code_param_name;
        private String headline;
        private String button_label;
        private String name;
        private String description;
        private String button_label_text;
        private String web_button_label;
        private String web_button;
        private String web_description;
        private String web_button_url;
        private String forget_password_url;
        private String forget_password_label;

        /**
         * Login page texts, bound from the keys prefixed loginpage_.
         */
        private String loginpage_headline;
        private String loginpage_button_label;
        private String loginpage_form_title;

        /**
         * Raw input type names, read through getCodeInputType and getCodeParamInputType, which
         * convert them to integers.
         */
        private String code_param_input_type;
        private String code_input_type;

        private boolean activated;

        public String getProviderId() {return provider_id;}

        public void setProviderId(String provider_id) {this.provider_id = provider_id;}

        public String getProviderName() {return provider_name;}

        public void setProviderName(String provider_name) {this.provider_name = provider_name;}

        public String getCodeName() {return code_name;}

        public void setCodeName(String code_name) {this.code_name = code_name;}

        public String getHeadline() {return headline;}

        public void setHeadline(String headline) {this.headline = headline;}

        public String getButtonLabel() {return button_label;}

        public void setButtonLabel(String button_label) {this.button_label = button_label;}

        public String getDescription() {return description;}

        public void setDescription(String description) {this.description = description;}

        /**
         * The literal string "null" from the server is treated as absent, the same as a missing
         * key.
         */
        public String getCodeParamName() {return "null".equals(code_param_name) ? null : code_param_name;}

        public void setCodeParamName(String code_param_name) {this.code_param_name = code_param_name;}

        public String getName() {return "null".equals(name) ? null : name;}

        public void setName(String name) {this.name = name;}

        public String getButtonLabelText() {return button_label_text;}

        public void setButtonLabelText(String button_label_text) {this.button_label_text = button_label_text;}

        public String getWebButtonLabel() {return web_button_label;}

        public void setWebButtonLabel(String web_button_label) {this.web_button_label = web_button_label;}

        public String getWebButton() {return web_button;}

        public void setWebButton(String web_button) {this.web_button = web_button;}

        public String getWebDescription() {return web_description;}

        public void setWebDescription(String web_description) {this.web_description = web_description;}

        public String getWebButtonUrl() {return web_button_url;}

        public void setWebButtonUrl(String web_button_url) {this.web_button_url = web_button_url;}

        /**
         * Returns the Android input type integer from getImeType, so a missing value gives 1.
         */
        public int getCodeParamInputType() {
            return getImeType(code_param_input_type);
        }

        public void setCodeParamInputType(String code_param_input_type) {this.code_param_input_type = code_param_input_type;}

        public int getCodeInputType() {
            return getImeType(code_input_type);
        }

        public void setCodeInputType(String code_input_type) {this.code_input_type = code_input_type;}

        public String getForget_password_url() {return forget_password_url;}

        public void setForget_password_url(String forget_password_url) {this.forget_password_url = forget_password_url;}

        public String getForget_password_label() {return forget_password_label;}

        public void setForget_password_label(String forget_password_label) {this.forget_password_label = forget_password_label;}

        public String getLoginpage_headline() {return loginpage_headline;}

        public void setLoginpage_headline(String loginpage_headline) {this.loginpage_headline = loginpage_headline;}

        public String getLoginpage_button_label() {return loginpage_button_label;}

        public void setLoginpage_button_label(String loginpage_button_label) {this.loginpage_button_label = loginpage_button_label;}

        public String getLoginpage_form_title() {return loginpage_form_title;}

        public void setLoginpage_form_title(String loginpage_form_title) {this.loginpage_form_title = loginpage_form_title;}

        public String getGroup_id() {return group_id;}

        public void setGroup_id(String group_id) {this.group_id = group_id;}

        public String getGroup_name() {return group_name;}

        public void setGroup_name(String group_name) {this.group_name = group_name;}

        public boolean isActivated() {return activated;}

        public void setActivated(boolean activated) {this.activated = activated;}

        /**
         * Maps to Android InputType values: 1 text, 33 email address
         * (TYPE_CLASS_TEXT|TYPE_TEXT_VARIATION_EMAIL_ADDRESS), 2 number, 129 password (1|128);
         * unknown or null falls back to text.
         */
        private int getImeType(String inputType) {
            int type = 1; // default
            if (inputType != null) {
                if (inputType.equals("text")) type = 1;
                else if (inputType.equals("email")) type = 33;
                else if (inputType.equals("number")) type = 2;
                else if (inputType.equals("password")) type = 129;
            }
            return type;
        }
    }

    /**
     * Gson data holder for a promotion code entry. It implements Serializable and all its fields
     * are Strings, so an instance can be written whole with Java serialization.
     */
    public static class MagazineProductPromoCode implements Serializable {

        private String code_name;
        private String code_param_name;
        private String headline;
        private String button_label;
        private String description;
        private String code_param_input_type;
        private String code_input_type;
        private String title;

        /**
         * As in MagazineProductExtsub, the string "null" reads as null.
         */
        public String getCodeParamName() {return "null".equals(code_param_name) ? null : code_param_name;}

        public void setCodeParamName(String code_param_name) {this.code_param_name = code_param_name;}

        public String getCodeName() {return code_name;}

        public void setCodeName(String code_name) {this.code_name = code_name;}

        public String getHeadline() {return headline;}

        public void setHeadline(String headline) {this.headline = headline;}

        public String getButtonLabel() {return button_label;}

        public void setButtonLabel(String button_label) {this.button_label = button_label;}

        public String getDescription() {return description;}

        public void setDescription(String description) {this.description = description;}

        public int getCodeParamInputType() {
            return getImeType(code_param_input_type);
        }

        public void setCodeParamInputType(String code_param_input_type) {this.code_param_input_type = code_param_input_type;}

        public int getCodeInputType() {
            return getImeType(code_input_type);
        }

        public void setCodeInputType(String code_input_type) {this.code_input_type = code_input_type;}

        public String getTitle() {return title;}

        public void setTitle(String title) {this.title = title;}

        /**
         * Same mapping as MagazineProductExtsub.getImeType: "email" gives 33 and "password" gives
         * 129, while an unknown value such as "phone", or null, falls back to 1.
         */
        private int getImeType(String inputType) {
            int type = 1; // default
            if (inputType != null) {
                if (inputType.equals("text")) type = 1;
                else if (inputType.equals("email")) type = 33;
                else if (inputType.equals("number")) type = 2;
                else if (inputType.equals("password")) type = 129;
            }
            return type;
        }

    }

}
