// Stand-in for AppCenter's ingestion.models.one.UserExtension (minified v3.n): p = setLocalId.
package v3;

public class n_2 {

    private String localId;

    public void p(String localId) {
        this.localId = localId;
    }
}
