/*
 * Joins string pieces into one styled Android text, colouring each piece with the colour at the
 * same index; two variants draw an image over the first piece instead. It also maps full-width
 * characters to their half-width forms, then swaps or strips a few CJK punctuation marks.
 */
package com.obmelix.util;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class TextUtil {

	/**
	 * Span ranges are running sums of piece lengths, so {"ab","cde"} gives spans [0,2) and [2,5).
	 * colors needs at least as many entries as content, or indexing throws. An empty piece gets an
	 * empty span.
	 */
	public static SpannableString buildSpannableText(int[] colors,
			String[] content) {
		int colorCount = content.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colorCount; i++) {
			sb.append(content[i]);
		}
		SpannableString ss = new SpannableString(sb.toString());
		int start = 0, end = 0;
		for (int i = 0; i < colorCount; i++) {
			start = end;
			end += content[i].length();
			ss.setSpan(new ForegroundColorSpan(colors[i]), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	public static SpannableString buildSpannableText(int[] colors,
			String[] content, Drawable drawable) {
		int colorCount = content.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colorCount; i++) {
			sb.append(content[i]);
		}
		SpannableString ss = new SpannableString(sb.toString());
		int start = 0, end = 0;
		for (int i = 0; i < colorCount; i++) {
			start = end;
			end += content[i].length();
			// A non-null drawable covers the first piece's characters with the image, so colors[0]
			// is not read. Every later piece is still coloured.
			if (drawable != null && i == 0) {
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} else {
				ss.setSpan(new ForegroundColorSpan(colors[i]), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}
	
	public static SpannableString buildSpannableText(int[] colors,
			String[] content, Drawable drawable, int verticalAlignment) {
		int colorCount = content.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colorCount; i++) {
			sb.append(content[i]);
		}
		SpannableString ss = new SpannableString(sb.toString());
		int start = 0, end = 0;
		for (int i = 0; i < colorCount; i++) {
			start = end;
			end += content[i].length();
			if (drawable != null && i == 0) {
				// Works like the previous overload, except that the caller supplies the alignment,
				// such as ImageSpan.ALIGN_BASELINE.
				ImageSpan span = new ImageSpan(drawable, verticalAlignment);
				ss.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} else {
				ss.setSpan(new ForegroundColorSpan(colors[i]), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}

	public static String ToDBC(String input) { 
		char[] c = input.toCharArray(); 
		for (int i = 0; i < c.length; i++) { 
			// 12288 is the ideographic space, which becomes an ASCII space.
			if (c[i] == 12288) { 
				c[i] = (char) 32; 
				continue; 
			} 

			// Full-width forms 65281 to 65374 sit 65248 above ASCII 33 to 126, so a full-width 'A'
			// (65313) becomes 'A' (65).
			if (c[i] > 65280 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		} 

		return StringFilter(new String(c)); 
	}

	public static String StringFilter(String str) throws PatternSyntaxException {        
		// 将全角括号和感叹号换成半角，并去掉『』
		String regEx = "【";      
		String regEx1 = "】";
		String regEx2 = "！";
		String regEx3 =  "[『』]"; 
		String s = str.replaceAll(regEx, "[").replaceAll(regEx1, "]").replaceAll(regEx2, "!");
		// trim then drops leading and trailing spaces, including any produced from converted
		// ideographic spaces.
		return Pattern.compile(regEx3).matcher(s).replaceAll("").trim();
	}

}
