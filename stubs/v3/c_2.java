// Stand-in for AppCenter's ingestion.models.one.CommonSchemaLog (minified v3.c): t = getExt,
// e = getTag.
package v3;

public abstract class c_2 implements t3.d_2 {

    private final g_2 ext = new g_2();
    private Object tag;

    public g_2 t() {
        return ext;
    }

    @Override
    public Object e() {
        return tag;
    }
}
