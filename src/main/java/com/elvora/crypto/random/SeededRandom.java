/*
 * Wraps java.util.Random behind a seed constructor and nextInt, so the algorithm of
 * java.util.Random fixes the sequence for each seed.
 */
package com.elvora.crypto.random;

import java.util.Random;

/**
 * Deterministic generator: the same seed always gives the same sequence (KeyGenerator seeds it
 * with a time window, so both sides of a token derive the same key words).
 */
public class SeededRandom {

	private final Random random;

	public SeededRandom(long seed) {
		random = new Random(seed);
	}

	public int nextInt() {
		return random.nextInt();
	}
}
