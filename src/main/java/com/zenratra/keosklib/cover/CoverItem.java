/*
 * Holds the metadata of one magazine issue shown in the coverflow: identifiers, title, cover image
 * URLs in five sizes, download size, page and media counts, and flags. An item is built from a
 * database attributes record, from loose values, or as a copy of another item. Identity, title,
 * size, timestamp and image URLs are fixed at construction, while ratings, flags and group data
 * can be changed later. The external id and group title getters turn null into an empty string,
 * and when no description was given one is generated from the date, page count and size, then
 * kept.
 */
package com.zenratra.keosklib.cover;

import com.zenratra.keosklib.util.Util;

import database.MagazineCoverAttributes;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Obj for maintaining a Coverflow item meta data
 */
public class CoverItem implements Serializable {
	/*
	 * A serialVersionUID ist used to encode a version number
	 * in each Serializable class. This number is incorporated 
	 * into the serialized representations of these classes. 
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Rating values are set only through the setters or the copy constructor; the other
	 * constructors leave them at 0.
	 */
	private int rating;
	private int rating_count;

	/**
	 * These final fields are assigned once in each constructor and have no setters.
	 */
	private final String magazine_id;
	private String magazine_external_id;
	private String group_external_id;
	private final int owner_id;
	private String group_title;
	private final String magazine_title;
	private String description;
	private final int page_count;
	private final long content_size;
	private final long publish_timestamp;
	private final String xsmall_cover_img_url;
	private final String small_cover_img_url; // small image size
	private final String medium_cover_img_url; // medium image size
	private final String large_cover_img_url; // large image size
	private final String xlarge_cover_img_url; // xlarge image size
	private boolean for_sale;
	private boolean has_index;
	private boolean has_other_issues;
	private int group_id;
	private int audio_count;
	private int gallery_count;
	private int link_count;
	private int video_count;
	private int download_count;
	private int article_count;
	private boolean articles_enabled;

	/**
	 * Leaves the media counts, group id, ratings and article data at their defaults of 0 or false.
	 * The int download size is widened to the long content size, and the title is URL-decoded as
	 * in the attributes constructor.
	 */
	@Deprecated
	public CoverItem(String magazine_id, int magazine_owner_id, String magazine_title, String description, int magazine_page_count, int magazine_download_size,
					 long magazine_publish_timestamp, String xsmall_cover_img_url, String small_cover_img_url,
					 String medium_cover_img_url, String large_cover_img_url, String xlarge_cover_img_url,
					 boolean magazine_for_sale, String magExternalID, String catExternalID) {
		this.magazine_id = magazine_id;
		this.owner_id = magazine_owner_id;
		this.magazine_title = Util.urlDecodeStr(magazine_title);
		this.page_count = magazine_page_count;
		this.content_size = magazine_download_size;
		this.publish_timestamp = magazine_publish_timestamp;
		this.xsmall_cover_img_url = xsmall_cover_img_url;
		this.small_cover_img_url = small_cover_img_url;
		this.medium_cover_img_url = medium_cover_img_url;
		this.large_cover_img_url = large_cover_img_url;
		this.xlarge_cover_img_url = xlarge_cover_img_url;
		this.for_sale = magazine_for_sale;
		this.magazine_external_id = magExternalID;
		this.group_external_id = catExternalID;
		this.description = description;
	}

	public CoverItem(MagazineCoverAttributes attributes) {
		this.magazine_id = attributes.getMagID();
		this.owner_id = attributes.getOwnerID();
		this.magazine_title = Util.urlDecodeStr(attributes.getTitle());
		this.page_count = attributes.getPages();
		this.content_size = attributes.getBytes();
		this.publish_timestamp = attributes.getPublishTimestamp();
		this.xsmall_cover_img_url = attributes.getXsmallCoverUrl();
		this.small_cover_img_url = attributes.getSmallCoverUrl();
		this.medium_cover_img_url = attributes.getMediumCoverUrl();
		this.large_cover_img_url = attributes.getLargeCoverUrl();
		this.xlarge_cover_img_url = attributes.getXlargeCoverUrl();
		this.for_sale = attributes.getForSale();
		// Missing external ids are stored as empty strings rather than null.
		this.magazine_external_id = attributes.getMagExtID() != null ? attributes.getMagExtID() : "";
		this.group_external_id = attributes.getGroupExternalId() != null ? attributes.getGroupExternalId() : "";
		this.description = attributes.getDetails();
		this.audio_count = attributes.getAudio();
		this.download_count = attributes.getDownloads();
		this.gallery_count = attributes.getGalleries();
		this.group_id = attributes.getGroupID();
		this.has_other_issues = attributes.getHasEarlierIssues();
		this.has_index = attributes.getHasIndex();
		this.link_count = attributes.getLinks();
		this.video_count = attributes.getVideos();
		// The article flag and count come back as boxed values that may be null, so null maps to
		// false and 0.
		this.articles_enabled = attributes.getHasArticles() != null ? attributes.getHasArticles() : false;
		this.article_count = attributes.getArticleCount() != null ? attributes.getArticleCount() : 0;
	}

	/**
	 * Copies every field of another item. The source title must not be null, since new String on
	 * it would throw a NullPointerException; the external ids and group title cannot be null here
	 * because their getters return empty strings.
	 */
	public CoverItem(CoverItem cover) {
		this.rating = cover.getRating();
		
		this.xlarge_cover_img_url = cover.getXLargeCoverUrl();
		this.audio_count = (cover.getAudio());
		this.page_count = (cover.getNumPages());
		this.large_cover_img_url = cover.getLargeCoverUrl();
		this.magazine_title = new String(cover.getTitle());
		this.has_index = cover.hasIndex();
		this.medium_cover_img_url = cover.getMediumCoverUrl();
		this.link_count = cover.getLink();
		this.group_external_id = new String(cover.getGroupExternalId());
		this.small_cover_img_url = cover.getSmallCoverUrl();
		this.content_size = cover.getDownloadSize();
		this.magazine_external_id = new String(cover.getMagazineExternalId());
		this.group_title = new String(cover.getGroupTitle());
		this.article_count = cover.getArticleCount();
		this.rating_count = cover.getRatingCount();
		this.owner_id = cover.getOwnerId();
		this.magazine_id = cover.getMagId();
		// getDescription may build and store the source's description as a side effect, so the
		// copy always gets a non-null description.
		this.description = new String(cover.getDescription());
		this.download_count = cover.getDownload();
		this.video_count = cover.getVideo();
		this.group_id = cover.getGroupId();
		this.publish_timestamp = cover.getPublishTimestamp();
		this.has_other_issues = cover.hasEarlierIssues();
		this.xsmall_cover_img_url = cover.getXSmallCoverUrl();
		// isArticlesEnabled also requires a positive article count, so a source with the flag set
		// but no articles yields a copy with the flag false.
		this.articles_enabled = cover.isArticlesEnabled();
		this.for_sale = cover.isForSale();
		this.gallery_count = cover.getGallery();
	}
	
	public int getRating() {
		return this.rating;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}
	
	public String getGroupExternalId() {
		// A null value, which the deprecated constructor or the setter may leave here, is reported
		// as an empty string.
		if (group_external_id == null) return "";
		return this.group_external_id;
	}
	
	public void setGroupExternalId(String groupExternalId) {
		this.group_external_id = groupExternalId;
	}
	
	public String getMagazineExternalId() {
		if (magazine_external_id == null) return "";
		return this.magazine_external_id;
	}
	
	public void setMagazineExternalId(String magazineExternalId) {
		this.magazine_external_id = magazineExternalId;
	}
	
	public String getGroupTitle() {
		if (group_title == null) return "";
		return this.group_title;
	}
	
	public void setGroupTitle(String groupTitle) {
		this.group_title = groupTitle;
	}

	public int getArticleCount() {
		return this.article_count;
	}

	public void setArticleCount(int articleCount) {
		this.article_count = articleCount;
	}
	
	public int getRatingCount() {
		return this.rating_count;
	}
	
	public void setRatingCount(int ratingCount) {
		this.rating_count = ratingCount;
	}

	public boolean isArticlesEnabled() {
		// Both the flag and a count above zero are needed; for example a flag of true with a count
		// of 0 reports false.
		return articles_enabled && article_count > 0;
	}

	public void setArticlesEnabled(boolean articlesEnabled) {
		this.articles_enabled = articlesEnabled;
	}

	public String getMagId() {
		return magazine_id;
	}
	
	public int getOwnerId() {
		return owner_id;
	}
	
	public String getTitle() {
		return magazine_title;
	}
	
	public int getNumPages() {
		return page_count;
	}
	
	public int getGroupId() {
		return group_id;
	}
	
	public long getDownloadSize() {
		return content_size;
	}
	
	public long getPublishTimestamp() {
		return publish_timestamp;
	}
	
	public String getDescription() {
		// The description is built lazily only when none was supplied, then stored in the field so
		// later calls return the same text.
		if (description == null) {
			// Create description based on available meta-data
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
			Calendar magPublishCalendar = Calendar.getInstance();
			// The timestamp is in seconds, so it is scaled to milliseconds; the date is formatted
			// in the device's default time zone.
			magPublishCalendar.setTimeInMillis(publish_timestamp * 1000);
			String date = dateFormat.format(magPublishCalendar.getTime());
			
			// Size is bytes divided by 1024 twice and rounded, so 5,767,168 bytes gives 5.5 and
			// then 6. With 48 pages this produces text of the form date, then "48 Pages", then "6
			// MB", joined by " / ".
			description = date + " / " + page_count + " Pages / " + Math.round((this.content_size / 1024f / 1024f)) + " MB";
		}
		return description;
	}
	
	public boolean hasIndex() {
		return has_index;
	}
	
	public boolean hasEarlierIssues() {
		return has_other_issues;
	}
	
	public boolean isForSale() {
		return for_sale;
	}
	
	public String getSmallCoverUrl() {
		return small_cover_img_url;
	}
	
	public String getMediumCoverUrl() {
		return medium_cover_img_url;
	}
	
	public String getLargeCoverUrl() {
		return large_cover_img_url;
	}
	
	public String getXLargeCoverUrl() {
		return xlarge_cover_img_url;
	}
	
	public String getXSmallCoverUrl() {
		return xsmall_cover_img_url;
	}
	
	public int getVideo() {
		return video_count;
	}
	
	public int getAudio() {
		return audio_count;
	}
	
	public int getGallery() {
		return gallery_count;
	}
	
	public int getDownload() {
		return download_count;
	}
	
	public int getLink() {
		return link_count;
	}
	
	public void setHasIndex(boolean hasIndex) {
		has_index = hasIndex;
	}
	
	public void setHasEarlierIssues(boolean hasOtherIssues) {
		has_other_issues = hasOtherIssues;
	}
	
	public void setForSale(boolean forSale) {
		for_sale = forSale;
	}
	
	public void setGroupId(int groupId) {
		group_id = groupId;
	}
	
	@Override
	public String toString() {
		// Calls getDescription, so printing an item can generate and store its description.
		return "Title: \"" + this.getTitle() + "\", Mag ID: " + this.getMagId()
				+ ", Owner ID: " + this.getOwnerId()
				+ ", Has index: " + this.hasIndex() + ",  For sale: " + this.isForSale()
				+ ", Desc: \"" + this.getDescription() + "\", Size: " + this.getDownloadSize();
	}
}
