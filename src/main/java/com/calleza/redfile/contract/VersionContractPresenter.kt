/*
 * Checks the version for an attached VersionContractView, which is later detached.
 */
package com.calleza.redfile.contract

interface VersionContractPresenter {
    fun checkVersion()
    fun attachView(view: VersionContractView)
    fun detachView()
}
