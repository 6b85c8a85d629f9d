// Stand-in for AppCenter's ingestion.models.properties.TypedProperty.
package com.microsoft.appcenter.ingestion.models.properties;

public abstract class TypedProperty {
}
