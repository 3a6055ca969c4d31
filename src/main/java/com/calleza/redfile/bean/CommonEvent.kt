/*
 * Event object that pairs an integer id with an optional message and payload.
 */
package com.calleza.redfile.bean

class CommonEvent {
    var eventId: Int? = 0
    var msg: String? = null
    /**
     * Neither constructor sets data, so callers assign it afterwards.
     */
    var data: Any? = null

    constructor(eventId: Int) {
        this.eventId = eventId
    }

    constructor(eventId: Int, msg: String) {
        this.eventId = eventId
        this.msg = msg
    }
}
