/*
 * Implements a 64-bit block cipher with a 128-bit key held as four ints, running 32 cycles of
 * shift, xor and add rounds per block. Byte and String inputs are packed big-endian into ints and
 * padded to an even int count. They are then encrypted pair by pair through encrypt64bits and
 * unpacked back to bytes. Decryption runs the same path in reverse through decrypt64bits,
 * optionally trimming pad bytes or ints. The key must be set before any encrypt or decrypt call,
 * since the no-argument constructor leaves _key null. Padding draws on the shared _random, so
 * equal inputs that need padding can give different ciphertext in their last block.
 */
package com.elmerel.crypt.tea;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

public class TEA {

	// _random used for padding if needed
	private Random _random = new Random();

	// number of cycles used in encryption/decryption
	private int _cycles = 32;
	/**
	 * Added to the running sum once per cycle; encryption and decryption must use the same value.
	 */
	private int _delta = 0x9e3779b9;
	// value of the running sum after all cycles, starting point for decryption
	private int _sum = _delta * _cycles;

	/**
	 * a set of four ints as the encryption key
	 */
	private int[] _key = null;

	/**
	 * Leaves the key unset; setKey must be called before any encryption or decryption, or the
	 * rounds throw NullPointerException on _key.
	 */
	public TEA() {
		
	}

	/**
	 * constructor for providing a 128 bit key in BigInteger form
	 * 
	 * @param key the 128 bit integer, taken as its 16 byte big-endian form if it is not negative
	 * @throws IllegalArgumentException if the key is wider than 128 bits, or is negative and its byte array is not 16 bytes 
	 */
	public TEA(BigInteger key) throws IllegalArgumentException {
		if (key.signum() >= 0 && key.bitLength() <= 128) {
			// Setting bit 128 makes toByteArray return exactly 17 bytes with a leading 0x01, so
			// bytes 1 to 16 are the value left-padded with zeros; for key 1 that gives fifteen
			// zero bytes then 0x01.
			setKey(Arrays.copyOfRange(key.setBit(128).toByteArray(), 1, 17));
		} else {
			// Negative or wider keys pass their raw two's-complement bytes, which setKey accepts
			// only when there are exactly 16.
			setKey(key.toByteArray());
		}
	}

	/**
	 * constructor for providing a 128 bit key in byte array form
	 * 
	 * @param key the 128 bit key as a 16 element byte array
	 * @throws IllegalArgumentException if the key length is not 16 bytes
	 */
	public TEA(byte[] key) throws IllegalArgumentException {
		setKey(key);
	}
	
	/**
	 * constructor for providing a 128 bit key in int array form
	 * 
	 * @param key the key as a 4 element integer array
	 */
	public TEA(int[] key) {
		setKey(key);
	}
	
	/**
	 * sets the encryption key
	 * @param key a 4 element int array representing the 128 bit key
	 */
	public void setKey(int[] key) {
		if (4 != key.length) {
			throw new IllegalArgumentException("Key length must be 4 ints, found " + key.length + ".");
		}
		// A copy is kept, so later changes to the caller's array do not alter the key.
		_key = new int[4];
		for (int i = 0; i < key.length; i++) {
			_key[i] = key[i];
		}
	}
	
	/**
	 * sets the encryption key
	 * 
	 * @param key a 16 element byte array representing the 128 bit key
	 */
	public void setKey(byte[] key) {
		if (16 != key.length) {
			throw new IllegalArgumentException("Key length must be 16 bytes, found " + key.length + ".");
		}
		_key = new int[4];
		for (int i = 0, j = 0; j < key.length; j += 4, i++) {
			// Packs each 4 bytes big-endian into one int, so bytes 0x12, 0x34, 0x56, 0x78 give
			// 0x12345678. The masks stop sign extension of the lower three bytes; the first byte
			// needs none because its extended high bits are shifted out.
			_key[i] = key[j] << 24 | (key[j + 1] & 0xFF) << 16 | (key[j + 2] & 0xFF) << 8 | key[j + 3] & 0xFF;
		}
	}

	/**
	 * encrypts one block (two ints) using the cipher key stored in the _key array
	 * 
	 * @param v 64 bits of plaintext as a long
	 * @return the two ints of ciphertext, the first derived from the upper 32 bits
	 */
	public final int[] encrypt64bits(long v) {
		// The mask and unsigned shift split the long so the upper 32 bits become the first int
		// passed on and the lower 32 bits the second.
		return encrypt64bits(new int[] { (int)((v & 0xFFFFFFFF00000000L) >>> 32),  (int)(v & 0x00000000FFFFFFFFL) });
	}
	
	/**
	 * encrypts one block given as two ints
	 * @param v1 first int of plaintext
	 * @param v2 second int of plaintext
	 * @return the two ints of ciphertext
	 */
	public final int[] encrypt64bits(int v1, int v2) {
		return encrypt64bits(new int[] { v1, v2 });
	}
	
	/**
	 * encrypts one block (two ints) using the cipher key stored in the _key array
	 * 
	 * @param v 64 bits of plaintext, the buffer as a 2 element int array {plaintext bits 31-0, plaintext bits 63-32}
	 * @return {ciphertext bits 31-0, ciphertext bits 63-32}
	 */
	public int[] encrypt64bits(int[] v) {
		int y = v[0];
		int z = v[1];
		int sum = 0;

		// Each cycle updates y from z and the current sum, then advances sum, then updates z from
		// the new y; the key word is chosen by the low two bits of sum for y and by bits 11 and 12
		// of sum for z.
		for (int n = _cycles; n > 0; n--) {
			// The >> is a signed shift, so z's sign bit fills the top five bits; decrypt64bits
			// uses the same shift, which keeps the two methods inverse.
			y += (((z << 4) ^ (z >> 5)) + z) ^ (sum + _key[sum & 3]);
			sum += _delta;
			z += (((y << 4) ^ (y >> 5)) + y) ^ (sum + _key[(sum >> 11) & 3]);
		}
		
		// The input array is left unchanged; a new pair is returned.
		return new int[] { y, z };
	}

	/**
	 * decrypts one block (two ints) using the cipher key stored in the _key array
	 * 
	 * @param v 64 bits of ciphertext as a long
	 * @return the two ints of plaintext, the first derived from the upper 32 bits
	 */
	public final int[] decrypt64bits(long v) {
		return decrypt64bits(new int[] { (int)((v & 0xFFFFFFFF00000000L) >>> 32),  (int)(v & 0x00000000FFFFFFFFL) });
	}
	
	/**
	 * decrypts one block given as two ints
	 * @param v1 first int of ciphertext
	 * @param v2 second int of ciphertext
	 * @return the two ints of plaintext
	 */
	public final int[] decrypt64bits(int v1, int v2) {
		return decrypt64bits(new int[] { v1, v2 });
	}
	
	/**
	 * decrypts one block (two ints) using the cipher key stored in the _key array
	 * 
	 * @param v 64 bits of ciphertext, the buffer as a 2 element int array
	 * @return {plaintext bits 31-0, plaintext bits 63-32}
	 */
	public int[] decrypt64bits(int[] v) {
		int y = v[0];
		int z = v[1];
		// Starts from the sum encryption ended with and walks it back, undoing each cycle's z
		// update and then its y update in reverse order.
		int sum = _sum;

		for (int n = _cycles; n > 0; n--) {

			// Java gives + higher precedence than ^, so this subtracts the same (shift mix + y) ^
			// (sum + key word) term that encryption added to z.
			z -= ((y << 4) ^ (y >> 5)) + y ^ sum + _key[(sum >> 11) & 3];
			sum -= _delta;
			y -= ((z << 4) ^ (z >> 5)) + z ^ sum + _key[sum & 3];
		}

		return new int[] { y, z };
	}

	/**
	 * Encrypts a string
	 * 
	 * The input string is encoded as a byte array using the system default encoding.
	 * The bytes are padded with zeroes to a whole number of ints and, if the int count
	 * is odd, one random int is added to fill the last block (8 bytes, 2 ints).
	 * The data is encrypted and converted into a byte array representing
	 * the ciphertext.  The original length should be retained in order to decrypt the contents.
	 * 
	 * @param data the String to encrypt
	 * @return byte array of ciphertext
	 */

	public byte[] encrypt(String data) {
		// getBytes() uses the platform default charset, so the matching decryptToString must run
		// under the same charset. For example, a 3-byte string packs into one int with a zero low
		// byte, which encrypt(int[]) pairs with a random int, giving 8 bytes of ciphertext.
		return intArrayToByteArray(encrypt(byteArrayToIntArray(data.getBytes())));
	}

	/**
	 * Encrypts a string
	 * 
	 * The input string is encoded as a byte array using the given encoding.
	 * The bytes are padded with zeroes to a whole number of ints and, if the int count
	 * is odd, one random int is added to fill the last block (8 bytes, 2 ints).
	 * The data is encrypted and converted into a byte array representing
	 * the ciphertext.  The original length should be retained in order to decrypt the contents.
	 * 
	 * @param data the String to encrypt
	 * @param enc the Encoding to use when encoding the String to a byte array.
	 * @return byte array of ciphertext
	 * @throws UnsupportedEncodingException
	 */
	public byte[] encrypt(String data, String enc) throws UnsupportedEncodingException {
		return intArrayToByteArray(encrypt(byteArrayToIntArray(data.getBytes(enc))));
	}

	/**
	 * Encrypts an array of bytes
	 * 
	 * The input byte array is padded with a number of random bytes to achieve an even multiple
	 * of the block size ( 8 bytes, 2 ints).  The input byte array is encrypted and converted
	 * into a byte array representing the ciphertext.  The pad length should be retained in order to
	 * decrypt the contents.
	 * 
	 * @param data the byte array to encrypt
	 * @return byte array of ciphertext
	 */
	public byte[] encrypt(byte[] data) {
		byte[] padded;
		// Counts the bytes needed to reach a multiple of 8: 13 bytes give (8 - 5) % 8 = 3, while
		// 16 bytes give (8 - 0) % 8 = 0, so aligned input gets no pad.
		int padsize = (8 - (data.length % 8)) % 8;

		if (padsize != 0) {
			padded = new byte[data.length + padsize];
			for (int i = 0; i < data.length; i++) {
				padded[i] = data[i];
			}

			byte[] pad = new byte[padsize];
			_random.nextBytes(pad);

			for (int i = 0; i < pad.length; i++) {
				padded[data.length + i] = pad[i];
			}

		} else {
			// Aligned input is passed on as is; the conversion below only reads it, so the
			// caller's array stays unchanged.
			padded = data;
		}

		return intArrayToByteArray(encrypt(byteArrayToIntArray(padded)));
	}

	/**
	 * Lowest level of encryption using integer arrays.
	 * 
	 * The input integer array is encrypted in blocks of 2.  If an array with an odd
	 * number of elements is encountered, a random element is added and that block gets encrypted too.
	 * 
	 * @param data the int array to encrypt
	 * @return int array of ciphertext
	 */
	public int[] encrypt(int[] data) {
		// may pad one more int if necessary
		int[] out = new int[data.length + (data.length % 2)];
		int v1;
		int v2;
		int[] ciph;

		// Steps over output pairs; for an odd input length the last step reads one past the end of
		// data.
		for (int i = 0; i < out.length; i += 2) {
			v1 = data[i];
			v2 = 0;
			
			// Only the final step of an odd-length input reaches the catch, where a random int
			// fills the second half of the block.
			try {
				v2 = data[i + 1];
			} catch (IndexOutOfBoundsException e) {
				v2 = _random.nextInt();
			}

			ciph = this.encrypt64bits(v1, v2);
			out[i] = ciph[0];
			out[i + 1] = ciph[1];
		}

		return out;
	}

	/**
	 * Decrypts a byte array back into a String
	 *
	 * The byte array is converted into an integer array and decrypted.  
	 * 
	 * @param data the byte array to decrypt
	 * @param len how many bytes to keep, should always be the original length of the String before padding
	 * @return String with decrypted data
	 */
	public String decryptToString(byte[] data, int len) {
		// new String(bytes, 0, len) throws if len exceeds the decrypted length, which equals the
		// ciphertext length; bytes past len, including zero or random padding, are dropped.
		return new String(intArrayToByteArray(decrypt(byteArrayToIntArray(data))), 0, len);
	}

	/**
	 * Decrypts a byte array back into a String
	 *
	 * The byte array is converted into an integer array and decrypted.  
	 * 
	 * @param data the byte array to decrypt
	 * @param len how many bytes to keep, should always be the original length of the String before padding
	 * @param enc the Encoding to use when converting the decrypted byte array to a String
	 * @return String with decrypted data
	 * @throws UnsupportedEncodingException
	 */
	public String decryptToString(byte[] data, int len, String enc) throws UnsupportedEncodingException {
		return new String(intArrayToByteArray(decrypt(byteArrayToIntArray(data))), 0, len, enc);
	}
	
	/**
	 * decrypts a byte array without stripping off any padding
	 * 
	 * @param data the byte array of ciphertext
	 * @return byte array of plaintext
	 */
	public final byte[] decrypt(byte[] data) {
		return decrypt(data, 0);
	}
	
	/**
	 * decrypts a byte array, shaving off last padsize number of bytes
	 * 
	 * @param data the byte array of ciphertext
	 * @param padsize how many bytes to purge from end of array, should correspond with the padding 
	 * of the original data when encrypted
	 * 
	 * @return byte array of plaintext
	 */
	public byte[] decrypt(byte[] data, int padsize) {
		// The ciphertext must hold whole 8-byte blocks; a length that packs to an odd int count
		// makes decrypt(int[]) throw on its last pair.
		byte[] out = intArrayToByteArray(decrypt(byteArrayToIntArray(data)));
		
		// padsize must not exceed the decrypted length; with 16 ciphertext bytes and padsize 3,
		// the first 13 plaintext bytes are returned.
		if (padsize > 0) {
			byte[] trimmed = new byte[out.length - padsize];
			
			for (int i = 0; i < trimmed.length; i++) {
				trimmed[i] = out[i];
			}
			
			return trimmed;
		}
		
		return out;
	}
	
	/**
	 * decrypts an int array without stripping off any padding
	 * 
	 * @param data the int array buffer of ciphertext
	 * @return int array buffer of plaintext
	 */
	public final int[] decrypt(int[] data) {
		return decrypt(data, 0);
	}

	/**
	 * decrypts an int array, shaving off last padsize number of ints
	 * 
	 * @param data the int array of ciphertext
	 * @param padsize how many ints to purge from end of array, should correspond with the padding 
	 * of the original data when encrypted
	 * 
	 * @return int array of plaintext
	 */
	public int[] decrypt(int[] data, int padsize) {
		// The output matches the input length, and each pair is decrypted on its own; data needs
		// an even length, or data[i + 1] throws on the last step.
		int[] out = new int[data.length];
		int v1;
		int v2;
		int[] plain;
		
		for (int i = 0; i < out.length; i += 2) {
			v1 = data[i];
			v2 = data[i + 1];
			
			plain = this.decrypt64bits(v1, v2);
			out[i] = plain[0];
			out[i + 1] = plain[1];
		}
		
		// Here padsize counts ints, not bytes.
		if (padsize > 0) {
			int[] trimmed = new int[out.length - padsize];
			
			for (int i = 0; i < trimmed.length; i++) {
				trimmed[i] = out[i];
			}
			
			return trimmed;
		}
		
		return out;
	}

	/**
	 * Converts an array of integers into an array of bytes
	 * 
	 * @param data the int array to convert
	 * @return byte array of the data, big-endian
	 */
	protected byte[] intArrayToByteArray(int[] data) {
		byte[] out = new byte[data.length * 4];
		for (int i = 0, j = 0; i < data.length; i++) {
			// Writes big-endian with unsigned shifts, so 0x12345678 becomes 0x12, 0x34, 0x56,
			// 0x78; this is the inverse of byteArrayToIntArray for lengths that are multiples of
			// 4.
			out[j++] = (byte) ((data[i] >>> 24) & 0xFF);
			out[j++] = (byte) ((data[i] >>> 16) & 0xFF);
			out[j++] = (byte) ((data[i] >>> 8) & 0xFF);
			out[j++] = (byte) (data[i] & 0xFF);
		}

		return out;
	}

	/**
	 * Converts an array of bytes into an array of integers
	 * 
	 * If the byte array length is not a multiple of 4, the
	 * last int is padded with zeroes.
	 * 
	 * @param data the byte array to convert
	 * @return int array of padded data
	 */
	protected int[] byteArrayToIntArray(byte[] data) {
		// Rounds the int count up: 6 bytes give 1 + 1 = 2 ints.
		int[] out = new int[(data.length / 4) + (data.length % 4 > 0? 1: 0)];
		int j = 0;
		
		for (int i = 0; i < out.length; i++) {
			// When the bytes run out partway through an int, the read past the end throws and the
			// remaining low bytes stay zero; for 6 bytes, the second int gets bytes 4 and 5 in its
			// top 16 bits.
			try {
				out[i] |= (data[j++] & 0xFF) << 24;
				out[i] |= (data[j++] & 0xFF) << 16;
				out[i] |= (data[j++] & 0xFF) << 8;
				out[i] |= data[j++] & 0xFF;
			} catch (ArrayIndexOutOfBoundsException e) {
				// end of data reached, remaining bytes of the last int stay zero
			}
		}
		
		return out;
	}

	public static final String getVersionString() {
		return "@VERSION@ [@BUILDTS@]";
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks until read returns -1; the stream is
	 * not closed here, so the caller still owns it.
	 */
	protected static byte[] readIntoByteArray(InputStream in) throws IOException {
		byte[] data;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int len;
		
		len = in.read(bytes);
		while (len != -1) {
			bos.write(bytes, 0, len);
			len = in.read(bytes);
		}
		
		data = bos.toByteArray();
		bos.close();
		
		return data;
	}
	
}
