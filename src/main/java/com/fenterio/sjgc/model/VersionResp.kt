/*
 * Version-check result; every string field may be null, and both flags default to false when they
 * are not supplied.
 */
package com.fenterio.sjgc.model

data class VersionResp(
        var content: String?,
        var file_md5: String?,
        var is_important: Boolean = false,
        var is_update: Boolean = false,
        var title: String?,
        var url: String?,
        var version: String?
)
