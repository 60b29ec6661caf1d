/*
 * Small string helpers that reverse text, extract text between markers, parse numbers leniently
 * and replace separators.
 */
package app.util;

public class StringUtils
{
	public static String reverse(String str) {
		if (str == null) {
			return null;
		}
		char[] chars = str.toCharArray();
		int last = chars.length - 1;
		// Swaps chars from both ends toward the middle, leaving an odd middle char in place.
		// Surrogate pairs end up with their halves swapped.
		for (int i = 0; i < chars.length / 2; i++) {
			char ch = chars[i];
			chars[i] = chars[last - i];
			chars[last - i] = ch;
		}

		return new String(chars);
	}

	public static String substringBetween(String str, String sub1, String sub2){
		String res = "";

		if (str.isEmpty()) return res;
		// Example: "a=1;b=2" with "a=" and ";" gives "1". An empty sub1 starts at index 0 and an
		// empty sub2 runs to the end. str and both markers must not be null.
		if (sub1.isEmpty() && sub2.isEmpty()) return res;

		int sub1Pos = 0;
		int sub1Len = sub1.length();
		int sub2Pos = 0;
		
		if (!sub1.isEmpty())
		{
			sub1Pos = str.indexOf(sub1);
			if (sub1Pos == -1){return res;}
		}
		int valueStart = sub1Pos + sub1Len;
		
		sub2Pos = str.length();
		if (!sub2.isEmpty())
		{
			sub2Pos = str.indexOf(sub2, valueStart);
			if (sub2Pos == -1){return res;}
		}
		if (sub2Pos <= valueStart){return res;}
		
		res = str.substring(valueStart, sub2Pos);
	
		return res;
	}
	
	public static Double toDouble(String str)
	{
		if (isEmpty(str)) {return 0d;}
		return Double.parseDouble(str);
	}

	public static int toInt(String str)
	{
		if (isEmpty(str)) {return 0;}
		
		// An unparsable string returns -1, the same as the input "-1", while empty or null returns
		// 0; toLong behaves the same way.
		int re = -1;
		try {
			re = Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
		}

		return re;
	}
	
	public static long toLong(String str)
	{
		if (isEmpty(str)) {return 0;}
		
		long re = -1;
		try {
			re = Long.parseLong(str.trim());
		} catch (NumberFormatException e) {
		}

		return re;
	}
	
	public static boolean isEmpty(String s)
	{
		return (s == null || s.length() == 0);
	}

	public static String replaceSeparators(String str)
	{
		// The Java literals "\\r" and "\\n" match a backslash followed by r or n, not
		// carriage-return or line-feed characters.
		return str.replace(";", "-")
				.replace("\\r", "-")
				.replace("\\n", "-");
	}
}
