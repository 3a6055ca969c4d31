/*
 * Maps server response codes to Chinese user-facing messages, and hex-encodes SHA-256 digests.
 */
package com.calleza.redfile.util

import com.calleza.developer.cpk.util.Tools
import java.security.MessageDigest

object ResponseCodes {
    /**
     * Several codes share one message. Looking up a code that is not listed returns null.
     */
    val messages: HashMap<String, String> = hashMapOf(
        "00000" to "成功",
        "10001" to "数据请求有误",
        "10002" to "参数错误",
        "10003" to "参数错误",
        "10004" to "参数错误",
        "10005" to "获取信息失败",
        "10008" to "请求错误",
        "10009" to "请求错误",
        "10010" to "内部错误",
        "10011" to "用户已注册",
        "10012" to "用户未注册",
        "10013" to "手机号或密码错误",
        "10014" to "新旧密码相同",
        "10031" to "验证码错误",
        "10032" to "验证码请求次数过多",
        "10033" to "版本错误",
        "10034" to "推荐错误"
    )

    fun sha256Hex(message: ByteArray): String {
        // The digest is always 32 bytes whatever the input length, and Tools.Bytes2Hex turns it
        // into the returned string.
        val bytes = MessageDigest.getInstance("SHA-256").digest(message)
        return Tools.Bytes2Hex(bytes)
    }
}
