// Stand-in for the Health Connect client (not served here).
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.metadata.DataOrigin

class AggregateMetric<T : Any>

class AggregationResult(private val values: Map<AggregateMetric<*>, Any?>, val dataOrigins: Set<DataOrigin>) {
  operator fun <T : Any> get(metric: AggregateMetric<T>) = values[metric] as T?
}
