// Stand-in for AppCenter's com.microsoft.appcenter.ingestion.models.Log (minified t3.d): e = getTag.
package t3;

public interface d_2 {
    Object e();
}
