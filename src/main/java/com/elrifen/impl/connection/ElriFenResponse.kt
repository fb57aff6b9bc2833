package com.elrifen.impl.connection

import com.elrifen.ElriFenClient
import com.elrifen.impl.Interaction

/**
 * Contains the responses of a request.
 *
 * @property singleMap The map of single values.
 * @property nestedMap The map of nested values.
 * @property properties The map properties and their values.
 * @property interactions The list of retrieved interactions.
 * @property connections The list of retrieved connected profiles.
 * @property segments The list of retrieved segments.
 */
data class ElriFenResponse(
    val singleMap: Map<String, String> = mapOf(),
    val nestedMap: Map<String, Map<String, String>> = mapOf(),
    val properties: Map<String, List<String>> = mapOf(),
    val interactions: List<Interaction> = listOf(),
    val connections: List<ElriFenClient.Connection> = listOf(),
    val segments: List<ElriFenClient.Segment> = listOf(),
) {
    val labels: Map<String, Map<String, String>>
        get() {
            // A fresh copy is built on every access, so removing "result" here never changes
            // nestedMap itself.
            val result = nestedMap.toMutableMap()
            // Labels are every nested entry except the one keyed "result".
            result.remove("result")

            return result
        }
}
