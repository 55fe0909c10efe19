/*
 * Builds key words from a SeededRandom seeded with a period index, which is the timestamp divided
 * by the period. generateKey fills the single key for the period that contains the timestamp.
 * prepareKeyPairs fills keys for the periods at the timestamp minus and plus the tolerance.
 * Setters must be called before these methods, and the getters return null until the matching
 * method has run.
 */
package com.elvora.token;

import com.elvora.crypto.random.SeededRandom;

// Derives key material from a timestamp divided into periods.
public class KeyGenerator
{

    /**
     * Defaults to construction time; TokenEncoder and TokenVerifier overwrite it with the current
     * time.
     */
    private  long timestamp = System.currentTimeMillis();

    /**
     * A zero period makes every window method throw ArithmeticException.
     */
    private  int period=5000; // default period 5 seconds

    private  int tolerance=1000; // tolerance in milliseconds

    private  int keySize=32;

    private int key[] = null;
    private byte keyBytes[] = null;
    private int keyPair[][] = null;
    private byte keyPairBytes[][] = null;

    // little-endian serialization of the key words
    private  byte[] toBytes(int[] key)
    {
        // Four bytes per word, lowest byte first, so 32 words give 128 bytes.
        byte[] bytes = new byte[keySize * 4];

        for (int i = 0 ; i < keySize ; i++)
        {
            bytes[i * 4 + 0] = (byte)key[i];
            bytes[i * 4 + 1] = (byte)(key[i] >>> 8);
            bytes[i * 4 + 2] = (byte)(key[i] >>> 16);
            bytes[i * 4 + 3] = (byte)(key[i] >>> 24);
        }

        return bytes;
    } //toBytes

    private  int[] generateKeyWords(long seed)
    {
        // Timestamps in the same period produce the same seed.
        SeededRandom random  = new SeededRandom(seed);
        int[]        newkey = new int[keySize];

        for(int i = 0; i < keySize; i++)
            newkey[i] = random.nextInt();

        return newkey;
    } //generateKeyWords

    // create a single key from current timestamp.
    private  int[] deriveKey() {
        long timestamp = currentWindow();

        return generateKeyWords(timestamp);
    }// deriveKey


    // creates a key pair from the periods at timestamp minus and plus tolerance
    private int[][] deriveKeyPairs()
    {
        // With period 5000 and tolerance 1000, timestamp 12500 gives 2 for both bounds, while
        // 14500 gives lower 2 and upper 3, so the pair spans a period boundary.
        int keys[][] = new int[2][];

        long timestamp = lowerWindow();

        keys[0]= generateKeyWords(timestamp);

        timestamp = upperWindow();

        keys[1]= generateKeyWords(timestamp);

        return keys;
    } //deriveKeyPairs

    public int getPeriod() { return period; }

    public void setPeriod(int period)
    {
        this.period = period;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void generateKey()
    {
        key     = deriveKey();
        keyBytes= toBytes(key);
    }

    public void setTimestamp(long ts) {
        this.timestamp = ts;
    }

    public byte[] getKeyBytes()
    {
        return keyBytes;
    }

    public int[] getKey() {
        return key;
    }

    public byte[][] getKeyPairBytes() {
        return keyPairBytes;
    }

    public int[][] getKeyPairs() {
        return keyPair;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public int getTolerance() {
        return tolerance;
    }

    // index of the period containing the timestamp
    public long currentWindow()
    {
        return timestamp / period;
    }

    // tolerance
    public long upperWindow()
    {
        return (timestamp + tolerance ) / period;
    } // upperWindow


    public long lowerWindow()
    {
        return (timestamp - tolerance )/ period;
    } //lowerWindow


    public void prepareKeyPairs() {

        keyPair     = deriveKeyPairs();
        keyPairBytes=new byte[2][];

        keyPairBytes[0]= toBytes(keyPair[0]);
        keyPairBytes[1]= toBytes(keyPair[1]);
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }


} // class KeyGenerator
