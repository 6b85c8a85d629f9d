package app.dominion.mapping;

/**
 * Holds the peer id and the received data of a client device.
 *
 */
public class DeviceSession {

  private final String peerId;
  private final DataListener listener;
  private final DeviceDataModel data;

  public DeviceSession(String peerId, DataListener listener) {
    this.peerId = peerId;
    this.listener = listener;
    data = new DeviceDataModel();
  }

  public DeviceDataModel getData() { return data; }

  public String getPeerId() { return peerId; }

  public void receive(byte[] packet, boolean first) {
    // The first packet carries one leading byte that is not part of the entries, so parsing
    // starts at index 1.
    data.parseBytes(packet, first? 1: 0);
    listener.onDataUpdated(data);
  }

}
