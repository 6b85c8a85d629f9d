// Stand-in for AppCenter's ingestion.models.one.DeviceExtension (minified v3.e): o = setLocalId.
package v3;

public class e_2 {

    private String localId;

    public void o(String localId) {
        this.localId = localId;
    }
}
