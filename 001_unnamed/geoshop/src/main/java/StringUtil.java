import ch.tormelia.util.WildCardMatcher;

import java.util.Vector;

/**
 * this class contains string utility functions.
 */
public class StringUtil {
    
    /**
     * split input string using ',' as delimiter and
     * return results as Vector.
     * @param list the string to split
     * @return a vector containing the substrings
     */
    public static Vector toVector(String list)
    {
        // use ',' as delimiter
        
        Vector result = new Vector(5);
        String value = "";
        // An empty string yields an empty vector. Text after each comma is trimmed but the element
        // before it is not, so "a, b ,c" gives "a", "b ", "c". A trailing comma adds no element,
        // while ",a" gives "" and "a".
        while ( list.compareTo("") != 0 )
        {
            int i = list.indexOf(",");
            if ( i == -1 )
            {
                value = list;
                list = "";
            }
            else
            {
                value = list.substring(0,i);
                list = list.substring(i+1).trim();
            }
            result.addElement(value);
        }
        return result;
    }
    
    /**
     * search for a string within a list.
     * @param value the value to search
     * @param list a ',' separated list containing strings.
     * @return <,true> if the string value was found in list, <.false> otherwise
     */
    public static boolean isInStringList(String value, String list)
    {
        // Elements are compared exactly and never trimmed, so the list "a, b" does not contain
        // "b". An empty list matches only an empty value.
        String l = list;
        String elem = null;
        int index = -1;
        
        while ( true )
        {
            index = l.indexOf(",");
            if ( index < 0 )
            {
                if ( l.compareTo(value) == 0 )
                    return true;
                return false;
            }
            else
            {
                elem = l.substring(0,index);
                if ( elem.compareTo(value) == 0 )
                    return true;
                l = l.substring(index+1);
            }
        }
    }
    
    /**
     * replace a substring within a string by replacement.
     * @param input the input string.
     * @param substring the substring to be replaced within input.
     * @param replacement the string of substring.
     * @return if no replacement was done, then the input string.  Otherwise,
     *  the replaced input string.
     */
    public static String replace(String input, String substring, String replacement)
    {
        // Only the first occurrence is replaced.
        int index = input.indexOf(substring);
        if ( index < 0 )
            return input;
            
        String output = input.substring(0,index);
        output += replacement;
        output += input.substring(index+substring.length());
        return output;
    }
    
    /**
     * check if a string matches a certain list pattern.  A pattern
     * is a prefix which might start s ( '?' matches any character ).
     * If such a pattern is found at the start of s, then matches
     * returns <,true>.  Patterns starting with '-' reset the match.
     * Example: 
     * patterns "-nothing,justdoit" will return
     * - true if s=="justdoit"
     * - false if s=="nothing"
     * - false otherwise
     * @param s the string to check for match
     * @param patternl the pattern list to be checked
     * @return <,true> if s matches pattern, otherwise <,false>
     */
    public static boolean matches(String s, String patternl)
    {
        // A null string never matches. A null pattern list means no restriction and matches
        // everything.
        if ( s == null )
            return false;
            
        if ( patternl == null )
            return true;
     
        Vector patternv = StringUtil.toVector(patternl);
        boolean matched = false;
        
        // loop through the pattern vector
        for ( int i=0; i<patternv.size(); i++ )
        {
            String pattern = (String)patternv.elementAt(i);
            String p = null;
            // The '-' is stripped for the prefix test. The last matching pattern decides, so with
            // "a,-ab" the string "ax" matches and "abc" does not.
            if ( pattern.startsWith("-") )
                p = pattern.substring(1);
            else
                p = pattern;
            
            // check if pattern is a prefix of s
            if ( p.length() > s.length() )
                continue;
            boolean m = true;
            for ( int j=0; j<p.length(); j++ )
            {
                if ( s.charAt(j) != p.charAt(j) && 
                     p.charAt(j) != '?' )
                {
                    m = false;
                    break;
                }
            }
            if ( m )
            {
                // set the match status due to this match
                if ( pattern.startsWith("-") )
                    matched = false;
                else
                    matched = true;
            }
        }
        return matched;
    }
    
    /**
     * check if a string matches a list of wildcard patterns.
     * Patterns starting with '-' reset the match.
     * @param value the string to check for match
     * @param patternl the pattern list to be checked
     * @return <,true> if value matches, otherwise <,false>
     */
    public static boolean matchesWithWildcards(String value, String patternl)
    {
        if ( value == null )
            return false;
            
        if ( patternl == null )
            return true;
     
        Vector patterns = StringUtil.toVector(patternl);
        boolean matched = false;
        
        // loop through the pattern vector
        for ( int i=0; i<patterns.size(); i++ )
        {
            String pattern = (String)patterns.elementAt(i);
            WildCardMatcher wc = new WildCardMatcher(pattern);
            
            // An exclusion is found by testing "-"+value against the pattern, so "-foo*" excludes
            // "foobar". The last pattern that matches either way decides.
            if ( wc.matches(value) )
                matched = true;
            else {
                if ( wc.matches("-" + value) )
                matched = false;
                }
        }
        return matched;
    }
}
