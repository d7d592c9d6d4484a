// Stand-in for the Health Connect client (not served here).
package androidx.health.connect.client.records.metadata

class Metadata(val dataOrigin: DataOrigin)

data class DataOrigin(val packageName: String)
