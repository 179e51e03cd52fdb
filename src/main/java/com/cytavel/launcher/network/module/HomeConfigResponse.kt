/*
 * Server reply for the home screen that bundles operation, app, content, second-screen, contact,
 * desktop, notice and screen sections, each possibly null.
 */
package com.cytavel.launcher.network.module

data class HomeConfigResponse constructor(
    val operation: List<HomeOperationData>?,
    val app: List<HomeAppData>?,
    val content: List<HomeContentData>?,
    val secondScreen: List<SecondScreenData>?,
    val contact: ContactData?,
    val desktopConfig: DesktopData?,
    val noticeConfig: NoticeData?,
    val screenConfig: List<HomeAppData>?,
) : BaseResponse()
