package com.calvodex.ads.fw.ids.selfservice.passwordpolicy;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Makes random passwords for new accounts. The default policy (id 0) asks for 14 characters with
 * at least two each of upper-case letters, lower-case letters, digits and special characters,
 * starting with a letter and not containing the given text (e.g. the user's name).
 */
public class PasswordGenerator {

    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
    private static final String DIGITS = "23456789";
    private static final String SPECIAL = "!@#$%^&*-_=+?";
    private static final int DEFAULT_LENGTH = 14;
    private static final int MIN_EACH = 2;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateRandomPassword(String excludeText, Long passwordPolicyId) {
        String password;
        do {
            password = generate(DEFAULT_LENGTH);
        } while (containsText(password, excludeText));
        return password;
    }

    private static String generate(int length) {
        List<Character> chars = new ArrayList<>();
        for (int i = 0; i < MIN_EACH; i++) {
            chars.add(pick(UPPER));
            chars.add(pick(LOWER));
            chars.add(pick(DIGITS));
            chars.add(pick(SPECIAL));
        }
        String all = UPPER + LOWER + DIGITS + SPECIAL;
        while (chars.size() < length - 1) {
            chars.add(pick(all));
        }
        Collections.shuffle(chars, RANDOM);
        StringBuilder password = new StringBuilder(length);
        password.append(pick(UPPER + LOWER));
        for (char c : chars) {
            password.append(c);
        }
        return password.toString();
    }

    private static char pick(String from) {
        return from.charAt(RANDOM.nextInt(from.length()));
    }

    private static boolean containsText(String password, String text) {
        return text != null && text.length() >= 3
                && password.toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));
    }
}
