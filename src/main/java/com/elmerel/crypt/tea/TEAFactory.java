/*
 * Builds pooled TEA instances, each keyed by the BigInteger key it holds.
 */
package com.elmerel.crypt.tea;

import java.math.BigInteger;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

public class TEAFactory extends BaseKeyedPoolableObjectFactory {

	public Object makeObject(Object key) {
		return new TEA((BigInteger)key);
	}
}
