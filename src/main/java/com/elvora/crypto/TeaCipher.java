/*
 * Encrypts and decrypts byte arrays with 32-round TEA under a 128-bit key built from the first 16
 * key bytes. encrypt packs the input big-endian into words after a length word, enciphers the word
 * pairs that follow, and returns every word as bytes. decrypt reverses these steps and trims the
 * result to the stored length. loadKey must run before the block methods, since they read the key
 * field it sets.
 */
package com.elvora.crypto;

public class TeaCipher
{

	private static final int ROUNDS     =  32;  // rounds per block

	private static final int DELTA      =  0x9e3779b9;
	/**
	 * Decryption starts its running sum at the value encryption reaches after 32 additions of
	 * DELTA, then steps it back down once per round.
	 */
	private static final int DECRYPT_SUM=  0xc6ef3720; // (DELTA << 5) & 0xffffffff

	private static final int KEY_WORDS = 4;
	private static final int KEY_BYTES = 16;

	private int[] key = new int[4];

	// ctor
	public TeaCipher()
	{

	} //ctor

	private void loadKey(byte[] newKey)
	{
		// A null key leaves the previous key in place. Bytes past the first 16 are ignored, and
		// each group of four is read lowest byte first.
		if (newKey != null)
		{
			int off=0;
			// each key is 128 bits - 16 bytes - 4 words
			key = new int[KEY_WORDS];

			for (int i=0; i<KEY_WORDS; i++)
			{
				key[i]= (newKey[off++] & 0xff)
						| ((newKey[off++]   & 0xff) << 8)
						| ((newKey[off++]   & 0xff) << 16)
						| ((newKey[off++]   & 0xff) << 24);
			} // for

		} // if
	} //loadKey

	void packBytes(byte[] buffer, int[] block, int offset)
	{
		// Words are filled big-endian, so the first byte lands in bits 24-31. A trailing partial
		// word keeps zeros in its low bytes: 5 bytes fill one word and put the fifth byte at the
		// top of the next.
		assert (buffer.length / 4) + offset <= block.length;

		block[offset] = 0;

		int shift = 24;

		for(int i = 0; i < buffer.length; i++)
		{
			block[offset] |= (buffer[i] & 0xFF) << shift;

			if(shift == 0)
			{
				offset++;

				if(offset < block.length)
				{
					block[offset] = 0;  // Set the next block to 0 so that we can OR our result
					shift = 24;         // Restart at 24 and step down by 8 to fill the next word
				}
			}
			else
				shift -= 8;
		}
	}

	byte[] unpackBytes(int[] data, int offset, int len)
	{
		// Bytes are read back in the same big-endian order packBytes used, moving to the next word
		// after every fourth byte.
		assert(len <= (data.length - offset) * 4);

		byte[] buffer = new byte[len];

		int shift = 0;

		for(int i = 0; i < buffer.length; i++)
		{
			buffer[i] = (byte)((data[offset] >> (24 - shift * 8)) & 0xFF);

			shift++;

			if(shift == 4)
			{
				offset++;
				shift = 0;
			}
		}

		return buffer;
	}

	void encipherBlocks(int[] block)
	{
		// Word 0 holds the length and is skipped, so the remaining words must form whole pairs;
		// each pair (y, z) is one 64-bit block.
		assert(block.length % 2 == 1);

		for(int i = 1; i < block.length; i += 2)
		{
			int y       = block[   i],
					z       = block[i + 1],
					delta   = DELTA,
					sum     = 0,
					rounds  = ROUNDS;

			while (rounds-- > 0)
			{
				sum += delta;

				y += (((z << 4) + key[0]) ^ z) + ((z >>> 5) ^ sum) + key[1];
				z += (((y << 4) + key[2]) ^ y) + ((y >>> 5) ^ sum) + key[3];
			}

			block[i    ]    = y;
			block[i + 1]    = z;
		}
	}

	public byte[] encrypt(byte[] bytes, byte[] keyBytes )
	{

		if (keyBytes == null)
			throw new RuntimeException("Invalid key: Key was null");
		else if (keyBytes.length < KEY_BYTES)
			throw new RuntimeException("Invalid key: Length was less than " + KEY_BYTES +" bytes");

		if (bytes == null)
			throw new RuntimeException("No data to encrypt!");

		loadKey(keyBytes);


		int     count = bytes.length / 8;

		// Rounds the block count up: 20 bytes give 2 full blocks plus 1, so data has 7 words and
		// the output is 28 bytes.
		count = bytes.length % 8 == 0 ? count : count + 1;

		// word 0 holds the plain length, followed by the packed data blocks
		int[] data = new int[1 + count * 2];

		// The length word is never enciphered, so decrypt can read it directly and drop the
		// padding.
		data[0] = bytes.length;

		packBytes(bytes, data, 1);

		encipherBlocks(data);

		bytes = unpackBytes(data, 0,  4 * data.length);

		return bytes;
	} //encrypt


	void decipherBlocks(int[] block)
	{
		assert(block.length % 2 == 1);

		for(int i = 1; i < block.length; i += 2)
		{
			int     y = block[i    ],
					z = block[i + 1],
					delta = DELTA,
					sum = DECRYPT_SUM,
					rounds  = ROUNDS;

			int sum2=sum;

			while (rounds-- > 0)
			{
				// Each round undoes an encryption round in reverse order, z before y, using the
				// sum that round ended with.
				z -= (((y << 4) + key[2]) ^ y) + ((y >>> 5) ^ sum2) + key[3];
				y -= (((z << 4) + key[0]) ^ z) + ((z >>> 5) ^ sum2) + key[1];

				sum2 -= delta;
			}

			block[i    ]    = y;
			block[i + 1]    = z;
		}
	}

	public byte[] decrypt( byte[] bytes, byte[] keyBytes )
	{

		if (keyBytes == null)
			throw new RuntimeException("Invalid key: Key was null");
		else if (keyBytes.length < KEY_BYTES)
			throw new RuntimeException("Invalid key: Length was less than " + KEY_BYTES  +" bytes");

		if (bytes == null)
			throw new RuntimeException("No data to encrypt!");

		int all_words= bytes.length/4;

		// Rejects input that is not whole words or not one length word plus pairs: 28 bytes give 7
		// words and pass, 32 bytes give 8 and fail.
		if (bytes.length % 4 != 0 ||(all_words % 2 != 1))
			throw new RuntimeException("Encrypted data size not matched.");


		loadKey(keyBytes);

		int[] data=  new int[all_words];

		packBytes(bytes, data, 0);

		decipherBlocks(data);

		// Skips the length word and keeps only data[0] bytes, which drops the zero padding from
		// the last block.
		bytes = unpackBytes(data, 1,  data[0]);

		return bytes;
	}
}
