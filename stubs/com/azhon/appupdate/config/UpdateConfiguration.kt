// Stand-in for the app-update library's settings, which is not served: only jumpInstallPage is
// acted on; the dialog, notification and toast settings have no screen here.
package com.azhon.appupdate.config

class UpdateConfiguration {
    var jumpInstallPage = false
        private set

    fun setJumpInstallPage(jump: Boolean) = apply { jumpInstallPage = jump }
    fun setDialogButtonTextColor(color: Int) = this
    fun setShowNotification(show: Boolean) = this
    fun setShowBgdToast(show: Boolean) = this
    /**
     * The flag is dropped here, while the library uses it to make the upgrade mandatory.
     */
    fun setForcedUpgrade(forced: Boolean) = this
}
