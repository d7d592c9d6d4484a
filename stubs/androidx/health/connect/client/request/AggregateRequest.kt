// Stand-in for the Health Connect client (not served here).
package androidx.health.connect.client.request

class AggregateRequest(
  val metrics: Set<androidx.health.connect.client.aggregate.AggregateMetric<*>>,
  val timeRangeFilter: androidx.health.connect.client.time.TimeRangeFilter,
)
