/**
 * Reads a data resource from its start: bytes, big-endian ints and colours, and strings stored
 * as a two-byte big-endian length followed by that many single-byte (Latin-1) characters.
 */
public class DataReader {

    /** The whole resource; getLength() bytes of it are valid. */
    public byte[] data;

    private int length;

    private int pos;

    public DataReader(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public byte readByte() {
        return data[pos++];
    }

    public int readInt() {
        // Each byte is masked with 0xff so a byte above 127 does not sign-extend over the higher
        // ones. The first byte is the highest, so 00 00 01 2C reads as 300.
        return (readByte() & 0xff) << 24 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
    }

    /** A colour as 0xAARRGGBB; the alpha byte carries the fog amount where the caller uses one. */
    public int readColor() {
        return readInt();
    }

    public String readString() {
        // The length is two unsigned bytes, high first, so 01 02 gives 258 characters and a string
        // holds at most 65535.
        int count = (readByte() & 0xff) << 8 | readByte() & 0xff;
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (readByte() & 0xff);
        }
        return new String(chars);
    }

    /** Offset of the next byte to read. */
    public int readPos() {
        return pos;
    }

    /** Offset one past the last byte of the data. */
    public int readEnd() {
        return length;
    }
}
