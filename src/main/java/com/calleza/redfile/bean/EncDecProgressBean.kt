/*
 * Progress snapshot holding a total count, current position and progress value, all passed in by
 * the caller.
 */
package com.calleza.redfile.bean

class EncDecProgressBean {
    var count: Long = 0
    var current: Long = 0
    /**
     * Stored as given; it is never computed from current and count.
     */
    var progress: Float = 0f
    constructor(count:Long,current:Long,progress:Float){
        this.count=count
        this.current=current
        this.progress=progress
    }

    override fun toString(): String {
        return "EncDecProgressBean(count=$count, current=$current, progress=$progress)"
    }


}
