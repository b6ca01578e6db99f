/*
 * Holds app-wide settings that Gson fills from the authentication response, with field names that
 * match the JSON keys exactly. Most options arrive as strings, and the getters turn them into
 * booleans or enums: "Y" means on, and a missing key falls back to a fixed default. Fields with an
 * initial value keep it only when the key is absent from the JSON. Colours, URLs and several other
 * strings are returned unchanged for the caller to interpret.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.util.AppConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AuthenticationAppSettings
{
	// recommendations
	private List<Recommendation> recommendations;
	private String app_recommendations;
    private String general_app_option_whitelabel;
    private String general_custom_sharefunktion;
	// used to determine whether to set a single article reader to serif or sans serif font
	private String font_type;
    private String cover_size;
    /**
     * With the default "Y", the hamburger button is used unless the server sends another value.
     */
    private String use_hamburger_button = "Y";
    private boolean has_paid_content;
    private String faq_url;
    private String bookmarks;
    private String share_function_type_viewer;
    private String share_function_viewer = "N";
    private String preview_button = "Y";

	private String secondary_button_colour;
	private String secondary_button_colour_selected;
	private String secondary_text_colour;
	private String primary_button_colour;
	private String primary_button_colour_selected;
	private String primary_text_colour;
	private String section_background;
	private String article_background;
	private String section_text_color;

	private String terms_of_service_url;
    /**
     * With the default "N", isTitleAboveCover returns false when the key is missing.
     */
    private String title_above_cover = "N";

	public static final String START_WITH_WEBVIEW = "Webview";

	public static final String START_WITH_EPAPER = "Epaper";

	private String high_resolution_images;

	private String privacy_url;

	private String about_url;

	private String start_with_view;
	private String group_overview;
	private String share_function_main_menu = "N";

	private String weblink_url;

	private String reading_mode;

	private String reading_mode_type;

	public void setAboutUrl(String about_url) {
		this.about_url = about_url;
	}

	public void setHighResolutionImages(String high_resolution_images) {
		this.high_resolution_images = high_resolution_images;
	}

	public void setPrivacyUrl(String privacy_url) {
		this.privacy_url = privacy_url;
	}

	public void setGeneralCustomShareFunction(String general_custom_sharefunktion) {
		this.general_custom_sharefunktion = general_custom_sharefunktion;
	}

	public String getAboutUrl() {
		return about_url;
	}

	public String getTerms_of_service_url() {
		return terms_of_service_url;
	}

	public void setTerms_of_service_url(String terms_of_service_url) {
		this.terms_of_service_url = terms_of_service_url;
	}

	/**
	 * A missing value, or anything other than exactly "Y" (such as "y" or "N"), yields false.
	 */
	public boolean getHighResolutionImages() {
		if (high_resolution_images==null){
			return false;
		}
		return high_resolution_images.equals("Y");
	}

	public String getPrivacyUrl() {
		return privacy_url;
	}

	/**
	 * "html5_magazine_link" maps to HTML5, "keosk_magazine_link" maps to FLASH, and any other
	 * non-empty value maps to APPSTORE. Null or an empty string yields null, leaving the choice to
	 * the caller.
	 */
	public AppConfig.ShareType getGeneralCustomShareFunction() {
        if (general_custom_sharefunktion != null && !general_custom_sharefunktion.equals(""))
        {
            if (general_custom_sharefunktion.equals("html5_magazine_link"))
                return AppConfig.ShareType.HTML5;
            else if (general_custom_sharefunktion.equals("keosk_magazine_link"))
                return AppConfig.ShareType.FLASH;
            else
                return AppConfig.ShareType.APPSTORE;
        }
        else
        {
            return null;
        }
	}

	/**
	 * start_with_view is passed on only when a weblink URL is configured; without weblink_url the
	 * result is null whatever start_with_view holds.
	 */
	public String getStartWithView() {
		if (weblink_url == null) {
			return null;
		}
		return start_with_view;
	}


	/**
	 * Returns whether for single article views a serif or sans serif font shall be used.
	 */
	public boolean isArticleSerifFontUsed()
	{
		// A missing font_type counts as serif, while any other value, for example "sans-serif",
		// selects sans serif.
		return font_type == null || font_type.equals("serif");
	}

	public String getWeblinkUrl() {
		return weblink_url;
	}

	public String getSecondaryButtonColour() {
		return secondary_button_colour;
	}

	public String getSecondaryButtonColourSelected() {
		return secondary_button_colour_selected;
	}

	public String getSecondaryTextColour() {
		return secondary_text_colour;
	}

	public String getPrimaryButtonColour() {
		return primary_button_colour;
	}

	public String getPrimaryButtonColourSelected() {
		return primary_button_colour_selected;
	}

	public String getPrimaryTextColour() {
		return primary_text_colour;
	}


    public boolean useHamburgerButton()
    {
        // Null or any value other than "Y" returns false.
        return use_hamburger_button != null && use_hamburger_button.equals("Y");
    }

	public String getFaqURL() {
		return faq_url;
	}

	/**
	 * The field is a primitive boolean, so a missing key leaves it false.
	 */
	public boolean isHas_paid_content() {
		return has_paid_content;
	}

	public List<Recommendation> getRecommendations() {
		return recommendations;
	}

	/**
	 * Returned as the raw string with default "N", unlike the boolean getters beside it.
	 */
	public String getShare_function_main_menu() {
        return share_function_main_menu;
    }

	public String getBookmarks()
	{
		return bookmarks;
	}

	public boolean isBookmarksEnabled()
	{
		return bookmarks != null && bookmarks.equals("Y");
	}

	/**
	 * False when the JSON sets share_function_viewer to null, which replaces the "N" default.
	 */
	public boolean isMagazineShareFunctionEnabled() {
		return "Y".equals(share_function_viewer);
	}

	public String getMagazineShareType() {
		return share_function_type_viewer;
	}

	public boolean isHalfCoverUsed() {
		if (cover_size!=null) {
			// Only the exact value "half_cover" selects the half cover; null and any other size
			// give false.
			return cover_size.equals("half_cover");
		}
		else {
			return false;
		}
	}

	public boolean isTitleAboveCover() {
		if (title_above_cover!=null)
			return title_above_cover.equals("Y");
		else
			return false;
	}

    public boolean isPoweredByDisabled()
    {
        // Only "Y" in general_app_option_whitelabel turns the powered-by element off.
        return general_app_option_whitelabel != null && general_app_option_whitelabel.equals("Y");
    }

	private String loading_indicator;

	public String getLoadingIndicator()
	{
		// When the server sends no value, the loading indicator is "pageflip".
		return loading_indicator == null ? "pageflip" : loading_indicator;
	}

	/**
	 * One entry of the recommendations list, filled by Gson from the same response.
	 */
	public class Recommendation {
		private String recommendation_title;
		private String recommendation_play_store_link;
		private String recommendation_description;
		private String recommendation_icon;

		public String getRecommendation_title() {
			return recommendation_title;
		}

		public String getRecommendation_play_store_link() {
			return recommendation_play_store_link;
		}

		public String getRecommendation_description() { return recommendation_description; }

		public String getRecommendation_icon() { return "https:" + recommendation_icon; }
	}

    /**
     * Gson deserializer for a List<String> field that accepts either a JSON array of strings or a
     * single string.
     */
    private static class ListJsonAdapter implements JsonDeserializer<List<String>>
    {
        @Override
        public List<String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            List<String> emails;
            if (json.isJsonArray()) {
                // An array is handed back to the context with the requested list type.
                emails = context.deserialize(json, typeOfT);
            } else {
                // A single value is wrapped into a one-element list
                emails = new ArrayList<String>();
                // A single value such as "a" becomes the list ["a"].
                emails.add((String) context.deserialize(json, String.class));
            }
            return emails;
        }
    }
}
