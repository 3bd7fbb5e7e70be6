/*
 * Checks TEA's block, array and string methods: a 64-bit block gives the same cipher whether
 * passed as one long, two ints or an int array, every key form (ints, bytes, BigInteger, setKey)
 * yields the same cipher, keys that are not 128 bits are refused, and strings, byte arrays and odd
 * int arrays are padded to whole blocks and decrypted back.
 */
package com.elmerel.crypt.tea;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

public class TEATest {

	private static final String HEX_KEY = "0123456789abcdef0123456789abcdef";
	/**
	 * The same 128 bits as HEX_KEY, split into four 32-bit words, most significant first.
	 */
	private static final int[] INT_KEY = { 0x01234567, 0x89abcdef, 0x01234567, 0x89abcdef };

	private TEA _tea = new TEA(INT_KEY);

	@Test
	public void blockRoundTripsAndEveryKeyFormGivesTheSameCipher() {
		// The long is split high word first, matching the two-int and array forms below.
		int[] cipher = _tea.encrypt64bits(0x0011223344556677L);
		assertArrayEquals(cipher, _tea.encrypt64bits(0x00112233, 0x44556677));
		assertArrayEquals(cipher, _tea.encrypt64bits(new int[] { 0x00112233, 0x44556677 }));
		assertFalse(cipher[0] == 0x00112233 && cipher[1] == 0x44556677);
		assertArrayEquals(new int[] { 0x00112233, 0x44556677 }, _tea.decrypt64bits(cipher[0], cipher[1]));
		assertArrayEquals(new int[] { 0x00112233, 0x44556677 },
				_tea.decrypt64bits((long)cipher[0] << 32 | cipher[1] & 0xFFFFFFFFL));

		// The first byte is 0x01, so toByteArray adds no sign byte and returns exactly 16 bytes.
		byte[] bytes = new BigInteger(HEX_KEY, 16).toByteArray();
		TEA later = new TEA();
		later.setKey(INT_KEY);
		for (TEA other : new TEA[] { new TEA(bytes), new TEA(new BigInteger(HEX_KEY, 16)), later }) {
			assertArrayEquals(cipher, other.encrypt64bits(0x0011223344556677L));
		}
		// a BigInteger key with its top bit set or with a leading zero byte is still a 128 bit key
		assertArrayEquals(new TEA(new int[] { 0xf1234567, 0, 0, 1 }).encrypt64bits(1L),
				new TEA(new BigInteger("f1234567000000000000000000000001", 16)).encrypt64bits(1L));
		assertArrayEquals(new TEA(new int[] { 0x00234567, 0, 0, 1 }).encrypt64bits(1L),
				new TEA(new BigInteger("234567000000000000000000000001", 16)).encrypt64bits(1L));
	}

	@Test
	public void keyOfWrongLengthIsRefused() {
		// 15 bytes, 3 words, and 2^128, which needs 129 bits, are all one step off 128 bits.
		assertThrows(IllegalArgumentException.class, () -> new TEA(new byte[15]));
		assertThrows(IllegalArgumentException.class, () -> new TEA(new int[3]));
		assertThrows(IllegalArgumentException.class, () -> new TEA(BigInteger.ONE.shiftLeft(128)));
	}

	@Test
	public void stringRoundTrips() throws Exception {
		String text = "Grüße, 東京 — naïve";
		byte[] cipher = _tea.encrypt(text, "UTF-8");
		assertEquals(0, cipher.length % 8);
		assertFalse(new String(cipher, "UTF-8").startsWith("Gr"));
		// The multi-byte characters make the UTF-8 length larger than text.length(), so the byte
		// count must be passed.
		assertEquals(text, _tea.decryptToString(cipher, text.getBytes("UTF-8").length, "UTF-8"));
		assertEquals("plain", _tea.decryptToString(_tea.encrypt("plain"), 5));
	}

	@Test
	public void byteArrayIsPaddedToWholeBlocksAndComesBack() {
		byte[] data = "thirteen byte".getBytes();
		byte[] cipher = _tea.encrypt(data);
		assertEquals(16, cipher.length);
		assertFalse(new String(cipher).startsWith("thirteen"));
		// Unlike decryptToString, decrypt takes the pad count: 13 bytes fill 16, so 3 are dropped.
		assertArrayEquals(data, _tea.decrypt(cipher, 16 - data.length));
	}

	@Test
	public void oddIntArrayIsPaddedAndComesBack() {
		int[] data = { 1, 2, 3 };
		int[] cipher = _tea.encrypt(data);
		// A block holds two ints, so three ints become four, with a pad of one.
		assertEquals(4, cipher.length);
		assertFalse(cipher[0] == 1 && cipher[1] == 2);
		assertArrayEquals(data, _tea.decrypt(cipher, 1));
	}

	@Test
	public void versionStringHoldsTheBuildsVersion() {
		String version = TEA.getVersionString();
		// The test run must set project.version; without it the expected prefix becomes "null [".
		assertTrue(version, version.startsWith(System.getProperty("project.version") + " ["));
		assertFalse(version, version.contains("@"));
	}
}
