package com.priralia.breitbandmessung.util;

public class StringMatcher
{

    /**
     * This method is used to check if a string contains the keyword
     */
    public static boolean match(String sourceWord, String wordToCompare)
    {
        boolean matched = false;
        // A null on either side yields false.
        if (sourceWord != null && wordToCompare != null)
        {
            int keywordPosition = 0;

            // A keyword longer than the source can never be contained in it.
            if (wordToCompare.length() > sourceWord.length())
            {
                return matched;
            }

            // an empty keyword matches every string
            if (wordToCompare.isEmpty())
            {
                return true;
            }

            for (int pos = 0; pos < sourceWord.length(); pos++)
            {
                // Characters are compared with ==, so matching is case-sensitive.
                if (sourceWord.charAt(pos) == wordToCompare.charAt(keywordPosition))
                {
                    keywordPosition++;
                }
                else
                {
                    if (keywordPosition > 0)
                    {
                        // a partial match: search again from the character after its start
                        pos -= keywordPosition;
                        keywordPosition = 0;
                    }
                }
                // Stops as soon as the whole keyword is consumed; any characters after it are
                // ignored.
                if (keywordPosition == wordToCompare.length())
                {
                    break;
                }
            }
            // Example: source "speedtest" with keyword "test" reaches keywordPosition 4 and
            // returns true.
            if (keywordPosition == wordToCompare.length())
            {
                matched = true;
            }
        }
        return matched;
    }
}
