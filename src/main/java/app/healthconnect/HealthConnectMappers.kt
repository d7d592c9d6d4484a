/*
 * Turns aggregated step data and availability checks into the snake_case maps sent back over the
 * channel.
 */
package app.healthconnect

import java.time.Duration
import java.time.Instant
import labels.OriginLabeler

internal val THIRTY_DAYS: Duration = Duration.ofDays(30)

internal fun buildStepsPayload(
  startAt: Instant,
  endAt: Instant,
  aggregate: StepsAggregate,
  labeler: OriginLabeler?,
): Map<String, Any?> {
  // Precondition: the end must not be before the start; otherwise IllegalArgumentException.
  require(!endAt.isBefore(startAt))
  val origins = aggregate.origins
  // Labels are trimmed, blanks and duplicates dropped, then sorted, e.g. " A", "A", "" becomes
  // ["A"]. Origins with no label are skipped, as are all origins when labeler is null, though
  // data_origin_count still counts every origin.
  val labels =
    origins
      .asSequence()
      .map { origin -> labeler?.labelFor(origin) }
      .filterNotNull()
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .distinct()
      .sorted()
      .toList()
  val steps = aggregate.steps ?: 0L
  return mapOf(
    "step_count" to steps.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
    "observed_start_at_ms" to startAt.toEpochMilli(),
    "observed_end_at_ms" to endAt.toEpochMilli(),
    "data_origin_count" to origins.size,
    "data_origin_labels" to labels,
  )
}

internal fun Availability.payloadStatus(): String =
  when (this) {
    Availability.AVAILABLE -> "available"
    Availability.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update_required"
    Availability.SDK_UNAVAILABLE -> "unavailable"
  }

internal fun buildAvailabilityPayload(
  availability: Availability,
  valid: Boolean,
  denied: Boolean,
): Map<String, Any?> =
  mapOf(
    "service_status" to availability.payloadStatus(),
    "authorization_status" to
      when {
        valid -> "granted"
        denied -> "denied"
        else -> "request_required"
      },
    "source_type" to "health_connect",
  )
