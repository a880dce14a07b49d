package com.calvodex.o365.server.common;

/**
 * Generates passwords for a password policy; the character sets and the generation are those of
 * the product's common password generator.
 */
public class PasswordGenerator {

	public static final char[] numeric = com.adventnet.sym.adsm.common.server.security.PasswordGenerator.NUMERIC;
	public static final char[] alpha_lower = com.adventnet.sym.adsm.common.server.security.PasswordGenerator.ALPHALOWER;
	public static final char[] alpha_upper = com.adventnet.sym.adsm.common.server.security.PasswordGenerator.ALPHAUPPER;

	private static final PasswordGenerator INSTANCE = new PasswordGenerator();

	public static PasswordGenerator getInstance() {
		return INSTANCE;
	}

	public String generatePassword(int minLength, int maxLength, int noOfSplChars, int noOfNumerals, boolean startWithLetter, boolean useDictWords, String caseOption, String excludeText) {
		return com.adventnet.sym.adsm.common.server.security.PasswordGenerator.generatePassword(minLength, maxLength, noOfSplChars, noOfNumerals, startWithLetter, useDictWords, caseOption, excludeText);
	}
}
