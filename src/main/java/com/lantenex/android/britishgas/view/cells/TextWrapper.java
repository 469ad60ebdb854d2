package com.lantenex.android.britishgas.view.cells;

import java.util.ArrayList;
import java.util.List;

import com.lantenex.android.britishgas.testing.TestLog;

/**
 * A final class for wrapping text.
 */
public final class TextWrapper {
    /**
     * Join multiple strings together.
     * 
     * @param words The words to be joined.
     * @param fromIndex The index to start the join from.
     * @param toIndex The index to finish the join at.
     * @return A single string consisting of the joined words.
     */
    private static String join(final Object[] words, final int fromIndex,
            final int toIndex) {
        final StringBuffer pString = new StringBuffer();
        int lFrom = fromIndex;

        while (lFrom < toIndex) {
            pString.append(words[lFrom]);
            pString.append(" ");
            lFrom++;
        }
        // trim drops the separator appended after the last word.
        return pString.toString().trim();

    }

    /**
     * Wrap a piece of text passed in as a String using the measurements passed
     * in as floats for the words of the text and a float for the maximum width
     * of a line.
     * 
     * @param words A String array of the words in the text.
     * @param measurements A float array of the measurements of each word.
     * @param maxWidth The maximum width of a line.
     * @return A list of strings, one for each wrapped line.
     */
    public static List<String> wrapText(final String[] words,
            final float[] measurements,
            final float maxWidth) {
        final List<String> result = new ArrayList<String>();
        float totalSoFar = 0;
        int i = 0;
        int lastEOL = 0;
        for (i = 0; i < measurements.length; i++) {
            totalSoFar += measurements[i];
            // A first word wider than maxWidth adds an empty line here, because join(0, 0) returns
            // "".
            if (totalSoFar > maxWidth) {
                String formedString = join(words, lastEOL, i);
                result.add(formedString);
                TestLog.debug("TextWrappingHelper", "added " + formedString);
                totalSoFar = measurements[i];
                lastEOL = i;
            }
        }

        // The tail is everything from the last break; it reads up to words.length, not
        // measurements.length.
        if (lastEOL != i) {
            result.add(join(words, lastEOL, words.length));
        }
        return result;
    }
}
