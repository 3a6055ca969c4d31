/*
 * Replaces characters 4 through 7 with asterisks, and throws for input shorter than 7 characters.
 */
package com.calleza.redfile.util

object PhoneMasker {
  fun maskPhone(phone: String): String = phone.replaceRange(3, 7, "****")
}
