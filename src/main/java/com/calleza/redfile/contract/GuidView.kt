/*
 * Declares a distinct view type that adds no methods to BaseView.
 */
package com.calleza.redfile.contract

interface GuidView : BaseView
