package com.elvora.fileformat;

import com.elvora.logging.Logger;

/**
 * Binary data store and retrieve class for table features
 */
public class PackedBinaryData {
	public PackedBinaryData() {
	}
	
	/**
	 * create from a string of '0' and '1' digits; any other digit is logged as an error
	 * @param sourceBits
	 */
	public PackedBinaryData(String sourceBits) { 
		boolean nonBinary = false;
		for (int n = 0; !nonBinary && n < sourceBits.length(); n++) {
			char c = sourceBits.charAt(n);
			if (c != '0' && c != '1') {
				nonBinary = true;
			}
		}
		if(nonBinary) {
			Logger.getInstance().error("PackedBinaryData error");
		}
		// The string is stored even when the check failed; the error is only logged.
		bits = sourceBits;
	}
	
	/**
	 * 
	 * @return length of data
	 */
	public int getLength() {
		return bits.length();
	}

	/**
	 * read an integer at 'current position'
	 * @param defaultReturn
	 * @param numBits# bits for a read
	 * @return the read value, or 0 when not enough bits are left
	 */
	public Integer readValue(Integer defaultReturn, int numBits) {
		Integer i = defaultReturn;
		String s = readBits(numBits);
		if (s != null) {
			// A 32-bit read whose first bit is 1 overflows Integer, and Integer.valueOf throws
			// NumberFormatException.
			i = Integer.valueOf(s, 2);
		} else {
			i = 0;
		}
		return i;
	}
	
	/**
	 * 
	 * @return the bit string
	 */
	public String getBits() {
		return bits;
	}

	/**
	 * 
	 * @param numBits# bits to read
	 * @return String of bits
	 */
	protected String readBits(int numBits) {
		String retStr = null;
		// The cursor moves only on a successful read. A short read leaves it in place and returns
		// null.
		if (canRead(numBits)) {
			int fromIndex = getPosition();
			int toIndex = fromIndex + numBits;
			retStr = bits.substring(fromIndex, toIndex);
			setPosition(toIndex);
		}

		return retStr;
	}

	public String padLeft(final String inputString, final int length, final char paddingChar) {
		// Null or longer input is returned unchanged; nothing is truncated.
		if (inputString != null && inputString.length() < length) {
			StringBuilder sB = new StringBuilder();
			for (int n = length - inputString.length(); n > 0; n--) {
				sB.append(paddingChar);
			}
			sB.append(inputString);
			return sB.toString();
		}
		return inputString;
	}

	/**
	 * clear data and reset 'current position'
	 */
	public void clear() {
		bits = "";
		rewind();
	}

	/**
	 * set 'current position'
	 * @param val index of cursor for 'set' or 'get'
	 */
	protected void setPosition(int val) {
		position = val;
	}

	/**
	 * append value in numBits bits; a value too wide is written as all ones
	 * @param numBits
	 * @param value
	 */
	public void writeBits(int value, int numBits) {
		// Examples: 5 in 4 bits gives 0101, and 20 in 4 bits gives 1111. A negative value has 32
		// binary digits, so it is written as all ones when numBits is below 32.
		String valueStr = Integer.toBinaryString(value);
		if (valueStr.length() < numBits) {
			valueStr = padLeft(valueStr, numBits, '0');
		}
		else if (valueStr.length() > numBits) {
			valueStr = padLeft("", numBits, '1');
		}

		bits += valueStr;
	}

	/**
	 * append
	 * @param src object for bit string
	 */
	public void append(PackedBinaryData src) {
		if (src != null)
			bits += src.bits;
	}

	/**
	 * set bytes
	 * @param bytes byte array
	 */
	public void setBytes(byte[] bytes) {
		clear();
		for(int n = 0; n < bytes.length; n++) {
			// Masking with 0xff keeps negative bytes in 0..255. Without it they would be written
			// as eight ones.
			writeBits(bytes[n] & 0xff, FormatConstants.BYTE_BITS);
		}
	}

	protected boolean canRead(int numBits) {
		return ((getPosition() + numBits) <= getLength());
	}

	/**
	 * convert (quantize) to byte array
	 * @return byte array
	 */
	public byte[] toBytes() {
		// Rewinds first and leaves the cursor at the end of the data.
		rewind();

		byte[] retBytes = null;
		int numBytes = getLength() / FormatConstants.BYTE_BITS;
		int partBits = getLength() % FormatConstants.BYTE_BITS;
		int numBytesTotal = numBytes + (partBits > 0 ? 1 : 0); // Leftover bits get their own byte

		Integer val = 0;
		int i = 0;
		
		retBytes = new byte[numBytesTotal];

		while (i < numBytes) {
			val = readValue(val, FormatConstants.BYTE_BITS);
			retBytes[i] = (byte)(val & 0xff);
			i++;
		}

		if (partBits > 0) {
			val = readValue(val, partBits);
			// If there are fewer than 8 'remainder' bits, set them to 
			//	the upper bits of the partial byte
			byte last = (byte)(val & 0xff);
			// Example: 11 bits give one full byte, and the 3 leftover bits 101 become 10100000.
			if (partBits < FormatConstants.BYTE_BITS) {
				last = (byte)((last) << (FormatConstants.BYTE_BITS - partBits));
			}
			retBytes[i] = last;
		}
		return retBytes;
	}

	/**
	 * retrieves 'current position'
	 * @return position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * reset 'current position'
	 */
	public void rewind() {
		setPosition(0);
	}

	/**
	 * append the binary digits of the argument, without padding
	 * @param val
	 */
	public void appendBinary(int val) {
		// The width follows the value: 5 appends 101 and 0 appends 0, so no fixed width can be
		// assumed.
		String s = Integer.toBinaryString(val);
		bits += s;
	}

	/**
	 * set the read position; an out-of-range position is logged as an error
	 * @param pos
	 */
	public void seek(int pos) {
		// The position is set even when it is out of range; only the log records it.
		if (pos < 0 || pos > getLength()) {
			Logger.getInstance().error("PackedBinaryData.SeekForRead invalid position: " + pos);
		}
		setPosition(pos);
	}

	@Override
	public String toString() {
		return bits;
	}
	
	private String bits = ""; // String of binary digits
	private int position = 0;
}
