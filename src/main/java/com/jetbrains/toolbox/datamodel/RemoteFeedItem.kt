/*
 * Holds one application entry read from a remote JSON feed with kotlinx.serialization, where
 * snake_case keys map to properties through SerialName and missing optional keys fall back to the
 * defaults. Raw fields such as supersedes, launched and the install actions stay private and are
 * read only through derived properties that return empty lists or null instead of failing. The
 * download data needed by DownloadableItem comes from the nested package. Companion comparators
 * sort items by major version and build, and isValid and isEqualByID decide whether an item can be
 * used and which entry it matches.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.InterningStringSerializer
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Decoding fails if id, name, version, build or package is absent, since those parameters have no
 * default.
 */
@Serializable
data class RemoteFeedItem(
    @SerialName("id") val applicationType: String,
    val name: String,
    private val supersedes: List<SupersededApplication> = listOf(),
    val vendor: Vendor? = null,
    val description: String = "",
    @SerialName("order_value") val orderValue: Int = 0,
    val expires: String = "",
    val released: String = "",
    private val launched: String = "",
    @SerialName("icon_url")
    @Serializable(with = InterningStringSerializer::class)
    val iconUrl: String = "",
    @SerialName("home_url") val homeUrl: String = "",
    val version: String,
    @SerialName("major_version") val majorVersion: ApplicationMajorVersion = ApplicationMajorVersion.MAX,
    val build: String,
    val quality: ApplicationQuality = ApplicationQuality.Default,
    @SerialName("whats_new") val whatsNew: WhatsNew? = null,
    @SerialName("supported_languages") private val languages: List<SupportedLanguage> = listOf(),
    val licensing: RemoteFeedItemLicensing? = null,
    @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
    @SerialName("package") val `package`: ApplicationPackage,
    @SerialName("post_install") private val afterInstall: AdditionalInstallAction? = null,
    @SerialName("before_uninstall") private val beforeUninstall: AdditionalInstallAction? = null,
    val uninstall: UninstallOptions? = null,
    val activation: Activation? = null,
    @SerialName("startup_wm_class") val startupWmClass: String? = null,
    @SerialName("intellij_platform") val intelliJPlatform: IntelliJPlatformData? = null,
    val resharper: ReSharperData? = null,
    @SerialName("product_overview") val productOverview: ProductOverview? = null,
) : DownloadableItem {

    // Built once at construction, not on each read; version "2023.1" and build "231.8" give
    // "2023.1 (231.8)".
    val versionAndBuild: String = "$version ($build)"

    val supersededTypes: List<String>
        get() = supersedes.map { it.id }

    val presentableFullNameAndVersion: String
        get() = when {
            // With an empty version the result is the bare name, so no trailing space appears.
            version.isEmpty() -> name
            else -> "$name $version"
        }

    val presentableFullNameAndVersionAndBuild: String
        get() = when {
            else -> "$name $version build $build"
        }

    // Both orders come from the enums, and the companion comparators use them to rank items.
    fun qualityOrder(): Int = quality.order
    fun versionOrder(): Int = majorVersion.order

    val postInstallSteps: List<AdditionalInstallStep>
        get() = afterInstall?.steps ?: listOf()

    val beforeUninstallSteps: List<AdditionalInstallStep>
        get() = beforeUninstall?.steps ?: listOf()

    // The string's local date and time is turned into an Instant using the machine's current UTC
    // offset. An empty, date-only or malformed value makes the parse throw, and the catch turns
    // that into null.
    val expirationDate: Instant?
        get() {
            return try {
                LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(expires)).toInstant(OffsetDateTime.now().offset)
            } catch (e: Throwable) {
                null
            }
        }


    val launchDate: Instant?
        get() {
            return try {
                // An empty value skips the parse, and any exception from parseFreshnessDate also
                // gives null.
                if (launched.isEmpty()) null
                else FreshnessPeriod.parseFreshnessDate(launched)
            } catch (e: Throwable) {
                null
            }
        }

    companion object {

        /**
         * Equal major versions fall back to build numbers, with b and a swapped so the higher
         * build sorts first. Different major versions also sort in descending order.
         */
        val compareByVersion = Comparator<RemoteFeedItem> { a, b ->
            val ao = a.majorVersion
            val bo = b.majorVersion
            if (ao == bo) Version(b.build).compareTo(Version((a.build)))
            else bo.compareTo(ao)
        }

        /**
         * A higher quality order sorts first, and ties go to compareByVersion.
         */
        val compareByQualityAndVersion = Comparator<RemoteFeedItem> { a, b ->
            val aq = a.qualityOrder()
            val bq = b.qualityOrder()
            if (aq == bq) compareByVersion.compare(b, a)
            else bq.compareTo(aq)
        }

        val compareByNameAndVersion = Comparator<RemoteFeedItem> { a, b ->
            val ao = a.majorVersion
            val bo = b.majorVersion
            if (ao == bo) Version(b.build).compareTo(Version((a.build)))
            else bo.compareTo(ao)
        }

    }

    // The cast assumes the serializer writes an object, which a data class always produces.
    fun toJson(): JsonObject = jsonx.encodeToJsonElement(serializer(), this) as JsonObject
    // These overrides pass the checksums, URL, size and authenticator straight through from the
    // package.
    override val checksums: List<RemoteChecksum> get() = `package`.checksums
    override val downloadUrl: String get() = `package`.url
    override val downloadSize: Long get() = `package`.size
    override val auth: Authenticator? get() = `package`.auth

    fun isValid(): Boolean = with(this) {
        // An empty id or version, or a package that fails its own check, makes the item invalid.
        val result = applicationType != ""
                && version != ""
                && `package`.isValid
        if (!result) {
            // Each failure is logged with the id, the version and the package result, so the cause
            // can be found.
            Logger.error("Feed Item is INVALID: $applicationType $version ${`package`.isValid}")
        }
        return result
    }

    // Only the id and the build are compared, so two items from different feed snapshots can match
    // even when the data class equals would say they differ.
    fun isEqualByID(item: RemoteFeedItem): Boolean = applicationType == item.applicationType && build == item.build
    override fun toString(): String {
        return "RemoteFeedItem: $presentableFullNameAndVersionAndBuild"
    }

}
