// Stand-in for AppCenter's ingestion.models.one.Extensions: n = getApp, v = getUser, o = getDevice.
package v3;

public class g_2 {

    private final a_2 app = new a_2();
    private final n_2 user = new n_2();
    private final e_2 device = new e_2();

    public a_2 n() {
        return app;
    }

    public n_2 v() {
        return user;
    }

    public e_2 o() {
        return device;
    }
}
