/*
 * Splits a string into tokens at runs of delimiter characters and remembers the run that followed
 * each token.
 */
package com.obretor.util;

public class StringTokenizer {
	public String input;
	public String separator = null;
	public char[] delimiters = null;
	public int pos = 0;
	
	public StringTokenizer(String s, char delim) {
		input = s;
		delimiters = new char[1];
		delimiters[0] = delim;
	}
	
	public StringTokenizer(String s, char[] delims) {
		input = s;
		delimiters = delims;
	}	
	
	/**
	 * Leading delimiters give an empty first token, because nextToken reads no characters before
	 * skipping them.
	 */
	public boolean hasMoreTokens() {
		return pos < input.length();
	}
	
	public String nextToken() {
		int i = pos;
		while (pos < input.length() && !isDelimiter(input.charAt(pos))) pos++;
		String s = input.substring(i, pos);
		i = pos;
		while (pos < input.length() && isDelimiter(input.charAt(pos))) pos++;
		separator = input.substring(i, pos);
		return s;
	}
	
	public String getSeparator() {
		return separator;
	}
	
	public boolean isDelimiter(char ch) {
		if (delimiters != null) {
			for (int i = 0; i < delimiters.length; i++) {
				if (delimiters[i] == ch) {
					return true;
				}
			}
			return false;
		} else {
			// A null delimiter array means whitespace: space, tab, CR or LF.
			return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
		}
	}
	
	public String toString() {
		return input;
	}				
}
