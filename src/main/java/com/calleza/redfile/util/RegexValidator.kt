/*
 * Checks input strings against fixed format rules, compiling each pattern anew on every call.
 */
package com.calleza.redfile.util

import java.util.regex.Pattern

object RegexValidator {
    /**
    * 是否包含非单字节字符
    */
    fun isNonAscii(input: String): Boolean {
        // Any character above code point 0xFF counts, so Chinese text returns true while Latin-1
        // accented letters return false.
        return Pattern.compile("[^\\x00-\\xff]")
                .matcher(input).find()
    }

    /**
    * 是否是邮箱
    */
    fun isEmail(input: String): Boolean {
        // find() looks for the pattern anywhere, so text around an address still returns true.
        return Pattern.compile("\\w+(\\.\\w+)*@\\w+(\\.\\w+)+")
                .matcher(input).find()
    }

    /**
    * 是否是密码
    */
    fun isPassword(input: String): Boolean {
        // Eight to thirty-two non-whitespace characters, anchored to the whole input.
        return Pattern.compile("^[\\S]{8,32}$")
                .matcher(input).find()
    }

    /**
    * 是否是6位验证码
    */
    fun isSixDigitCode(input: String): Boolean {
        // Only the length is checked, so any six characters pass.
        return input.length == 6
    }

    /**
    * 是否是手机号
    */
    fun isPhoneNumber(input: String): Boolean {
        // Accepts 11 digits starting with 1 and then 3, 4, 5, 6, 7, 8 or 9.
        return Pattern.compile("^1[3456789]\\d{9}$")
                .matcher(input).find()
    }
}
