// Stand-in for AppCenter's ingestion.models.one.PartAUtils (minified v3.k): b = getTargetKey, the
// part of a target token before its first dash.
package v3;

public final class k_2 {

    private k_2() {
    }

    public static String b(String targetToken) {
        return targetToken.split("-")[0];
    }
}
