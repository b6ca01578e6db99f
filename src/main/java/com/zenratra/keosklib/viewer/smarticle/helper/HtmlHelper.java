/*
 * Parses inline HTML with the platform Html parser, copies the result into an editable
 * SpannableStringBuilder, and then removes or narrows spans according to the four flags. Style
 * spans keep only the allowed bold and italic bits, while color and link spans are either kept or
 * all removed.
 */
package com.zenratra.keosklib.viewer.smarticle.helper;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

/**
 * Turns the inline HTML of article texts into styled text.
 */
public final class HtmlHelper {

    private HtmlHelper() {
    }

    /**
     * Paragraphs and line breaks become single newlines. The flags tell which inline styles stay;
     * the others are dropped and leave plain text.
     *
     * @return a SpannableStringBuilder
     */
    public static CharSequence fromHtml(String html, boolean keepBold, boolean keepItalic, boolean keepColors, boolean keepLinks) {
        // Compact mode separates block elements with a single newline instead of a blank line.
        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);

        // getSpans returns an array, so removing and adding spans inside the loop does not upset
        // the iteration.
        for (StyleSpan span : builder.getSpans(0, builder.length(), StyleSpan.class)) {
            boolean bold = (span.getStyle() & Typeface.BOLD) != 0;
            boolean italic = (span.getStyle() & Typeface.ITALIC) != 0;
            // Example: a bold-italic span (style 3) with keepBold true and keepItalic false gives
            // keptStyle 1 and is replaced by a bold span over the same range; an italic-only span
            // with keepItalic false gives 0 and is removed.
            int keptStyle = (bold && keepBold ? Typeface.BOLD : 0) | (italic && keepItalic ? Typeface.ITALIC : 0);
            // Spans whose style is fully allowed are left as they are.
            if (keptStyle != span.getStyle()) {
                int start = builder.getSpanStart(span);
                int end = builder.getSpanEnd(span);
                builder.removeSpan(span);
                if (keptStyle != 0) {
                    builder.setSpan(new StyleSpan(keptStyle), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (!keepColors) {
            removeSpans(builder, ForegroundColorSpan.class);
            removeSpans(builder, BackgroundColorSpan.class);
        }
        if (!keepLinks) {
            removeSpans(builder, URLSpan.class);
        }
        return builder;
    }

    /**
     * Removes every span of the given type across the whole text.
     */
    private static <T> void removeSpans(SpannableStringBuilder builder, Class<T> type) {
        for (T span : builder.getSpans(0, builder.length(), type)) {
            builder.removeSpan(span);
        }
    }
}
