/*
 * Searches a magazine's text for a user-supplied string and returns highlighted snippets. The
 * constructor picks between a JSON article-contents URL and an XML page-text URL, and startSearch
 * stores the string and runs the call on the thread pool. The response handler parses either a
 * fresh body or, when the body is empty, the copy cached in the database under the same URL. It
 * caches fresh bodies and passes the parsed items to searchContents, which keeps the matching
 * items, builds a snippet for each and hands the list to the listener. shouldDownloadData skips
 * the download while the cached copy is younger than CACHE_LIFETIME.
 */
package com.zenratra.keosklib.serverapi.viewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.util.Util;

import database.MagListXML;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SearchContentsApiCall extends AbstractGenericViewerApiCall<ArrayList<SearchContentsApiCall.SearchContent>>{

    /**
     * Set by startSearch before the call runs; it is quoted, so it is matched as literal text both
     * when filtering items and when highlighting.
     */
    private String mSearchString;
    /**
     * Cache of raw responses keyed by the URL string; read by the response handler and
     * shouldDownloadData, and replaced by insertIntoDatabase.
     */
    private MagListXMLInterface mTempMagListXML = null;
    /**
     * In milliseconds, compared against the age of the cached row's download date: 600000 ms is
     * ten minutes.
     */
    private static final int CACHE_LIFETIME= 600000;

    /**
     * Called by searchContents with an empty list when nothing matches, but not at all when
     * parsing throws.
     */
    public static interface SearchContentsInterface{
        void onSearchFinished(ArrayList<SearchContent> pages);
    }
    private SearchContentsInterface mListener;
    private CoverItem mCoverItem;

    /**
     * Field names match the JSON keys, so parseJson lets Gson fill them by reflection; XML pages
     * use the page constructor instead.
     */
    public static class SearchContent{
        private int to_page;
        private int from_page;
        private String title;
        private String content;
        private String teaser;
        private String[] section_names;
        private String external_id;

        /**
         * Built once by getSpannedContent and reused afterwards; setContent leaves it unchanged.
         */
        private Spanned mSpannedContent=null;

        /**
         * Used for XML pages: one page number serves as both bounds, and the empty title means the
         * searched text in searchContents is just the content.
         */
        SearchContent(int page, String content){
            this.to_page=page;
            this.from_page=page;
            this.title="";
            this.teaser="";
            this.content= content;
        }

        /**
         * Copies every field except the cached spanned text, so the copy builds its own from its
         * new content; the section-name array is shared, not cloned.
         */
        SearchContent(SearchContent sourceContent){
            this.to_page= sourceContent.getToPage();
            this.from_page= sourceContent.getFromPage();
            this.external_id=sourceContent.getExternalId();
            this.teaser= sourceContent.getTeaser();
            this.section_names=sourceContent.getSectionNames();
            this.content=sourceContent.getContent();
            this.title=sourceContent.getTitle();
        }
        public int getToPage() {
            return to_page;
        }

        public void setToPage(int to_page) {
            this.to_page = to_page;
        }

        public int getFromPage() {
            return from_page;
        }

        public void setFromPage(int from_page) {
            this.from_page = from_page;
        }

        public String getExternalId() {
            return external_id;
        }

        public void setExternalId(String external_id) {
            this.external_id = external_id;
        }

        public String getTeaser() {
            return teaser;
        }

        public void setTeaser(String teaser) {
            this.teaser = teaser;
        }

        public String[] getSectionNames() {
            return section_names;
        }

        public void setSectionNames(String[] section_names) {
            this.section_names = section_names;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Returns null while content is null; otherwise it builds the styled text on the first
         * call and returns the cached result on later calls.
         */
        public Spanned getSpannedContent(android.content.Context context){
            if(mSpannedContent==null && content!=null) {
                Spanned htmlText = Html.fromHtml(content);
                // Only the plain text is copied, so none of the parsed HTML spans carry over
                // except those re-added below.
                Spannable spannable = new SpannableString(htmlText.toString());

                Object[] spans = htmlText.getSpans(0, htmlText.length(), Object.class);

                for (Object span : spans) {
                        // Exact class comparison, so subclasses of these spans are ignored; style
                        // spans lose their bold or italic, and colour spans become bold text in a
                        // fixed colour.
                        if(span.getClass()== StyleSpan.class) {
                            int spanStart = htmlText.getSpanStart(span);
                            int spanEnd = htmlText.getSpanEnd(span);
                            spannable.setSpan(new StyleSpan(Typeface.NORMAL), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }else if(span.getClass()== ForegroundColorSpan.class){
                            spannable.setSpan(new StyleSpan(Typeface.BOLD), htmlText.getSpanStart(span), htmlText.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#881033")), htmlText.getSpanStart(span), htmlText.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                }
                mSpannedContent=spannable;
            }
            return mSpannedContent;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }

    public SearchContentsApiCall(Context context, CoverItem item){
        super(context);
        this.mTempMagListXML =  DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
        String searchUrl;
        this.mCoverItem=item;
        // Articles mode needs both conditions; the response handler repeats the same test to
        // choose the parser, so the two must stay in step.
        if(item.isArticlesEnabled() && item.getArticleCount()>0)
            searchUrl=String.format(Locale.US, Util.getServerUrlBase()+"/clientapi/v2/magazines/%s/article_contents", item.getMagazineExternalId());
        else
            searchUrl = Util.getMagazineSearchPath(item.getMagId());
        setUrlString(searchUrl);
    }

    public void setSearchListener(SearchContentsInterface listener){
        this.mListener=listener;
    }
    /**
     * Set the listener first to receive results; a null string makes the later quoting throw,
     * which the handler catches, so no callback follows.
     */
    public void startSearch(String searchString){
        mSearchString=searchString;
        executeOnThreadPool();
    }

    @Override
    protected void onViewerApiCallResponseReceived(String xml, int responseCode) {

        ArrayList<SearchContent> resultList=new ArrayList<>();
        try {
            if("".equals(xml)) {  //empty response -> get data from  database
                // Only the first cached row is used; when none exists the list stays empty and the
                // listener still receives an empty result.
                List<MagListXML> list = this.mTempMagListXML.select(getUrlString());
                if (list.size() != 0) {
                    if(mCoverItem.isArticlesEnabled() && mCoverItem.getArticleCount()>0)
                        resultList=parseJson(new String(list.get(0).getXml()));
                    else
                        resultList=parseXML(new String(list.get(0).getXml()));
                }
            }else{
                if(mCoverItem.isArticlesEnabled() && mCoverItem.getArticleCount()>0)
                    resultList=parseJson(xml);
                else
                    resultList=parseXML(xml);
            }
            // Caching happens only after parsing succeeded, so a body that fails to parse is never
            // stored.
            if(!"".equals(xml))
                insertIntoDatabase(xml.getBytes());

            searchContents(resultList);

        } catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a top-level JSON array of objects, each mapped to SearchContent; a body of any other
     * shape makes Gson throw, which the handler's catch-all logs.
     */
    private ArrayList<SearchContent> parseJson(String contents) throws JSONException {

        Gson g = new Gson();

        JsonArray jArray = g.fromJson(contents, JsonArray.class);

        ArrayList<SearchContent> articleList= new ArrayList<>();
        for(int i=0;i<jArray.size();i++) {
            SearchContent item= g.fromJson(jArray.get(i).getAsJsonObject().toString(), SearchContent.class);
            articleList.add(item);
        }
        return articleList;
    }

    /**
     * Reading is non-strict (false), so unknown XML elements are ignored; each map entry becomes
     * one page item, with entries that have null text skipped.
     */
    private ArrayList<SearchContent> parseXML(String contents) throws Exception{
        Serializer ser = new Persister();
        TextXmlMap map = ser.read(TextXmlMap.class, contents, false);

        ArrayList<SearchContent> articleList= new ArrayList<>();
        Map<Integer,String> myMap= map.getMap();
        for (Integer key : myMap.keySet()) {
            String value =myMap.get(key);
            if(value!=null){
                articleList.add(new SearchContent(key,value));
            }
        }
        return articleList;
    }

    /**
     * Replaces any earlier row for the URL and stamps the current time, which shouldDownloadData
     * uses to judge the cache's age.
     */
    private void insertIntoDatabase(byte[] xml) {
        List<MagListXML> list = this.mTempMagListXML.select(getUrlString());
        if(list.size()!=0)
            this.mTempMagListXML.delete(getUrlString());
        this.mTempMagListXML.insert(getUrlString(), xml,0L,new Date(System.currentTimeMillis()));
    }

    /**
     * Start and end offsets of one match, with the end exclusive as reported by Matcher.
     */
    static public class ResultContainer{
        private final int mEnd;
        private final int mStart;

        public ResultContainer(int start, int end){
            this.mStart=start;
            this.mEnd=end;
        }

        public int getEnd() {
            return mEnd;
        }

        public int getStart() {
            return mStart;
        }
    }

    /**
     * Two checks: a case-insensitive substring test on content alone, then a whole-word match on
     * title plus content, so "art" inside "party" passes the first check but yields no snippet and
     * the item is dropped.
     */
    private void searchContents(ArrayList<SearchContent> searchedData) {

        ArrayList<SearchContent> results= new ArrayList<>();

        for (int i = 0; i < searchedData.size(); i++) {
            SearchContent searchContent = searchedData.get(i);
                if(searchContent.content!=null){
                    Pattern pattern = Pattern.compile(Pattern.quote(mSearchString), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(searchContent.content);
                    if(matcher.find()){
                        // No separator is inserted, so snippet offsets refer to the joined text
                        // and a snippet may start inside the title.
                        String text=searchContent.title+searchContent.content;
                        String searchResult=searchContent(text);
                        if(searchResult!=null) {
                            SearchContent s= new SearchContent(searchContent);
                            s.setContent(searchResult);
                            results.add(s);
                        }
                    }
            }
        }
        if(mListener!=null)
            mListener.onSearchFinished(results);
    }
    private List<ResultContainer> findIndexesForKeyword(String keyword, String content) {
        // The word boundaries reject matches that sit next to letters, digits or underscores.
        Pattern pattern = Pattern.compile("\\b"+Pattern.quote(keyword)+ "\\b", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);

        List<ResultContainer> indexes = new ArrayList<>();

        while(matcher.find()) {
            int end=matcher.end();
            int start=matcher.start();
            indexes.add(new ResultContainer(start,end));
        }
        return indexes;
    }

    // builds a snippet around the first whole-word match with the keyword highlighted
    private String searchContent(String content){

        try{
            List<ResultContainer> indices=findIndexesForKeyword(mSearchString,content);
            if(indices.size()>0) {
                // Starts at a space about 85 characters before the match, or at the text's start
                // when the match is nearer to it or no such space comes before the match.
                int startPos = indices.get(0).getStart() <= 85 ? 0 : content.indexOf(" ", indices.get(0).getStart() - 85);
                // Example: a match at 100 with no space between 15 and 100 gives a start of 15.
                if (startPos < 0 || startPos > indices.get(0).getStart()) {
                    startPos = indices.get(0).getStart() - 85;
                }
                // For example, a match ending at 120 ends the snippet at the last space at or
                // before 205, or at the text's end when that is nearer; never before the match.
                int endPos = indices.get(0).getEnd() + 85 >= content.length() ? content.length() : content.lastIndexOf(" ", indices.get(0).getEnd() + 85);
                if (endPos < indices.get(0).getEnd()) {
                    endPos = indices.get(0).getEnd() + 85;
                }
                // Collects the matched characters in their original case; both branches append the
                // same character.
                String keyword = "";
                for (int j = indices.get(0).getStart(); j < indices.get(0).getEnd(); j++) {
                    if (content.charAt(j) >= 'A' && content.charAt(j) <= 'Z') {
                        keyword = keyword + content.charAt(j);
                    } else {
                        keyword = keyword + content.charAt(j);
                    }
                }

                // The resource string is a format with the matched word inserted, giving the
                // markup that replaces each occurrence below.
                String color = String.format(getContext().getResources().getString(R.string.search_color), keyword);

                // Dots mark a snippet that is cut off from the text's start or end.
                boolean addLeadingDots = startPos!=0 && startPos!=-1;
                boolean addTrailingDots = endPos!=content.length();
                String output = "";
                output+=addLeadingDots?"...":"";
                // Every case-insensitive occurrence in the snippet is replaced, whole word or not,
                // and each one takes the first match's casing; quoteReplacement keeps any $ or \
                // in the markup literal.
                output +=content.substring(startPos,endPos).replaceAll("(?i)"+Pattern.quote(mSearchString), Matcher.quoteReplacement(color));
                output+=addTrailingDots?"...":"";

                return output;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: a row stored five minutes ago is 300000 ms old, which is not above 600000, so
     * nothing is downloaded; with no row the download always happens.
     */
    @Override
    protected boolean shouldDownloadData() {

        List<MagListXML> list = this.mTempMagListXML.select(getUrlString());
        boolean shouldDownload = true;
        if(list.size()!=0){
            Date date= list.get(0).getDownloadDate();
            long age=new Date().getTime()-date.getTime();
            if(age>CACHE_LIFETIME)
                shouldDownload=true;
            else
                shouldDownload=false;
        }
        return shouldDownload;
    }
}
