/*
 * Collects written bytes into 8-byte blocks, encrypting and writing out each full block; close
 * encrypts the final partial block, records its pad count and closes the wrapped stream.
 */
package com.elmerel.crypt.tea;

import java.io.IOException;
import java.io.OutputStream;

public class TEAOutputStream extends OutputStream {

	private byte[] _buffer = new byte[8];
	private int _nextByte = 0;
	/**
	 * Stays -1 until close runs, which also makes a second close do nothing.
	 */
	private byte _pad = -1;
	private long _length = 0;

	private TEA _tea = null;
	private OutputStream _out = null;

	public TEAOutputStream(TEA tea, OutputStream out) {
		_out = out;
		_tea = tea;
	}

	public synchronized void write(int b) throws IOException {
		_buffer[_nextByte] = (byte)b;
		_nextByte++;
		_length++;

		if (8 == _nextByte) {
			flushBuffer();
		}
	}

	public synchronized void close() throws IOException {
		if (-1 != _pad) {
			return;
		}
		// 13 bytes written leave _nextByte at 5, so pad is 3; with 16 bytes it is 0 and nothing
		// more is written.
		_pad = (byte)((8 - _nextByte) % 8);
		flushBuffer();
		_out.close();
	}

	public synchronized void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(b[i]);
		}
	}

	public synchronized void flush() throws IOException {
		_out.flush();
	}

	public synchronized byte getPad() {
		if (-1 == _pad) {
			throw new IllegalStateException("Close first");
		}

		return _pad;
	}

	public synchronized long getLength() {
		return _length;
	}

	private synchronized void flushBuffer() throws IOException {
		if (_nextByte > 0) {
			byte[] encrypted = _tea.encrypt(_buffer);

			for (int i = 0; i < encrypted.length; i++) {
				_out.write(encrypted[i]);
				// Zeroing lets a later partial block end in zeros.
				_buffer[i] = 0;
			}
			
			_nextByte = 0;
		}
	}
}
