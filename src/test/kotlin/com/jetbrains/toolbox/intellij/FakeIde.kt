package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import java.io.File

/** An installed build of a fake IDE, laid out as the app installs it: <appsDir>/IDEA-U/ch-0/<build>. */
fun fakeIdeItem(appsDir: File, build: String = "241.1"): LocalFeedItem {
    // The channel folder, its tool id and "ch-0" match the LocalChannel built below.
    val channelDir = File(appsDir, "IDEA-U/ch-0")
    val buildDir = File(channelDir, build).apply { mkdirs() }
    val feedItem = RemoteFeedItem(
        applicationType = "IDEA-U", name = "Fake IDE", version = "2024.1", build = build,
        `package` = ApplicationPackage(RemoteOs.Linux, ApplicationPackageType.TarGz, "http://127.0.0.1:1/ide.tar.gz", 1),
        intelliJPlatform = IntelliJPlatformData(vmoptionsContent = "-Xms128m\n-Xmx750m\n", defaultXmx = "750m"),
    )
    // The install folder and the second path are both the build folder.
    return LocalFeedItem.localApplication(feedItem, buildDir.path, buildDir.path, LocalChannel(false, channelDir, "IDEA-U", "ch-0", false))
}

/** The plugin proxy for items whose feed has no authenticated plugin repository. */
object NoPluginsProxy : IntelliJPluginsProxy {
    /**
     * Returns null for every item.
     */
    override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? = null
}

/** stubs/servers/ide_side.py run with [args]; [nextLine] reads what it prints, one JSON line per request. */
class IdeSideStandIn(vararg args: String) : AutoCloseable {
    /**
     * Needs python3 on the PATH and the project root as working directory, since the script path
     * is relative; its stderr shows in the test output.
     */
    private val process = ProcessBuilder("python3", "stubs/servers/ide_side.py", *args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val output = process.inputStream.bufferedReader()
    val url: String = output.readLine()?.substringAfter("listening on ") ?: error("the stand-in did not start")
    val pid: Long get() = process.pid()

    fun nextLine(): String = output.readLine()

    /**
     * Waits for the process to end after destroying it, so it is gone before the next test starts.
     */
    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
