package ch.tormelia.appserver.util;

import ch.tormelia.util.WildCardMatcher;

import java.util.Vector;

public class StringUtil 
{
	
	/**
	 * Splits on commas, and elements after the first lose their leading blanks: "a, b,c" gives [a,
	 * b, c]. An empty string gives an empty Vector, and a trailing comma adds no element.
	 */
	public static Vector toVector(String list)
	{
		Vector result = new Vector(5);
		int i;
		String value = "";
		
		while (list.compareTo("") != 0)
		{
			i = list.indexOf(",");
			if (i == -1)	// at the end of a single element or the last element of the list
			{
				value = list;
				list = "";
			}
			else
			{
				value = list.substring(0, i);
				list = list.substring(i + 1).trim();
			}
			result.addElement(value);
		}
		
		return result;
	}
	
	
	/**
	 * Always yields at least one element: "" gives [""], and "a;b;" split on ";" gives [a, b, ""].
	 */
	public static Vector toVector(String list, String separator)
	{
		Vector result = new Vector(5);
		int i;
		String value = "";
		
		while (true)
		{
			i = list.indexOf(separator);
			if (i == -1)	// at the end of a single element or the last element of the list
			{
				value = list;
				list = "";
				result.addElement(value);
				break;
			}
			else
			{
				value = list.substring(0, i);
				list = list.substring(i + separator.length()).trim();
			}
			result.addElement(value);
		}
		
		return result;
	}	
	
	
	/**
	 * The comparison is exact and nothing is trimmed, so "b" is found in "a,b" but not in "a, b".
	 */
	public static boolean isInStringList(String value, String list)
	{
		String l = list; // the reformated list
		String elem = null; // the element
		int index = -1; // the position of the first comma within the list
		
		for (;;)
		{
			index = l.indexOf(",");
			if (index < 0)
			{	
				if (l.compareTo(value) == 0)
					return true;
				else 
					return false;
			}
			else
			{
				elem = l.substring(0, index);
				if (elem.compareTo(value) == 0)
					return true;
			}
			l = l.substring(index + 1);
		}
	}
	
	
	/**
	 * Each pattern is a prefix in which ? matches any single character, and a leading - excludes.
	 * Later patterns override earlier ones: "A,-AB" matches "AC" but not "ABC".
	 */
	public static boolean matches(String s, String patternl)
	{
		if (s == null) return false;
		if (patternl == null) return true;
		
		Vector patternv = toVector(patternl);
		boolean matched = false;
		for (int i = 0; i < patternv.size(); i++)
		{
			String pattern = (String)patternv.elementAt(i);
			String p = null;
			
			if (pattern.startsWith("-"))
				p = pattern.substring(1);
			else
				p = pattern;
			
			if (p.length() <= s.length())
			{
				boolean m = true;
				for (int j = 0; j < p.length(); j++)
					if (s.charAt(j) != p.charAt(j) && p.charAt(j) != '?')
					{
						m = false;
						break;
					}
				if (m)
				{
					if (pattern.startsWith("-"))
						matched = false; // rule around, so any matching must be discarded
					else
						matched = true;
				}
			}
		}
		return matched;
	}
	
	
	public static boolean matchesWithWildcards(String value, String patternl)
	{
		if (value == null) return false;
		if (patternl == null) return true;
		
		Vector patterns = toVector(patternl);
		boolean matched = false;
		for (int i = 0; i < patterns.size(); i++)
		{
			String pattern = (String)patterns.elementAt(i);
			WildCardMatcher wc = new WildCardMatcher(pattern);
			
			if (wc.matches(value))
				matched = true;
			else if (wc.matches("-" + value))
				matched = false; // no match, but rule around - this may be a wrong state
		}
		return matched;
	}
}
