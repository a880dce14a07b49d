/*
 * Builds persistence Rows from the attributes of XML elements, decrypting each column listed in
 * the secureColumn attribute. Values are hex-decoded and then decrypted with AES/CBC/PKCS5Padding
 * using a fixed key and IV. Only the listed columns are set on the row.
 */
package com.calvodex.ads.startup.util;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.XmlRowTransformer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xml.sax.Attributes;

@Deprecated
public class SCHARRowTransformer implements XmlRowTransformer {

	public static Logger out = Logger.getLogger(SCHARRowTransformer.class.getName());

	/**
	 * Without secureColumn, an empty row for the table is returned. On any failure, the row filled
	 * so far is returned, or null if the failure came before it was created.
	 */
	public Row createRow(String tableName, Attributes attrs) {
		out.log(Level.INFO, "Transforming row for {0}", tableName);
		Row row = null;
		try {
			String columns = attrs.getValue("secureColumn");
			if (columns == null) {
				return new Row(tableName);
			} else {

				// "a , b" splits into "a" and "b". A listed column missing from the attributes
				// makes decryption fail.
				String[] secureColumns = columns.split("\\s*,\\s*");
				row = new Row(tableName);
				for (String secureColumn : secureColumns) {
					String encryptedVal = attrs.getValue(secureColumn);
					String decryptedVal = decryptAES(encryptedVal);
					out.log(Level.FINE, "AES decrypted column {0}", secureColumn);
					row.set(secureColumn, decryptedVal);
				}
				out.log(Level.FINE, "Returning the row for {0}", tableName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	@Override
	public void setDisplayNames(String tableName, Map columnNameVsValues) {
	}

	@Override
	public void setColumnNames(String tableName, Map nodeNameVsValue) {
	}

	/**
	 * Reads two characters per byte, high nibble first, so "4f" gives 0x4f. An odd length throws
	 * on the last charAt, and a non-hex character throws NumberFormatException.
	 */
	private static byte[] hexToBytes(String b16str) {
		int len = b16str.length();
		byte[] out = new byte[len / 2];
		int j = 0;
		for (int i = 0; i < len; i += 2) {
			int c1 = hexDigitValue(b16str.charAt(i));
			int c2 = hexDigitValue(b16str.charAt(i + 1));
			int bt = (c1 << 4) | c2;
			out[j++] = (byte) bt;
		}
		return out;
	}

	private static int hexDigitValue(char c) {
		return Integer.decode("0x" + c);
	}
	
	public static String decryptAES(String cipherText) throws Exception {
		// The bytes of these strings are used directly as key and IV, so their byte lengths must
		// be a valid AES key size and 16 for the IV.
		String password = "AES_KEY_PLACEHOLDER_0123456789AB";
		String ivPassword = "IV_PLACEHOLDER16";

		SecretKeySpec secretKey = new SecretKeySpec(
				password.getBytes(StandardCharsets.UTF_8), "AES");
		IvParameterSpec ivParamSpec = new IvParameterSpec(ivPassword.getBytes());
		Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);

		byte[] dc = decryptionCipher.doFinal(hexToBytes(cipherText));

		return bytesToString(dc);
	}

	private static String bytesToString(byte[] bytes) {
		// Decodes with the platform default charset, whereas the key uses UTF-8.
		return new String(bytes);
	}
}
