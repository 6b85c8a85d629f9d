// Stand-in for AppCenter's ingestion.models.properties.TypedProperty (minified w3.f).
package w3;

public abstract class f_2 {
}
