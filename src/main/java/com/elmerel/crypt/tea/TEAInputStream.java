/*
 * Wraps a stream of ciphertext and decrypts it one 8-byte block at a time, returning plaintext
 * bytes one by one; an optional expected byte count ends reading before pad bytes in the last
 * block.
 */
package com.elmerel.crypt.tea;

import java.io.IOException;
import java.io.InputStream;

public class TEAInputStream extends InputStream {

	private TEA _tea = null;
	private byte[] _buffer = new byte[8];
	/**
	 * The value 8 marks the buffer as used up, so the first read fetches a block.
	 */
	private int _nextByte = 8;
	/**
	 * -1 means no limit.
	 */
	private long _remainingBytes = -1;
	private InputStream _in = null;
	
	public TEAInputStream(TEA tea, InputStream in) {
		_in = in;
		_tea = tea;
	}
	
	public TEAInputStream(TEA tea, InputStream in, long expectedBytes) {
		this(tea, in);
		_remainingBytes = expectedBytes;
	}
	
	public synchronized int read() throws IOException {
		if (_remainingBytes != -1) {
			if (_remainingBytes == 0) {
				return -1;
			}

			_remainingBytes--;
		}
		
		if (_nextByte == 8) {
			if (!readAhead()) {
				return -1;
			}
		}
		
		return _buffer[_nextByte++] & 0xFF;
	}
	
	public synchronized int available() throws IOException {
		return 8 - _nextByte;
	}
	
	public boolean markSupported() {
		return false;
	}
	
	public void close() throws IOException {
		_in.close();
	}
	
	private synchronized boolean readAhead() throws IOException {
		int read;
		int more;
		
		read = _in.read(_buffer);
		
		if (-1 == read) {
			return false;
		}
		
		// Keeps reading until a full block is in or the stream ends.
		while (read < 8 && -1 != (more = _in.read(_buffer, read, 8 - read))) {
			read += more;
		}
		
		if (8 != read) {
			throw new IOException("Expected 8 bytes, found " + read);
		}
		
		_buffer = _tea.decrypt(_buffer);
		_nextByte = 0;
		
		return true;
	}
	
}
