package com.adventnet.sym.adsm.common.server.automation.orchestration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side encryption of secrets for the password vault: AES-256 in counter mode, the form
 * the vault reads back with the organisation key. The key is the passphrase's UTF-8 bytes (zero
 * padded to 32) used to encrypt their own first block, that block taken twice; the counter block
 * starts with an 8 byte nonce (milliseconds, random, seconds) and ends with the block number.
 * The result is the base64 of the nonce followed by the encrypted text.
 */
public class Crypto
{
	private static final int BLOCK_SIZE = 16;
	private static final int KEY_BYTES = 32;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String aesEncrypt(String plainText, String passphrase) throws GeneralSecurityException
	{
		byte[] pwBytes = new byte[KEY_BYTES];
		byte[] pw = passphrase.getBytes(StandardCharsets.UTF_8);
		// Longer passphrases are cut at 32 UTF-8 bytes; a character outside ASCII takes two to
		// four of them.
		System.arraycopy(pw, 0, pwBytes, 0, Math.min(pw.length, KEY_BYTES));
		Cipher keyCipher = Cipher.getInstance("AES/ECB/NoPadding");
		keyCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pwBytes, "AES"));
		// Only the first 16 of the 32 bytes are encrypted; both halves of the key are that one
		// block.
		byte[] firstBlock = keyCipher.doFinal(pwBytes, 0, BLOCK_SIZE);
		byte[] key = new byte[KEY_BYTES];
		System.arraycopy(firstBlock, 0, key, 0, BLOCK_SIZE);
		System.arraycopy(firstBlock, 0, key, BLOCK_SIZE, KEY_BYTES - BLOCK_SIZE);

		long now = System.currentTimeMillis();
		long nonceMs = now % 1000;
		long nonceSec = now / 1000;
		int nonceRnd = RANDOM.nextInt(0xffff);
		byte[] counterBlock = new byte[BLOCK_SIZE];
		// Little-endian: now = 5123 gives bytes 0-1 = 7B 00 (123 ms) and bytes 4-7 = 05 00 00 00
		// (5 s); the random value fills bytes 2-3.
		for (int i = 0; i < 2; i++) {
			counterBlock[i] = (byte) ((nonceMs >>> (i * 8)) & 0xff);
			counterBlock[i + 2] = (byte) ((nonceRnd >>> (i * 8)) & 0xff);
		}
		for (int i = 0; i < 4; i++) {
			counterBlock[i + 4] = (byte) ((nonceSec >>> (i * 8)) & 0xff);
		}

		// Null encrypts like empty text; the result is then just the 8 nonce bytes, 12 base64
		// characters.
		byte[] text = (plainText == null ? "" : plainText).getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[8 + text.length];
		System.arraycopy(counterBlock, 0, out, 0, 8);

		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// Rounds up: 20 bytes take 2 blocks.
		int blockCount = (text.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
		for (int b = 0; b < blockCount; b++) {
			// Bytes 8-11 are zero and bytes 12-15 hold the block number big-endian, so block 1 is
			// 00 00 00 01.
			for (int c = 0; c < 4; c++) {
				counterBlock[15 - c] = (byte) ((b >>> (c * 8)) & 0xff);
				counterBlock[11 - c] = 0;
			}
			byte[] keyStream = cipher.doFinal(counterBlock);
			// The last block may be short: of 20 bytes, block 1 uses 4 bytes of key stream.
			int blockLength = Math.min(BLOCK_SIZE, text.length - b * BLOCK_SIZE);
			for (int i = 0; i < blockLength; i++) {
				out[8 + b * BLOCK_SIZE + i] = (byte) (keyStream[i] ^ text[b * BLOCK_SIZE + i]);
			}
		}
		return Base64.getEncoder().encodeToString(out);
	}
}
