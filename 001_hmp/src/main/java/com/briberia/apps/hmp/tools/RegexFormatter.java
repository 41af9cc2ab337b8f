/*
 * A Swing text formatter that tests the typed string against a regular expression before
 * DefaultFormatter converts it. A failed test raises ParseException; the formatter commits on
 * every valid edit and inserts rather than overwrites.
 */
package com.briberia.apps.hmp.tools;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.text.DefaultFormatter;

public class RegexFormatter extends DefaultFormatter
{
  private Pattern pattern;
  /**
   * When true, the pattern describes forbidden text: input passes only if no part of it matches.
   * When false, the whole input must match.
   */
  private boolean isPatternTestInvalidity = false;
  
  public RegexFormatter()
  {
    super();
	this.setCommitsOnValidEdit(true);
	this.setOverwriteMode(false);
  }
	
  public RegexFormatter(boolean isPatternTestInvalidity)
  {
	this();
	this.isPatternTestInvalidity = isPatternTestInvalidity;
  }
	
  public RegexFormatter(String pattern)
     throws PatternSyntaxException
  {
    this();
    this.setPattern(Pattern.compile(pattern));
  }
  
  public RegexFormatter(String pattern, boolean isPatternTestInvalidity)
  {
	this(isPatternTestInvalidity);
    this.setPattern(Pattern.compile(pattern));
  }
  
  public RegexFormatter(Pattern pattern)
  {
    this();
    this.setPattern(pattern);
  }
  
  public RegexFormatter(Pattern pattern, boolean isPatternTestInvalidity)
  {
	this(isPatternTestInvalidity);
    this.setPattern(pattern);
  }

  public void setPattern(Pattern pattern)
  {
    this.pattern = pattern;
  }

  public Pattern getPattern()
  {
    return this.pattern;
  }

  /**
   * In normal mode with "[0-9]+", "123" passes and "12a" throws ParseException at offset 0. In
   * inverted mode with "[^0-9]", "12a" fails and "123" passes.
   */
  @Override public Object stringToValue(String value)
     throws ParseException
  {
    Pattern pattern = this.pattern;
    if (pattern != null)
    {
      Matcher matcher = pattern.matcher(value);
	  if (this.isPatternTestInvalidity)
	  {
	    if (matcher.find() == false)
	    {
	      return super.stringToValue(value);
	    }
	  }
	  else if (matcher.matches())
      {
        return super.stringToValue(value);
      }
      throw new ParseException("Pattern did not match", 0);
    }
    // With no pattern set, the raw string is returned without the superclass conversion.
    return value;
  }
}
