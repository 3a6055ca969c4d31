package com.calleza.redfile.contract

interface LoginContract {
    fun detach()
}
