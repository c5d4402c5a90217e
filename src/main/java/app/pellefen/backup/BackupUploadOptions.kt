package app.pellefen.backup

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Upload settings filled from a JavaScript object through Expo records: target URL and headers,
 * the asset directory and IDs to include, and three byte limits that default to 0 and have private
 * setters.
 */
class BackupUploadOptions : Record {
  @Field
  val url: String = ""

  @Field
  val headers: Map<String, String> = emptyMap()

  @Field
  val assetDirectory: String = ""

  @Field
  val assetIds: List<String> = emptyList()

  @Field
  var maxAssetBytes: Int = 0
    private set

  @Field
  var maxTotalBytes: Int = 0
    private set

  @Field
  var maxZipBytes: Int = 0
    private set
}
