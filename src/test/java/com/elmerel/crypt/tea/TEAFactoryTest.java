/*
 * Checks that a keyed pool built on TEAFactory hands out, for a BigInteger key, a cipher that
 * encrypts a 64-bit block exactly as a TEA built directly from that key.
 */
package com.elmerel.crypt.tea;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.junit.Test;

public class TEAFactoryTest {

	@Test
	public void poolHandsOutACipherForTheKey() throws Exception {
		BigInteger key = new BigInteger("0123456789abcdef0123456789abcdef", 16);
		KeyedObjectPool pool = new GenericKeyedObjectPool(new TEAFactory());
		TEA tea = (TEA)pool.borrowObject(key);
		assertArrayEquals(new TEA(key).encrypt64bits(42L), tea.encrypt64bits(42L));
		pool.returnObject(key, tea);
		pool.close();
	}
}
