/*
 * Integer event ids; values must stay unique so listeners matching on them never confuse two
 * events.
 */
package com.calleza.redfile.bean

object CommonEventId {
    //忘记密码成功
    const val ForgetPwdSuccess = 10000
    const val EventLoginSuccess = 10001
    const val EventModifyPwdSuccess = 10002
    //刷新home列表
    const val HomeListUpdate = 20000

    const val EventEncOrDecStart = 20001
}
