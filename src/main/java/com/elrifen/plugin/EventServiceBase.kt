package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.plugin.events.ElriFenEventFactory
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import org.json.JSONObject

/**
 * Abstract super class for services that can handle events.
 *
 * @property elriFenClient The instance of [ElriFenClient].
 * @property listenerUUID The uuid of this service instance.
 * @property rulesByEvent A map of rules keyed by their event class names.
 */
abstract class EventServiceBase protected constructor(
    protected val elriFenClient: ElriFenClient,
    private val listenerUUID: String
) : EventHandler {

    private val rulesByEvent: MutableMap<String, MutableList<JSONObject>> = HashMap()

    /**
     * Adds a [rule] for the specified [eventName]. Event name is the class name of a [ElriFen Event][Event].
     *
     * @param eventName The event name to which the [rule] applies.
     * @param rule The rule for the specified [eventName].
     */
    private fun addRule(eventName: String, rule: JSONObject) {
        // Duplicates are kept, so adding the same rule twice stores it twice.
        val rules = rulesByEvent[eventName]

        if (rules != null) {
            rules.add(rule)
        } else {
            val newRules: MutableList<JSONObject> = ArrayList()
            newRules.add(rule)
            rulesByEvent[eventName] = newRules
        }
    }

    /**
     * Returns a list of registered json rules corresponding to the specified [event].
     *
     * @param event The ElriFen [event][Event].
     * @return The list of rules corresponding to the specified [event].
     */
    protected fun getRules(event: Event): List<JSONObject> {
        // Throws NullPointerException when no rule was registered under the event's class name.
        // subscribeListeners only subscribes names that already have rules.
        return rulesByEvent[event.javaClass.name]!!
    }

    /**
     * Registers the given [rule] for the given [className] with the manager.
     *
     * @param rule The [JSONObject] to be evaluated whenever an event occurs.
     * @param className The name of the event.
     */
    fun registerEvent(rule: JSONObject, className: String) {
        // className must equal the event's javaClass.name, because getRules looks rules up by that
        // key.
        addRule(className, rule)
    }

    /**
     * Helper method to subscribe to all events that were registered.
     */
    protected fun subscribeListeners() {
        // Throws ClassCastException if the factory returns another manager implementation.
        val eventManager = ElriFenEventFactory.getInstance() as ElriFenEventManagerImpl

        // Only names registered before this call are subscribed. Names added later get no
        // subscription until this runs again.
        for (rulesEventName in rulesByEvent.keys) {
            eventManager.subscribe(rulesEventName, this, listenerUUID)
        }
    }
}
