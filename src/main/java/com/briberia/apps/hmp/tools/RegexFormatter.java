/*
 * Swing text formatter that accepts input only by a regular expression. Normally the whole text
 * must match; in the inverted mode, the text is rejected if the pattern occurs anywhere in it.
 * Accepted text goes through the default conversion to the value class, and edits commit as soon
 * as they are valid, in insert mode.
 */
package com.briberia.apps.hmp.tools;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.text.DefaultFormatter;

public class RegexFormatter extends DefaultFormatter {

	private static final long serialVersionUID = 1L;
	private Pattern pattern;
	private boolean isPatternTestInvalidity = false;

	public RegexFormatter() {
		super();
		setCommitsOnValidEdit(true);
		setOverwriteMode(false);
	}

	public RegexFormatter(boolean isPatternTestInvalidity) {
		this();
		this.isPatternTestInvalidity = isPatternTestInvalidity;
	}

	/**
	 * An invalid expression throws PatternSyntaxException here.
	 */
	public RegexFormatter(String pattern) throws PatternSyntaxException {
		this();
		setPattern(Pattern.compile(pattern));
	}

	public RegexFormatter(String pattern, boolean isPatternTestInvalidity) {
		this(isPatternTestInvalidity);
		setPattern(Pattern.compile(pattern));
	}

	public RegexFormatter(Pattern pattern) {
		this();
		setPattern(pattern);
	}

	public RegexFormatter(Pattern pattern, boolean isPatternTestInvalidity) {
		this(isPatternTestInvalidity);
		setPattern(pattern);
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public Object stringToValue(String text) throws ParseException {
		if (pattern != null) {
			Matcher m = pattern.matcher(text);
			if (isPatternTestInvalidity) {
				// Inverted check: with pattern [0-9], "abc" passes and "ab1" fails.
				if (!m.find())
					return super.stringToValue(text);
			} else if (m.matches())
				return super.stringToValue(text);
			throw new ParseException("Pattern did not match", 0);
		}
		// Without a pattern, any text is returned as it is, skipping the default conversion.
		return text;
	}
}
