package com.elrifen.plugin

/**
 * Represents the operations in ElriFen.
 *
 * @property label The operation name.
 */
enum class Strategy(val label: String) {
    /**
     * These labels are the strings that valueOfLabel matches against.
     */
    ADD("add"),
    SET("set"),
    SET_IF_EMPTY("set_if_empty");


    companion object {
        /**
         * Resolves the label of a [Strategy] to its enum instance.
         * <p>
         * If label does not match a [Strategy]'s value, then this returns null.
         *
         * @param label The enum instance label.
         * @return The corresponding enum, or null if no enum matches the label.
         */
        fun valueOfLabel(label: String): Strategy? {
            // The match is exact and case-sensitive, so "set" returns SET, while "SET" and ""
            // return null.
            for (strategy in values()) {
                if (strategy.label == label) {
                    return strategy
                }
            }

            return null
        }
    }
}
