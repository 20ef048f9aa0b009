/*
 * Copies a string, replacing each backslash-u escape with four hex digits by the character it
 * encodes.
 */
package cn.talderio.utils;

public class TransformTool {

	/**
	 * 把字符串中 “反斜杠 u 加四位十六进制” 的 Unicode 转义还原为对应的字符，其余内容原样保留
	 */
	public static String decodeUnicode(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			// A tail that is too short, or digits that are not hex, fall through and the backslash
			// is copied unchanged.
			if (str.startsWith("\\u", i) && i + 6 <= str.length()) {
				try {
					sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} catch (NumberFormatException e) {
					// 不是合法的转义，原样保留
				}
			}
			sb.append(str.charAt(i));
			i++;
		}
		return sb.toString();
	}
}
