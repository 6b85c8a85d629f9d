/*
 * Decodes a byte stream of parameter entries into stored values keyed by group and parameter. Each
 * entry is one group byte, a little-endian 16-bit parameter id, one length byte, then the payload.
 * parseBytes walks a buffer entry by entry through parseEntry, which hands each payload to
 * putValue. A separate presence set records the keys received since the last clear, so
 * forEachPresent visits only those while forEachValue visits every stored value.
 */
package app.dominion.mapping;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import app.wifi.AppUtils;

/**
 * Maintains the values of the received parameters.
 *
 */
public class DeviceDataModel {
  public interface ValueVisitor {
    void accept(int group, int param, byte[] data);
  }

  /**
   * Payload copies keyed by makeKey; clear does not remove them, so getValue and forEachValue
   * still see old values after a clear.
   */
  private SparseArray<byte[]> values = new SparseArray<>(128);
  private SparseBooleanArray present = new SparseBooleanArray(128);
  /**
   * Running total over all parseBytes calls of every byte from startIndex, whether or not it
   * formed a whole entry; it is only logged.
   */
  private int byteCount = 0;

  /**
   * One byte is shown as unsigned decimal, two bytes as little-endian decimal (0x34 0x12 gives
   * 4660), and any other length as hex.
   */
  private String formatValue(byte[] data, int startIndex, int dataLength) {
    String valueText;
    if (dataLength == 1) {
      int val = data[startIndex] & 0xff;
      valueText = Integer.toString(val);
    }
    else if (dataLength == 2) {
      int val = data[startIndex] & 0xff;
      val |= (data[startIndex+1] & 0xff) << 8;
      valueText = Integer.toString(val);
    }
    else {
      valueText = AppUtils.bytesToHexRange(data, startIndex, dataLength);
    }
    return valueText;
  }

  public void clear() {
    present.clear();
  }

  public int size() {
    return values.size();
  }

  public byte[] getValue(int group, int param) {
    int key = makeKey(group, param);
    return values.get(key);
  }

  public boolean hasValue(int group, int param) {
    return present.indexOfKey(makeKey(group, param)) > -1;
  }

  public void forEachPresent(ValueVisitor visitor) {
    for (int i=0; i < present.size(); i++) {
      int key = present.keyAt(i);
      int group = (key >> 16) & 0xff;
      int param = key & 0xffff;
      visitor.accept(group, param, values.get(key));
    }
  }

  public void forEachValue(ValueVisitor visitor) {
    for (int i=0; i < values.size(); i++) {
      int key = values.keyAt(i);
      int group = (key >> 16) & 0xff;
      int param = key & 0xffff;
      visitor.accept(group, param, values.get(key));
    }
  }

  public void putValue(int group, int param, byte[] data, int startIndex, int dataLength) {
    int key = makeKey(group, param);
    byte[] value = new byte[dataLength];
    System.arraycopy(data, startIndex, value, 0, dataLength);

    values.put(key, value);
    present.put(key, true);
  }

  public void parseBytes(byte[] data, int startIndex) {
    byteCount += data.length - startIndex;
    // The loop always ends, since parseEntry returns either at least four past its start or
    // data.length.
    for (int i = startIndex; i<data.length;) {
      i = parseEntry(data, i);
    }
    Log.d("DeviceDataModel", "BytesReceivedCount=" + byteCount);
  }

  public int parseEntry(byte[] data, int startIndex) {
    int i = startIndex;
    if (data.length - i < 4) {
      Log.w("DeviceDataModel", "Incomplete entry header at " + startIndex);
      return data.length;
    }
    // The group byte is sign-extended here, but makeKey and the log mask it back to 0..255.
    int groupId = data[i++];
    int paramId = data[i++] & 0xff;
    paramId |= (data[i++]&0xff) << 8;
    int dataLength = data[i++]&0xff;
    // A truncated entry stops parsing the rest of the buffer, and nothing is stored for it.
    if (dataLength > data.length - i) {
      Log.w("DeviceDataModel", "Entry length " + dataLength + " exceeds remaining " + (data.length - i) + " bytes");
      return data.length;
    }
    Log.d("DeviceDataModel", (groupId&0xff) +", "+ paramId +": " + dataLength +". " + formatValue(data, i, dataLength));
    putValue(groupId, paramId, data, i, dataLength);
    // For example, a header at index 10 with length 3 returns 17, the start of the next header.
    return startIndex + dataLength+4;         //Incrementing by the total length of this datum
  }

  /**
   * Packs the group into bits 16-23 and the parameter into the low 16 bits: group 3 with param
   * 0x0102 gives 0x030102. The forEach methods unpack keys the same way.
   */
  private int makeKey(int group, int param) {
    int key = param & 0xffff;
    key |= (group & 0xff)<<16;
    return key;
  }
}
