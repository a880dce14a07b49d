/*
 * Builds random strings from four fixed character sets, taking a minimum count from each, skipping
 * excluded characters, padding with lowercase letters and then shuffling, all using one shared
 * SecureRandom. generatePassword is a fixed configuration of genRandomString, which draws every
 * character through getRandomChar. A separate part reads a word list file into the static
 * wordsList and picks random words from it within a length range.
 */
package com.calvodex.ads.fw.common.templates.namingformat.expressionparser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class RandomString {

    public static final char[] ALPHALOWER = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
    public static final char[] ALPHAUPPER = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    public static final char[] NUMERIC = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    public static final char[] SPLCHAR = {'!', '@', '#', '$', '%', '^', '&', '*', '=', '-', '+', '_'};
    /**
     * Filled by loadDictionaryFile with one entry per line and never cleared.
     */
    private static ArrayList<String> wordsList = new ArrayList<>();
    // random source for generated passwords
    private static final SecureRandom RANDOM = new SecureRandom();

    private static boolean isExcludeChar(char c, String excludeText) {
        if (excludeText.indexOf(c) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Redraws until the character is not in excludeText, so excludeText must leave some characters
     * of chars available or the loop never ends.
     */
    public static char getRandomChar(char[] chars, String excludeText) {
        char c = chars[(int) (RANDOM.nextDouble() * (chars.length - 1))];
        while (isExcludeChar(c, excludeText)) {
            c = chars[(int) (RANDOM.nextDouble() * (chars.length - 1))];
        }
        return c;
    }

    /**
     * Each category contributes exactly its minimum, then lowercase letters fill up to length; if
     * the minimums already exceed length, nothing is added and the result is longer than
     * requested. HashMap order over array keys is unspecified, and the shuffle removes the
     * category blocks anyway.
     */
    public static String genRandomString(int length, int minSmallAlpha, int minCapAlpha, int minNum, int minSplChars, String excludeText) {
        StringBuilder randomString = new StringBuilder();
        int stringLen = 0;
        HashMap<char[], Integer> charMap = new HashMap<>();
        charMap.put(ALPHALOWER, minSmallAlpha);
        charMap.put(ALPHAUPPER, minCapAlpha);
        charMap.put(NUMERIC, minNum);
        charMap.put(SPLCHAR, minSplChars);
        for (Map.Entry<char[], Integer> mapElement : charMap.entrySet()) {
            for (int count = 0; count < mapElement.getValue(); count++) {
                char c = getRandomChar(mapElement.getKey(), excludeText);
                randomString.append(c);
                stringLen++;
            }
        }
        int remainingLen = length - stringLen;
        while (remainingLen > 0) {
            char c = getRandomChar(ALPHALOWER, excludeText);
            randomString.append(c);
            remainingLen--;
        }

        List<Character> charList = new ArrayList<>();
        for (char ch :randomString.toString().toCharArray()) {
            charList.add(ch);
        }
        
        Collections.shuffle(charList, RANDOM);
        StringBuilder sb = new StringBuilder();
        for(Character c:charList){
            sb.append(c);
        }
       
        return sb.toString();
    }

    private static void loadDictionaryFile() {
        FileInputStream fileInputStream = null;
        DataInputStream dataInputStream = null;
        BufferedReader br = null;
        try {
            // Located one directory above the server.home property; if the property is unset the
            // path begins with "null", opening fails and this is only logged.
            String filePath = System.getProperty("server.home") + File.separator + ".." + File.separator + "static_json_data" + File.separator + "wordslist.txt";
            fileInputStream = new FileInputStream(filePath);
            dataInputStream = new DataInputStream(fileInputStream);
            br = new BufferedReader(new InputStreamReader(dataInputStream));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                wordsList.add(strLine);
            }
        } catch (Exception e) { // Catch exception if any
            ParseExpression.LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // Each stream closes in its own try so one failure still lets the others be attempted.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception ex) {
                ParseExpression.LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex) {
                ParseExpression.LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception ex) {
                ParseExpression.LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    public static String generatePassword() {
        // Two from each category fills all eight places (2+2+2+2 = 8), so no lowercase filler is
        // added; L, 0, i, ! and 1 never appear.
        return genRandomString(8, 2, 2, 2, 2, "L0i!1");
    }
    
    /**
     * Redraws uniformly until the length is within minLength..maxLength inclusive; wordsList must
     * be non-empty and hold such a word, or get throws or the loop never ends.
     */
    private static String getDictionaryWord(int minLength,int maxLength){
        String word="";
        int wordInt = (int) (RANDOM.nextDouble() * (wordsList.size() - 0));
        word=wordsList.get(wordInt);
        while(word.length() < minLength || word.length() > maxLength){
                wordInt = (int) (RANDOM.nextDouble() * (wordsList.size() - 0));
                word=wordsList.get(wordInt);
        }
        return word;
    }
}
