package com.elrifen.impl.connection

/**
 * Builder to perform requests against ElriFen API, an implementation on top of the [RequestCommand].
 *
 * @property requestCommands The commands to be performed.
 */
class RequestBuilder
/**
 * Initializes a RequestBuilder with the given list of request commands.
 *
 * @param requestCommands The list of request commands to create the builder with.
 */
    (private val requestCommands: List<RequestCommand> = ArrayList()) {

    /**
     * Returns a String containing requests as a list of commands.
     *
     * @return A string containing the request as a list of commands.
     */
    fun getRequests(): String {
        // Produces a bracketed, comma-separated list, e.g. two commands give "[a,b]" and an empty
        // builder gives "[]".
        return "[" + requestCommands.joinToString(",", transform = RequestCommandFormatter::format) + "]"
    }
}
