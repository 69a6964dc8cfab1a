package ch.tormelia.util;

import java.util.regex.Pattern;

/**
 * Matches a whole value against a pattern in which '*' stands for any run of
 * characters and '?' for one character.
 */
public class WildCardMatcher
{
   private Pattern pattern;

   public WildCardMatcher(String wildcard)
   {
      StringBuilder regex = new StringBuilder();
      for (int i = 0; i < wildcard.length(); i++)
      {
         char c = wildcard.charAt(i);
         if (c == '*') regex.append(".*");
         else if (c == '?') regex.append('.');
         else regex.append(Pattern.quote(String.valueOf(c)));
      }
      pattern = Pattern.compile(regex.toString(),Pattern.DOTALL);
   }

   public boolean matches(String value)
   {
      return pattern.matcher(value).matches();
   }
}
