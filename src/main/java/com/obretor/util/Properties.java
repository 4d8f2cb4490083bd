/*
 * A tree of named nodes that is rendered as text. toString walks the top-level children and writes
 * each node that has a value as its dotted path, a colon and the value, one per line.
 */
package com.obretor.util;

public class Properties {
	public char[] name;
	public int position = 0;
	public String value = null;
	public Properties[] children = null;
	public int childCount = 0;
	
	public Properties() {
		name = new char[0];
	}
	
	private static final char[] scratch = new char[100];
	
	private void appendTo(String prefix, String dotsPrefix, StringBuffer sb) {
		if (prefix == null) {
			prefix = new String(name);
			dotsPrefix = "";
		} else {
			prefix = new StringBuffer().append(prefix).append('.').append(new String(name)).toString();
			dotsPrefix = new StringBuffer().append(dotsPrefix).append('.').toString();
		}
		if (value != null) {
			sb.append(prefix).append(':').append(value).append('\n');
		}
		for (int i = 0; i < childCount; i++) {
			children[i].appendTo(prefix, dotsPrefix, sb);
			// Later siblings get a prefix of dots only. For example, parent a with children b:1
			// and c:2 prints a.b:1, then .c:2.
			prefix = dotsPrefix;
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < childCount; i++) {
			children[i].appendTo(null, null, sb);
		}
		return sb.toString();
	}
	

	
}
