/*
 * Adds to BaseView one callback that receives a version string to display.
 */
package com.calleza.redfile.contract

interface VersionContractView : BaseView {
    fun showVersion(version: String)
}
