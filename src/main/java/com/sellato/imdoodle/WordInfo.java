package com.sellato.imdoodle;

/**
 * One word of the dictionary or of the user's word bank. Every field starts as "" so that an
 * empty WordInfo can be shown and measured.
 */
public class WordInfo {
	public String idx = "";
	public String type = "";
	public String word = "";
	public String desc = "";
	public String pronunciation = "";
}
