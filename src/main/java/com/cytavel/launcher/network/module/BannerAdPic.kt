package com.cytavel.launcher.network.module

import java.io.File

/**
 * A screensaver picture: a local file, or else a picture from the server.
 */
class BannerAdPic {
    var file: File? = null
    var netImageUrl: String? = null
}
