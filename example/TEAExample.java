/*
 * Command-line demo that takes a 128-bit key as hex and a text, borrows a TEA for that key from a
 * keyed pool built on TEAFactory, and round-trips the UTF-8 text twice: once with the array
 * methods, once through TEAOutputStream and TEAInputStream over in-memory buffers. The writer must
 * be closed before its pad or length are read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

import com.elmerel.crypt.tea.TEA;
import com.elmerel.crypt.tea.TEAFactory;
import com.elmerel.crypt.tea.TEAInputStream;
import com.elmerel.crypt.tea.TEAOutputStream;

/**
 * encrypts a text with a pooled TEA, once as a String and once through the streams
 */
public class TEAExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: TEAExample <key as 32 hex digits> <text>");
			return;
		}
		KeyedObjectPool pool = new GenericKeyedObjectPool(new TEAFactory());
		try {
			BigInteger key = new BigInteger(args[0], 16);
			TEA tea = (TEA)pool.borrowObject(key);
			byte[] text = args[1].getBytes("UTF-8");

			byte[] cipher = tea.encrypt(args[1], "UTF-8");
			// The width is two hex digits per byte, e.g. "%032x" for 16 bytes, so leading zero
			// bytes still print; signum 1 keeps a set top bit from reading as negative.
			System.out.println("ciphertext: " + String.format("%0" + cipher.length * 2 + "x", new BigInteger(1, cipher)));
			// The byte length, not the character count, trims the padding.
			System.out.println("decrypted:  " + tea.decryptToString(cipher, text.length, "UTF-8"));

			ByteArrayOutputStream sink = new ByteArrayOutputStream();
			TEAOutputStream out = new TEAOutputStream(tea, sink);
			out.write(text);
			out.close();
			// Passing the written length stops the reader from returning the zero bytes that fill
			// the last block.
			InputStream in = new TEAInputStream(tea, new ByteArrayInputStream(sink.toByteArray()), out.getLength());
			System.out.println("stream:     " + sink.size() + " bytes, pad " + out.getPad() + ": "
					+ new String(in.readAllBytes(), "UTF-8"));
			pool.returnObject(key, tea);
		} catch (IllegalArgumentException e) {
			// A bad hex key surfaces here as NumberFormatException, a subclass of
			// IllegalArgumentException.
			System.out.println(e.getMessage());
		}
		pool.close();
		System.out.println("version:    " + TEA.getVersionString());
	}
}
