/*
 * Justifies a TextView's text to a fixed 145-pixel width, measured with a shared static Paint set
 * to the view's typeface. breakLines splits each over-wide paragraph at word boundaries,
 * justifyLine then widens every line but the last, and the result is written back left-aligned.
 */
package com.lantenex.android.britishgas.util;

import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

public final class TextWrapper {
	
	static final Paint p = new Paint();
	/**
	 * Simulates justification of text. Inserts random amount of unique spaces to push text to
	 * width to occupy.
	 */
	public static void wrapText(TextView txtView) {
		String text = txtView.getText().toString();
		final int width = 145;
		String[] strings;
		p.setTypeface(txtView.getTypeface());
		
		strings = text.split("\n");
		for (int i = 0; i < strings.length; i++) {
			char c = ' ';
			// Paragraphs no wider than 145 pass through unchanged.
			if (p.measureText(strings[i]) > width) {
				strings[i] = breakLines(strings[i], p);		

				String[] breakLines = strings[i].split("\n");
				// Stopping before the last line leaves each paragraph's final line unjustified.
				for (int j = 0; j < breakLines.length - 1; ++j) {
					String str = breakLines[j];
					String toJustify;
					if (str.contains(" ")) {
						int len = " ".length();
						// Removes the last space, such as the trailing one breakLines adds after
						// each word, so that space is not widened.
						int lastIndexOfSpace = str.lastIndexOf(c);
						int start = lastIndexOfSpace + len;
						
						if (lastIndexOfSpace == 0) {
							toJustify = str.substring(1);
						} else if (lastIndexOfSpace == str.length() - 1) {
							toJustify = str.substring(0, lastIndexOfSpace);						
						} else {
							toJustify = str.substring(0, lastIndexOfSpace)
									  + str.substring(start);
						}
					} else {
						toJustify = str;
					}
					breakLines[j] = justifyLine(toJustify, p);
				}
				
				StringBuilder builder = new StringBuilder();
				for (int k = 0; k < breakLines.length; k++) {
					builder.append(breakLines[k] + (k + 1 < breakLines.length?"\n":""));
				}
				
				strings[i] = builder.toString();
			}
		}

		
		StringBuilder builder = new StringBuilder();
		for (String s: strings) {
			builder.append(s + "\n");
		}
		
		txtView.setGravity(Gravity.LEFT);
		txtView.setText(builder);
	}	
	
	private static String breakLines(String wrap, Paint p) {
		// Split string into array word for word
		String[] words = wrap.split("\\s");
		StringBuilder builder = new StringBuilder();
		
		// keep track of start word of each line.
		builder.append("\n");
		for(int i = 0; i < words.length; i++) {
			float add = p.measureText(words[i]);
			
			
			String[] lines = (builder.toString().split("\n"));
			try {
				// Measures the line being built, which is the text after the last newline; if
				// adding this word would pass 145, a new line is started first.
				if(p.measureText(lines[lines.length - 1]) + add > 145) {
					builder.append("\n");
					
				}
			} catch(Exception e) {
				
			}
			builder.append(words[i] + " ");
		}

 
		// Drops the newline seeded at the start.
		return builder.toString().replaceFirst("\n", "");
	}
	
	
	/**
	 * Evenly push text so that it fits to width available based on width of
	 * each individual word.
	 */
	private static String justifyLine(String wrap, Paint p) {
		String copy = wrap;
		final int width = 145;
		float stringWidth;

		while (wrap.contains(" ") && (stringWidth = p.measureText(wrap)) < width) {
			// Picks a random number string absent from the text as a temporary marker. It inserts
			// the marker after one space at a time until the width target is met or 100 tries
			// pass, then turns the markers into spaces.
			float randomDelim = (float) (Math.random() * 5.12f);

			while (wrap.contains(Float.toString(randomDelim)))
				randomDelim = (float) (Math.random() * 5.12f);
			String delim = Float.toString(randomDelim);
			int i = 0;
			float dwidth = width;
			while (p.measureText(wrap) < dwidth && i < 100) {
				copy = wrap.replaceFirst(" ([^" + delim + "])", " " + delim
						+ "$1");

				dwidth += p.measureText(delim);
				dwidth -= p.measureText(" ");
				wrap = copy;
				i++;
			}
			wrap = wrap.replaceAll(delim, " ");
		}

		return wrap;
	}
}
