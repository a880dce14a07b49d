package com.adventnet.sym.adsm.common.server.security;

import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PasswordGenerator {
	public static char[] ALPHALOWER = new char[]{
		'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
		'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
	public static char[] ALPHAUPPER = new char[]{
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
	public static char[] NUMERIC = new char[]{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	public static char[] SPLCHAR = new char[]{
		'!', '@', '#', '$', '%', '^', '&', '*', '=', '-', '+', '_' };
	private static ArrayList<String> wordsList = new ArrayList<String>();
	public static SecureRandom sRnd;

	static
	{
		try
		{
			sRnd = SecureRandom.getInstance("SHA1PRNG", "SUN");
			loadDictionaryFile();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * load all words from text file
	 */
	private static void loadDictionaryFile() {
		
		FileInputStream fstream		= null;
		DataInputStream in			= null;
		BufferedReader br			= null;
		try
		{
			String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator +"wordslist.txt";
			fstream			= new FileInputStream(filePath);
			in				= new DataInputStream(fstream);
			br				= new BufferedReader(new InputStreamReader(in));
			
			String strLine;
			//Read File Line By Line
			while ((strLine = br.readLine()) != null) {
				wordsList.add(strLine);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				if ( br != null ) {
					br.close();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (in != null) {
					in.close();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (fstream != null) {
					fstream.close();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * To generate the password with giving password policy rules
	 *  
	 * @param pwdPolicy - The password policy values are stored in this object
	 * @param localeStrings - localized string values
	 * @return - return generated password
	 * @throws Exception
	 */
	public static synchronized String generatePassword(PasswordPolicy pwdPolicy, AdventNetResourceBundle localeStrings) throws Exception {
		// The shared static alphabets hold this locale's letters only for this call and are
		// restored afterwards; generation is serialised on the class lock.
		char[] prevLower = ALPHALOWER;
		char[] prevUpper = ALPHAUPPER;
		try {
			ALPHALOWER = localeStrings.getString("admp.admin.custom_settgs.pwd_policy.text.lower_case_characters").toCharArray();
			ALPHAUPPER = localeStrings.getString("admp.admin.custom_settgs.pwd_policy.text.upper_case_characters").toCharArray();
			return generatePassword(pwdPolicy.getMinLength(), pwdPolicy.getMaxLength(), pwdPolicy.getNoOfSplChars(),
					pwdPolicy.getNoOfNumerals(), pwdPolicy.isStartWithLetter(),
					pwdPolicy.isDictWords(), pwdPolicy.getCaseOption(), pwdPolicy.getExcludeText());
		}
		finally {
			ALPHALOWER = prevLower;
			ALPHAUPPER = prevUpper;
		}
	}
		
	/**
	 * This method has been used to generate random password
	 * 
	 * @param minPassLen Minimum password length 
	 * @param maxPassLen - Maximum password length
	 * @param noOfSplChars - No of special character count has to be available in password
	 * @param noOfNumerals - No of numeric character count has to be available in password
	 * @param startWithLetter - to place alphabets in first place of password
	 * @param useDictWords - To use dictionary words in password
	 * @param caseSensitive - what type of character case user want to store
	 * @param excludeText - Restricted text 
	 * @return - return the generated password string.
	 */
    public static synchronized String generatePassword(int minPassLen, int maxPassLen, int noOfSplChars, int noOfNumerals, boolean startWithLetter, boolean useDictWords, String caseSensitive, String excludeText) {
		//To generate the password length between this min and max
		int passLen = getPasswordLength(minPassLen, maxPassLen);
		String password = "";
		// Dictionary mode ignores the special-character, numeral, case and exclude settings and
		// falls through to generation when the word list failed to load, is empty or has no
		// word within the length range.
		if(useDictWords && !wordsList.isEmpty() && hasDictionaryWord(minPassLen, maxPassLen)) {
			password = getDictionaryWord(minPassLen, maxPassLen);
		}
		else if(noOfSplChars == 0 && noOfNumerals == 0) {
			password = generateOnlyAlphabets(passLen, caseSensitive, excludeText);
		}
		else if(noOfNumerals == minPassLen) {
			password = generateOnlyNumbers(passLen, excludeText);
		}
		else if(noOfSplChars == minPassLen) {
			password = generateOnlySplChars(passLen, excludeText);
		}
		else {
			// The general case needs passLen at least noOfSplChars plus noOfNumerals (plus one
			// when starting with a letter); otherwise the result is longer than passLen.
			password = generateRandomString(passLen, noOfSplChars, noOfNumerals, startWithLetter, caseSensitive, excludeText);
		}
		return password;
	}
	
	/**
	 * To pick the dictionary word based on minimum and maximum length of the password.
	 * 
	 * @param minLength - Minimum length of the password
	 * @param maxLength - Maximum length of the password
	 * @return return the password
	 */
	private static String getDictionaryWord(int minLength, int maxLength) {
		String word = "";
		int wordInt = sRnd.nextInt(wordsList.size());
		word = wordsList.get(wordInt);
		// Loops until a word fits the length range; the caller first checks with
		// hasDictionaryWord that such a word exists.
		while(word.length() < minLength || word.length() > maxLength) {
			wordInt = sRnd.nextInt(wordsList.size());
			word = wordsList.get(wordInt);
		}
		return word;
	}
	
	/**
	 * To check whether any dictionary word has a length between minLength and maxLength.
	 */
	private static boolean hasDictionaryWord(int minLength, int maxLength) {
		for (String w : wordsList) {
			if (w.length() >= minLength && w.length() <= maxLength) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * To generate only the alphabets in password
	 *  
	 * @param passLen - Password length
	 * @param caseSensitive - Character case option
	 * @param excludeText - Restricted text
	 * @return - return the password string
	 */
	private static String generateOnlyAlphabets(int passLen, String caseSensitive, String excludeText) {
		StringBuilder password = new StringBuilder();
		int len = 0;
		// Any case option other than "lower", "upper" or "mixed" yields an empty string.
		if(caseSensitive.equals("lower")) {
			while (len < passLen) {
				char c = generateLowerCaseChar(excludeText);
				password.append(c);
				len++;
			}
		}
		else if(caseSensitive.equals("upper"))  {
			while (len < passLen) {
				char c = generateUpperCaseChar(excludeText);
				password.append(c);
				len++;
			}
		}
		else if(caseSensitive.equals("mixed")) {
			StringBuilder sb = new StringBuilder();
			int upperCaseCount = 0;
			// For passLen above 1 the upper-case count is drawn from 1 to passLen-1, so a mixed
			// password always holds at least one letter of each case; e.g. passLen 8 gives 1 to 7
			// upper-case letters.
			if(passLen > 1) {
				upperCaseCount = sRnd.nextInt(passLen);
				while(upperCaseCount == 0) {
					upperCaseCount = sRnd.nextInt(passLen);
				}
			}
			else {
				// A one-letter mixed password is a single upper-case letter.
				upperCaseCount = passLen;
			}
			while (len < passLen) {
				char c;
				if(len < upperCaseCount) {
					c = generateUpperCaseChar(excludeText);
					sb.append(c);
				}
				else {
					c = generateLowerCaseChar(excludeText);
					sb.append(c);
				}
				len++;
			}
			// Upper-case letters are appended first, so the shuffle is needed to avoid a
			// predictable upper-then-lower layout.
			password = shuffleString(sb);
		}
		return password.toString();
	}
	
	/**
	 * To shuffle the each and every character in the string
	 * @param sb - String builder
	 * @return return the shuffled string builder
	 */
    private static StringBuilder shuffleString(StringBuilder sb )
    {
    	String pwdString = sb.toString();
    	List<Character> charList = new ArrayList<Character>();
    	for(char ch : pwdString.toCharArray()) {
    		charList.add(ch);
    	}
		// Uses Collections.shuffle's default random source rather than sRnd.
		Collections.shuffle(charList);
		sb = new StringBuilder();
		for (Character ch: charList) {
			sb.append(ch.charValue());
		}
        return sb;
    }
	
	/**
	 * To generate the lower case character for the password
	 * 
	 * @param excludeText - restricted text
	 * @return - return the character from the lower alphabet
	 */
	private static char generateLowerCaseChar(String excludeText) {
		char c = ALPHALOWER[sRnd.nextInt(ALPHALOWER.length)];
		// Retries until the letter is not in excludeText; if every letter of the alphabet is
		// excluded this loops forever, and the same holds for the other character generators.
		while(isExcludeChar(c, excludeText)) {
			c = ALPHALOWER[sRnd.nextInt(ALPHALOWER.length)];
		}
		return c;
	}
	
	/**
	 * To generate the upper case character for the password
	 * @param excludeText - restricted text
	 * @return - return the character from the upper alphabet
	 */
	private static char generateUpperCaseChar(String excludeText) {
		char c = ALPHAUPPER[sRnd.nextInt(ALPHAUPPER.length)];
		while(isExcludeChar(c, excludeText)) {
			c = ALPHAUPPER[sRnd.nextInt(ALPHAUPPER.length)];
		}
		return c;
	}
	
	/**
	 * To check the character is allows or not
	 * 
	 * @param c - character to check
	 * @param excludeText - restricted text string
	 * @return return true if the character is matched with exclude text characters
	 */
	private static boolean isExcludeChar(char c, String excludeText) {
		// Matches per character, so excludeText acts as a set of forbidden characters, not a
		// forbidden substring.
		if(excludeText.indexOf(c) != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * To generate password with only numbers for the given length of the characters
	 * 
	 * @param passLen - Password length
	 * @param excludeText - Restricted text
	 * @return return the password
	 */
	private static String generateOnlyNumbers(int passLen, String excludeText) {
		StringBuilder password = new StringBuilder();
		int len = 0;
		
		while (len < passLen) {
			char c = generateNumerals(excludeText);
			password.append(c);
			len++;
		}
		return password.toString();
	}
	
	/**
	 * To generate the numeric character for the password
	 * 
	 * @param excludeText - restricted text
	 * @return - return the character from the numerals
	 */
	private static char generateNumerals(String excludeText) {
		char c = NUMERIC[sRnd.nextInt(NUMERIC.length)];
		while(isExcludeChar(c, excludeText)) {
			c = NUMERIC[sRnd.nextInt(NUMERIC.length)];
		}
		return c;
	}
	
	/**
	 * To generate password with only special characters for the given length of the characters
	 * 
	 * @param passLen - Password length
	 * @param excludeText - Restricted text
	 * @return return the password
	 */
	private static String generateOnlySplChars(int passLen, String excludeText) {
		StringBuilder password = new StringBuilder();
		int len = 0;
		
		while (len < passLen) {
			char c = generateSplChars(excludeText);
			password.append(c);
			len++;
		}
		return password.toString();
	}
	
	/**
	 * To generate the special character for the password
	 * 
	 * @param excludeText - restricted text
	 * @return - return the character from the special chars
	 */
	private static char generateSplChars(String excludeText) {
		char c = SPLCHAR[sRnd.nextInt(SPLCHAR.length)];
		while(isExcludeChar(c, excludeText)) {
			c = SPLCHAR[sRnd.nextInt(SPLCHAR.length)];
		}
		return c;
	}
	
	/**
	 * 
	 * @param passLen - password length
	 * @param noOfSplChars - number of special chars
	 * @param noOfNumerals - number of numerals
	 * @param startWithLetter - Start string with letter
	 * @param caseSensitive - Character case option
	 * @param excludeText - Restricted text
	 * @return - generated password string
	 */
	public static synchronized String generateRandomString(int passLen, int noOfSplChars, int noOfNumerals, boolean startWithLetter, String caseSensitive, String excludeText) {
		StringBuilder password = new StringBuilder();
		int len = 0;
		int splCharsCount = 0;
		int numeralsCount = 0;
		
		//To increment the pointer for alphabet
		if(startWithLetter) {
			// Reserves one position for the leading letter, which is inserted only after the
			// shuffle so that it stays first.
			len++;
		}
		
		//To include special characters in password
		while(splCharsCount < noOfSplChars) {
			char c = generateSplChars(excludeText);
			password.append(c);
			len++;
			splCharsCount++;
		}
		
		//To include numerals in password
		while(numeralsCount < noOfNumerals) {
			char c = generateNumerals(excludeText);
			password.append(c);
			len++;
			numeralsCount++;
		}
		
		//To include remaining string length to be completed with lower/upper case alphabets  
		int remainingLen = passLen - len; 
		if(remainingLen > 0) {
			String passwordString = generateOnlyAlphabets(remainingLen, caseSensitive, excludeText);
			password.append(passwordString);
		}
		password = shuffleString(password);
		
		if(startWithLetter) {
			char startLetter;
			// Only "upper" gives an upper-case start; "mixed" and "lower" both start with a
			// lower-case letter.
			if(caseSensitive.equalsIgnoreCase("upper")) { 
				startLetter = generateUpperCaseChar(excludeText);
			}
			else {
				startLetter = generateLowerCaseChar(excludeText);
			}
			password.insert(0,startLetter);
		}
		return password.toString();
	}
	
	/**
	 * To get the password length between this min and max
	 * 
	 * @param minPassLen - Minimum password length allowed from password policy
	 * @param maxPassLen - Maximum password length allowed from password policy
	 * @return - the chosen password length
	 */
	public static int getPasswordLength(int minPassLen, int maxPassLen) {
		int passLen = -1;
		int defaultPasswordLength = 10;
		// Equal bounds skip the random draw and always return that length.
		if(minPassLen == maxPassLen) {
			return minPassLen;
		}
		// Draws from 0 to maxPassLen inclusive and rejects values below the minimum; minPassLen
		// above maxPassLen never terminates, and a negative maxPassLen throws.
		passLen = sRnd.nextInt(maxPassLen+1);
		while(passLen < minPassLen) {
			passLen = sRnd.nextInt(maxPassLen+1);
		}
		return passLen;
	}
}
