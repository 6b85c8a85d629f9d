/*
 * Builds an outgoing message as a run of records in a growing byte buffer. Each record holds a
 * kind byte (1 for a flag, 0 for a command), the module id byte and the attribute id as two
 * little-endian bytes, then a length byte and that many data bytes. Multibyte values are
 * little-endian. Example: writeInt32(5, 0x0102, 300) appends 0, 5, 0x02, 0x01, 4, 0x2C, 0x01, 0,
 * 0.
 */
package app.client;

import app.dominion.mapping.DominionMapping;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class MessageWriter {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(200);

    /** Write a flag to the message. */
    public void writeFlag(int moduleId, int attributeId) {
        buffer.write(1); // flag
        buffer.write(moduleId & 0xFF);
        buffer.write(attributeId & 0xFF);
        buffer.write(attributeId >> 8 & 0xFF);
        buffer.write(0); // no data
    }

    /** Write an int32 to the message. */
    public void writeInt32(int moduleId, int attributeId, int value) {
        buffer.write(0); // command
        buffer.write(moduleId & 0xFF);
        buffer.write(attributeId & 0xFF);
        buffer.write(attributeId >> 8 & 0xFF);
        buffer.write(4);
        buffer.write(value & 0xFF);
        buffer.write(value >> 8 & 0xFF);
        buffer.write(value >> 16 & 0xFF);
        buffer.write(value >> 24 & 0xFF);
    }

    /** Write a single byte to the message. */
    public void writeByte(int moduleId, int attributeId, int value) {
        buffer.write(0); // command
        buffer.write(moduleId & 0xFF);
        buffer.write(attributeId & 0xFF);
        buffer.write(attributeId >> 8 & 0xFF);
        buffer.write(1);
        buffer.write(value & 0xFF);
    }

    public void writeDateTime(int moduleId, int attributeId, Date time) {
        // encodeDate must give exactly 6 bytes. Any other length throws before anything is
        // written, so the buffer stays unchanged.
        byte[] value = DominionMapping.encodeDate(time);
        if (value.length != 6) {
            throw new RuntimeException("The datetime object was of length=" + value.length);
        }

        buffer.write(0); // command
        buffer.write(moduleId & 0xFF);
        buffer.write(attributeId & 0xFF);
        buffer.write(attributeId >> 8 & 0xFF);
        buffer.write(6);
        buffer.write(value, 0, 6);
    }

    /** Write a blob of bytes to the message. */
    public void writeBytes(int moduleId, int attributeId, byte[] bytes) {
        writeBytesRange(moduleId, attributeId, bytes, 0, bytes.length);
    }

    /** Write a blob of bytes to the message. */
    public void writeBytesRange(int moduleId, int attributeId, byte[] bytes, int offset, int length) {
        buffer.write(0); // command
        buffer.write(moduleId & 0xFF);
        buffer.write(attributeId & 0xFF);
        buffer.write(attributeId >> 8 & 0xFF);

        // A null or empty blob writes a length of 0 and no data.
        if (bytes == null || length <= 0) {
            buffer.write(0);
        } else {
            // The record length counts an inner length byte before the data: 3 bytes give 4, then
            // 3, then the 3 bytes.
            int dataLength = length + 1;
            buffer.write(dataLength & 0xFF);
            buffer.write(length & 0xFF);
            buffer.write(bytes, offset, length);
        }
    }

    /** Write an int16 to the message. */
    public void writeInt16(int moduleId, int attributeId, int value) {
        buffer.write(0); // command
        buffer.write(moduleId & 0xFF);
        buffer.write(attributeId & 0xFF);
        buffer.write(attributeId >> 8 & 0xFF);
        buffer.write(2);
        // Example: -1 becomes 0xFFFF and is written as 0xFF, 0xFF.
        if (value < 0) value += 0x10000;
        buffer.write(value & 0xFF);
        buffer.write(value >> 8 & 0xFF);
    }

    public byte[] toByteArray() {
        // Returns a copy of all bytes written so far; the writer can still be appended to.
        return buffer.toByteArray();
    }

    public int getVersion() {
        return 0;
    }
}
