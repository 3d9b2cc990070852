package m.client.android.library.core.common;

import java.io.Serializable;

import m.client.android.library.core.utils.ByteUtils;
import m.client.android.library.core.utils.PLog;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONObject;

/**
 * Wraps a MINA IoBuffer with one shared position for reads and writes. Constructors given zero
 * length leave data null, and every method that uses data then throws NullPointerException.
 */
public class DataHandler implements Cloneable, Serializable {
	public static final byte PADDIDING = (byte) ' ';

	public static final short STATE_HEAD = 0;
	public static final short STATE_BODY = 1;
	public static final short STATE_TAIL = 2;
	public static final short STATE_ALL = 3;

	public static final short DIRECTION_LEFT = 0;
	public static final short DIRECTION_RIGHT = 1;

	public static final short DATA_TYPE_BIN = 0; // 바이트 타입의 명시한 데이터
	public static final short DATA_TYPE_JSON = 1; // JSONObject 형식에 대한 명시

	private static final long serialVersionUID = -940833727168119141L;

	private String DEFAULT_ENCODING = "UTF-8";

	private IoBuffer data = null;
	private int state = STATE_HEAD;
	private byte padding = DataHandler.PADDIDING;

	/**
	 * Constructor from String. Encoding type platform default
	 * 
	 * @param value
	 */
	public DataHandler(String value) {
		// Allocates exactly the encoded size in the platform charset, which is the same charset
		// setString uses. The position then ends at the limit, so call rewind() before reading, or
		// use getAllString.
		this(value.getBytes().length);
		setString(value);
	}

	/**
	 * Constructor from String. Set Encoding type (2nd parameter)
	 * 
	 * @param value
	 * @param encoding
	 */
	public DataHandler(String value, String encoding) {
		try {
			int capacity = value.getBytes(encoding).length;
			if (capacity > 0) {
				this.data = IoBuffer.allocate(capacity);
			}
			setString(value, encoding);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	/**
	 * Constructor from byte[].
	 * 
	 * @param value
	 */
	public DataHandler(byte[] value) {
		int capacity = value.length;
		if (capacity > 0) {
			this.data = IoBuffer.allocate(capacity);
		}
		setBytes(value);
	}

	/**
	 * Constructor from JSONObject. Encoding type platform default
	 * 
	 * @param jobj
	 */
	public DataHandler(JSONObject jobj) {
		int capacity = jobj.toString().getBytes().length;
		if (capacity > 0) {
			this.data = IoBuffer.allocate(capacity);
		}

		setString(jobj.toString());
	}

	/**
	 * Constructor from JSONObject.
	 * 
	 * @param jobj
	 * @param encoding
	 */
	public DataHandler(JSONObject jobj, String encoding) {
		try {
			int capacity = jobj.toString().getBytes(encoding).length;
			if (capacity > 0) {
				this.data = IoBuffer.allocate(capacity);
			}

			setString(jobj.toString(), encoding);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	public DataHandler(int length) {
		if (length > 0) {
			this.data = IoBuffer.allocate(length);
		}
	}

	public DataHandler(int length, String encoding) {
		if (length > 0) {
			this.data = IoBuffer.allocate(length);
		}
		this.DEFAULT_ENCODING = encoding;
	}

	/**
	 * Little-endian: 0x0102 is written as 02 01 00 00 00 00 00 00. getLong reads the same order
	 * back.
	 */
	public void addLong(long var) {
		this.data.put((byte) (0x00000000000000ffL & var));
		this.data.put((byte) ((0x000000000000ff00L & var) >> 8));
		this.data.put((byte) ((0x0000000000ff0000L & var) >> 16));
		this.data.put((byte) ((0x00000000ff000000L & var) >> 24));
		this.data.put((byte) ((0x000000ff00000000L & var) >> 32));
		this.data.put((byte) ((0x0000ff0000000000L & var) >> 40));
		this.data.put((byte) ((0x00ff000000000000L & var) >> 48));
		// The arithmetic shift may sign-extend, but the byte cast keeps only the low 8 bits.
		this.data.put((byte) ((0xff00000000000000L & var) >> 56));
	}

	public byte[] array() {
		return this.data.array();
	}

	public void clear() {
		this.data.clear();
	}

	/**
	 * Get all string. Encoding type Default
	 * 
	 * @return
	 */
	public String getAllString() {
		return getAllString(DEFAULT_ENCODING);
	}

	/**
	 * Get all string from encoding type change.
	 * 
	 * @param encoding
	 * @return
	 */
	public String getAllString(String encoding) {
		String str = "";
		// Reads from 0 to limit whatever the current position, and leaves the position at the
		// limit. Bytes that were never written are included as zeros.
		byte[] buf = new byte[this.data.limit()];
		this.data.rewind();
		this.data.get(buf);
		try {
			str = new String(buf, encoding);

		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return str;
	}

	public IoBuffer getBuffer() {
		return this.data;
	}

	public byte getByte() {
		// Returns 0 when the buffer is exhausted, which cannot be told apart from a stored zero
		// byte.
		if (!this.data.hasRemaining())
			return 0;

		return this.data.get();
	}

	public byte[] getBytes(int length) {
		byte[] buf = new byte[length];
		// Returns null only when nothing remains. If fewer than length bytes remain, the
		// underlying get throws.
		if (!this.data.hasRemaining())
			return null;

		this.data.get(buf);

		return buf;
	}

	public int getInt() {
		return this.data.getInt();
	}

	public int getIntB() {
		// Java evaluates the operands left to right, so the first byte read lands in the top 8
		// bits. The & 0xff stops a negative byte from sign-extending.
		return ((this.data.get() & 0xff) << 24) + ((this.data.get() & 0xff) << 16) + ((this.data.get() & 0xff) << 8) + ((this.data.get() & 0xff));
	}

	public long getLong() {
		// & 0xffL turns each byte into an unsigned long before shifting, so negative bytes cannot
		// set the higher bits.
		return ((this.data.get() & 0xffL)) + ((this.data.get() & 0xffL) << 8) + ((this.data.get() & 0xffL) << 16) + ((this.data.get() & 0xffL) << 24) + ((this.data.get() & 0xffL) << 32)
				+ ((this.data.get() & 0xffL) << 40) + ((this.data.get() & 0xffL) << 48) + ((this.data.get() & 0xffL) << 56);
	}

	public byte getPadding() {
		return this.padding;
	}

	public int getPosition() {
		return this.data.position();
	}

	public short getShort() {
		return this.data.getShort();
	}

	public int getState() {
		return this.state;
	}

	/**
	 * Get string from size. Encoding type Default
	 * 
	 * @param size
	 * @return
	 */
	public String getString(int size) {
		return getString(size, DEFAULT_ENCODING);
	}

	/**
	 * Get string from encoding type change.
	 * 
	 * @param size
	 * @param encoding
	 * @return
	 */
	public String getString(int size, String encoding) {
		String str = "";
		byte[] buf;
		// Reads min(size, remaining) bytes. With 5 bytes left and size 8, only 5 are read.
		if (this.data.remaining() > size) {
			buf = new byte[size];
		} else if (size > 0) {
			buf = new byte[this.data.remaining()];
		} else {
			buf = null;
		}

		this.data.get(buf);

		try {
			str = new String(buf, encoding);

		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return str;
	}

	/**
	 * Get remaining string. Encoding type Default
	 * 
	 * @return
	 */
	public String getStringAfterAll() {
		return getStringAfterAll(DEFAULT_ENCODING);
	}

	/**
	 * Get remaining string from encoding type change.
	 * 
	 * @param encoding
	 * @return
	 */
	public String getStringAfterAll(String encoding) {
		if (!this.data.hasRemaining())
			return "";

		String str = "";
		byte[] buf = new byte[this.data.remaining()];
		this.data.get(buf);

		try {
			str = new String(buf, encoding);

		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return str;
	}

	/**
	 * Get sub bytes[]. Bytes[] check
	 * 
	 * @param pos
	 * @param size
	 * @return
	 */
	public byte[] getSubBytes(int pos, int size) {
		byte[] retbuf = new byte[size];

		// Copies from the backing array at an absolute offset. The current position is neither
		// used nor moved.
		System.arraycopy(this.data.array(), pos, retbuf, 0, size);

		return retbuf;
	}

	public boolean hasRemaining() {
		return this.data.hasRemaining();
	}

	public int length() {
		return this.data.limit();
	}

	public void putByte(byte b) {
		this.data.put(b);
	}

	public void putBytes(byte[] bytes) {
		this.data.put(bytes);
	}

	public void putBytes(byte[] bytes, int pos, int size) {
		this.data.put(bytes, pos, size);
	}

	public void putInt(int i) {
		this.data.putInt(i);
	}

	public void putIntB(int i) {
		// Big-endian, unlike addLong: 0x01020304 is written as 01 02 03 04. getIntB reads it back.
		this.data.put((byte) ((i & 0xff000000) >> 24));
		this.data.put((byte) ((i & 0x00ff0000) >> 16));
		this.data.put((byte) ((i & 0x0000ff00) >> 8));
		this.data.put((byte) (i & 0x000000ff));
	}

	public void putShort(short s) {
		this.data.putShort(s);
	}

	/**
	 * Set string from size. Encoding type Default
	 * 
	 * @param srcStr
	 * @param size
	 */
	public void putString(String srcStr, int size) {
		putString(srcStr, size, DEFAULT_ENCODING, this.padding);
	}

	/**
	 * Set string from size. Encoding type change.
	 * 
	 * @param srcStr
	 * @param size
	 * @param encoding
	 */
	public void putString(String srcStr, int size, String encoding) {
		putString(srcStr, size, encoding, this.padding);
	}

	public void putString(String srcStr, int size, byte padding) {
		putString(srcStr, size, DEFAULT_ENCODING, padding);
	}

	/**
	 * Writes a fixed-width field of exactly size bytes, cutting the encoded bytes or padding them.
	 * "AB" with size 5 and space padding gives A B space space space.
	 */
	public void putString(String srcStr, int size, String encoding, byte padding) {
		try {
			byte[] bytes = srcStr.getBytes(encoding);

			for (int i = 0; i < size; i++) {
				if (i < bytes.length)
					this.data.put(bytes[i]);
				else {
					this.data.put(padding);
				}
			}

		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	public int remainLength() {
		return this.data.remaining();
	}

	public void rewind() {
		this.data.rewind();
	}

	public void setBytes(byte[] bytes) {
		// An empty array leaves the current buffer untouched. Otherwise the buffer is replaced by
		// one of exactly len bytes, with the position ending at len.
		int len = bytes.length;
		if (len > 0) {
			if (data != null) {
				this.data = null;
			}

			this.data = IoBuffer.allocate(len);
			this.data.put(bytes);
		}
	}

	public void setPadding(byte padding) {
		this.padding = padding;
	}

	/**
	 * Position set from position.
	 */
	public void setPosition(int position) {
		this.data.position(position);
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Set string. Encoding type platform default
	 * 
	 * @param str
	 */
	public void setString(String str) {
		byte[] buf = str.getBytes();
		if (buf.length > 0) {
			if (this.data != null) {
				// clear() resets position and limit but does not erase data. Bytes past a shorter
				// new string stay in place and getAllString still returns them.
				this.data.clear();
			}

			this.data.put(buf);
		}
	}

	/**
	 * Set string from encoding type change.
	 * 
	 * @param str
	 * @param encoding
	 */
	public void setString(String str, String encoding) {
		try {
			byte[] buf = str.getBytes(encoding);
			if (buf.length > 0) {
				if (this.data != null) {
					this.data.clear();
				}

				this.data.put(buf);
			}

		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	public void skip(int size) {
		// A skip past the limit is silently ignored and the position stays where it was.
		if (this.data.position() + size > this.data.limit()) {
			return;
		}

		this.data.skip(size);
	}

	/**
	 * byte[] to hex string. Bytes[] check
	 * 
	 * @return
	 */
	public String toHexString() {
		// Covers the whole backing array, not just the bytes between position and limit.
		return ByteUtils.toHexString(this.data.array());
	}

	/**
	 * byte[] to hex string. Bytes[] set
	 * 
	 * @param bytes
	 * @param start
	 * @param length
	 * @return
	 */
	public String toHexString(byte[] bytes, int start, int length) {
		return ByteUtils.toHexString(bytes, start, length);
	}

	/**
	 * Bytes[] to String. Encoding type Default
	 */
	@Override
	public String toString() {
		return getAllString();
	}

	/**
	 * Bytes[] to String. Encoding type change.
	 * 
	 * @param encoding
	 * @return
	 */
	public String toString(String encoding) {
		return getAllString(encoding);
	}
}
