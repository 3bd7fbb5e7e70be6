/*
 * Checks TEAOutputStream and TEAInputStream together: written data is padded with zeros to whole
 * 8-byte blocks, is returned unpadded only when the reader gets the writer's length, survives an
 * underlying stream that returns short reads, and a ciphertext ending inside a block makes the
 * reader fail.
 */
package com.elmerel.crypt.tea;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class TEAStreamTest {

	private TEA _tea = new TEA(new int[] { 1, 2, 3, 4 });

	@Test
	public void streamRoundTripsWithAndWithoutExpectedLength() throws IOException {
		byte[] data = "nineteen bytes long".getBytes();
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		TEAOutputStream out = new TEAOutputStream(_tea, sink);
		out.write(data);
		// The pad is not known until close fills the last block, so asking earlier throws.
		assertThrows(IllegalStateException.class, out::getPad);
		out.close();
		// a second close, as a wrapping stream may do, keeps the pad
		out.close();
		byte[] cipher = sink.toByteArray();

		// 19 bytes round up to three 8-byte blocks, 24 bytes, leaving a pad of 5.
		assertEquals(24, cipher.length);
		assertEquals(5, out.getPad());
		assertEquals(19, out.getLength());
		assertFalse(new String(cipher).startsWith("nineteen"));
		assertArrayEquals(data, TEA.readIntoByteArray(new TEAInputStream(_tea, new ByteArrayInputStream(cipher), out.getLength())));
		// without the expected length the zero bytes that filled the last block come back too
		assertArrayEquals(Arrays.copyOf(data, 24), TEA.readIntoByteArray(new TEAInputStream(_tea, new ByteArrayInputStream(cipher))));
		// an underlying stream that hands out fewer than 8 bytes per read, as pipes and sockets do
		InputStream trickle = new ByteArrayInputStream(cipher) {
			// Capping every read at 3 bytes checks that the reader gathers a full block across
			// several underlying reads.
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		assertArrayEquals(data, TEA.readIntoByteArray(new TEAInputStream(_tea, trickle, out.getLength())));
	}

	@Test
	public void ciphertextCutInsideABlockIsRefused() {
		// Encrypting 8 zero bytes gives one block; keeping 5 of its bytes leaves a partial block,
		// which the first read refuses.
		byte[] cut = Arrays.copyOf(_tea.encrypt(new byte[8]), 5);
		assertThrows(IOException.class, new TEAInputStream(_tea, new ByteArrayInputStream(cut))::read);
	}
}
