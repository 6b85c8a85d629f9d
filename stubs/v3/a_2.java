// Stand-in for AppCenter's ingestion.models.one.AppExtension (minified v3.a): t = setId,
// v = setVer, s = setName.
package v3;

public class a_2 {

    private String id;
    private String ver;
    private String name;

    public void t(String id) {
        this.id = id;
    }

    public void v(String ver) {
        this.ver = ver;
    }

    public void s(String name) {
        this.name = name;
    }
}
