/*
 * Html.fromHtml calls handleTag at each opening and closing strike tag. At the opening, the
 * handler puts itself in as a zero-length marker span at the end of the output. At the closing, it
 * swaps that marker for a StrikethroughSpan over the text appended since.
 */
package ch.miveno.android.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Strikes through the text inside a strike tag.
 */
public class StrikeTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("strike".equalsIgnoreCase(tag)) {
            if (opening) {
                // SPAN_MARK_MARK keeps the zero-width marker at the opening point while the
                // enclosed text is appended after it.
                output.setSpan(this, output.length(), output.length(), Spanned.SPAN_MARK_MARK);
            } else {
                int start = output.getSpanStart(this);
                output.removeSpan(this);
                // A start of -1 means no opening marker was found. A start equal to the length
                // means the tag enclosed no text. In both cases no span is added.
                if (start >= 0 && start < output.length()) {
                    output.setSpan(new StrikethroughSpan(), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }
}
