// Stand-in for the Health Connect client library (not served here).
package androidx.health.connect.client.records.metadata

class Metadata(val dataOrigin: DataOrigin)

data class DataOrigin(val packageName: String)
