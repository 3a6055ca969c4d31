package com.calleza.redfile.bean

/**
 * 联系人
 */
data class ContactsPerson(var id: Int,val name: String, val phone: String,val time:Long?)
