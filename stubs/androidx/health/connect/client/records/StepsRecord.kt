// Stand-in for the Health Connect client (not served here).
package androidx.health.connect.client.records

import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant

class StepsRecord(val startTime: Instant, val endTime: Instant, val count: Long, val metadata: Metadata) {
  companion object {
    val COUNT_TOTAL = androidx.health.connect.client.aggregate.AggregateMetric<Long>()
  }
}
