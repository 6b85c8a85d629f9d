/*
 * Models one row of the paired-devices list and builds those rows from the selected house.
 * loadPairings walks the sorted thermostats and adds a header row for each room. It then reads ten
 * id/description slot pairs from that room's peer data model and adds a row for each slot that
 * decodes. A row keeps its peer address, so revoke can send a revoke message for its id to that
 * peer, unless the id is this device's own. equals and hashCode compare the header flag, peer
 * address and id bytes but not the name, which lets adapter removal find a row by value.
 */
package com.obronex.cumulus.app.settings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.client.ConnectManager;
import app.client.MdgProxy;
import app.client.MessageWriter;
import app.wifi.AppUtils;
import app.dominion.mapping.DeviceDataModel;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.Thermostat;

public class Pairing {


   /**
    * Maps each of the ten pairing id slots to the description slot read with it. loadPairings
    * iterates the key set, so the order of slots within a room follows HashMap iteration order,
    * not slot number.
    */
   public static final Map<PropertyId, PropertyId> idToDescription = new HashMap<>();

   static {
      idToDescription.put(PropertyId.MDG_PAIRING_0_ID, PropertyId.MDG_PAIRING_0_DESCRIPTION);
      idToDescription.put(PropertyId.MDG_PAIRING_1_ID, PropertyId.MDG_PAIRING_1_DESCRIPTION);
      idToDescription.put(PropertyId.MDG_PAIRING_2_ID, PropertyId.MDG_PAIRING_2_DESCRIPTION);
      idToDescription.put(PropertyId.MDG_PAIRING_3_ID, PropertyId.MDG_PAIRING_3_DESCRIPTION);
      idToDescription.put(PropertyId.MDG_PAIRING_4_ID, PropertyId.MDG_PAIRING_4_DESCRIPTION);
      idToDescription.put(PropertyId.MDG_PAIRING_5_ID, PropertyId.MDG_PAIRING_5_DESCRIPTION);
      idToDescription.put(PropertyId.MDG_PAIRING_6_ID, PropertyId.MDG_PAIRING_6_DESCRIPTION);
      idToDescription.put(PropertyId.MDG_PAIRING_7_ID, PropertyId.MDG_PAIRING_7_DESCRIPTION);
      idToDescription.put(PropertyId.MDG_PAIRING_8_ID, PropertyId.MDG_PAIRING_8_DESCRIPTION);
      idToDescription.put(PropertyId.MDG_PAIRING_9_ID, PropertyId.MDG_PAIRING_9_DESCRIPTION);
   }

   /**
    * Leaves every field null or false; such an instance is fit only for calling loadPairings.
    */
   Pairing() {
   }

   private boolean header;
   private byte[] id;
   private String name;
   private String deviceAddress;
   public byte[] getId(){
      return id;
   }
   public String getName(){
      return name;
   }
   public boolean isHeader(){
      return header;
   }
   public boolean isOwnPairing(){
      // Needs a non-null id, so only pairing rows may be asked. Compares the local id with the hex
      // string AppUtils.bytesToHexRange gives for the id with arguments 1 and length - 1.
      return MdgProxy.getLocalId().equals(AppUtils.bytesToHexRange(getId(), 1, getId().length - 1));
   }
   public void revoke(){
      // The own pairing is never revoked: the call sends nothing, and that row comes back on the
      // next load.
      if (!isOwnPairing()) {
         MessageWriter writer = new MessageWriter();
         // The message carries the MDG device code, the revoke-specific-pairing property and the
         // raw id bytes exactly as read from the slot.
         writer.writeBytes(DominionDeviceType.MDG.code, PropertyId.MDG_REVOKE_SPECIFIC_PAIRING.code, id);
         ConnectManager.getInstance().sendToPeer(deviceAddress, writer);
      }
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof Pairing){
         Pairing other = (Pairing) o;
         if (header != other.header || !Objects.equals(deviceAddress, other.deviceAddress)) {
            return false;
         }
         byte[] otherArray = other.getId();
         // Header rows have no id: two of them are equal when both ids are null.
         if (otherArray == null || id == null) {
            return otherArray == id;
         }
         if (otherArray.length != id.length) {
            return false;
         }

         boolean result = true;
         for(int i = 0; i < otherArray.length;i++){
            result &= (id[i] == otherArray[i]) ;
         }

         return result;
      }
      else{
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Arrays.hashCode gives 0 for a null id, so header rows hash in step with equals, which also
      // leaves the name out.
      return Objects.hash(header, deviceAddress, Arrays.hashCode(id));
   }

   /**
    * For each room, adds a header, then every slot whose id and description are both present and
    * whose description decodes.
    */
   public List<Pairing> loadPairings() {
      List<Pairing> result = new ArrayList<>();

      for (Thermostat room : HouseManager.getInstance().getSelectedHouse().getThermostatsSorted()) {
         String peer = room.getPeerId();
         result.add(new Pairing(room.getName(), null, peer, true));

         // A peer whose data model is null gets only its header row.
         DeviceDataModel dataModel = ConnectManager.getInstance().getPeerInfo(peer).getData();

         if (dataModel != null) {
            DominionDeviceType mdg = DominionDeviceType.MDG;

            for (PropertyId id : idToDescription.keySet()) {
               PropertyId description = idToDescription.get(id);
               byte[] idValue = dataModel.getValue(mdg.code, id.code);
               byte[] descriptionValue = dataModel.getValue(mdg.code, description.code);

               if (idValue != null && descriptionValue != null) {
                  // First byte holds the length of the description text
                  String descriptionText = null;
                  // Needs a length byte plus a non-zero first text byte. Example: {3, 'a', 'b',
                  // 'c'} gives "abc"; {5, 'a', 'b'} is skipped because 5 exceeds the 2 text bytes;
                  // {0, 'a'} gives an empty name.
                  if (descriptionValue.length > 1 && descriptionValue[1] != 0) {
                     // Masked so that lengths 128 to 255 stay positive instead of turning negative
                     // as a signed byte.
                     int descriptionLength = descriptionValue[0] & 0xFF;
                     if (descriptionLength <= descriptionValue.length - 1) {
                        descriptionText = new String(descriptionValue, 1, descriptionLength, Charset.forName("UTF-8"));
                     }
                  }

                  if (descriptionText != null) {
                     result.add(new Pairing(descriptionText, idValue, peer, false));
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * Header rows pass the room name and a null id; pairing rows pass the decoded description and
    * the slot's id bytes.
    */
   Pairing(String name,byte[] id,String deviceAddress,boolean header){
      this.name = name;
      this.id = id;
      this.deviceAddress = deviceAddress;
      this.header = header;
   }
}
