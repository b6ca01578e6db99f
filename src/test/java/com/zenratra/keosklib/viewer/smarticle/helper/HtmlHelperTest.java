/*
 * Converts sample article HTML with HtmlHelper.fromHtml under two sets of its four flags and
 * inspects the resulting spans. The first set keeps bold and italic but removes colour and link
 * spans, leaving their text. The second set keeps colour and link spans and drops bold, so nested
 * bold italic text keeps only italic.
 */
package com.zenratra.keosklib.viewer.smarticle.helper;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HtmlHelperTest {

    /**
     * ORs together the styles of all StyleSpans overlapping the first occurrence of word; for
     * "both" inside strong and em, BOLD (1) | ITALIC (2) gives BOLD_ITALIC (3).
     */
    private static int style(SpannableStringBuilder text, String word) {
        int start = text.toString().indexOf(word);
        int style = 0;
        for (StyleSpan span : text.getSpans(start, start + word.length(), StyleSpan.class)) {
            style |= span.getStyle();
        }
        return style;
    }

    @Test
    public void articleTextKeepsBoldAndItalicAndDropsColoursAndLinks() {
        // as the article calls send it: paragraphs with inline formatting
        String html = "<p>A <b>bold</b> and <i>italic</i> and <strong><em>both</em></strong> word.</p>"
                + "<p><font color=\"#ff0000\">red</font> <a href=\"https://example.org\">link</a></p>";

        SpannableStringBuilder text = (SpannableStringBuilder) HtmlHelper.fromHtml(html, true, true, false, false);

        // Each paragraph becomes a line of its own; trim() discards the whitespace left around the
        // text so only the content is compared.
        assertEquals("A bold and italic and both word.\nred link", text.toString().trim());
        assertEquals(Typeface.BOLD, style(text, "bold"));
        assertEquals(Typeface.ITALIC, style(text, "italic"));
        assertEquals(Typeface.BOLD_ITALIC, style(text, "both"));
        // The red text and the link text are still present, but neither keeps its span.
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        assertEquals(0, text.getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void droppedStylesLeavePlainTextAndKeptOnesStay() {
        String html = "<strong><em>both</em></strong> <span style=\"color:#00ff00\">green</span> <a href=\"https://example.org\">link</a>";

        // This flag set (false, true, true, true) differs from the one above in keeping colours
        // and links and in dropping bold.
        SpannableStringBuilder text = (SpannableStringBuilder) HtmlHelper.fromHtml(html, false, true, true, true);

        assertEquals(Typeface.ITALIC, style(text, "both"));
        assertTrue(text.getSpans(0, text.length(), ForegroundColorSpan.class).length > 0);
        // Exactly one link span, for the single anchor.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
    }
}
