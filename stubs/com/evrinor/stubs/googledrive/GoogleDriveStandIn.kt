// Stand-in for Google Drive's REST API (v3), the service GoogleRemoteStorageController speaks to:
// about, files (list with a query, get, content with a byte range, create, update with move and
// trash, copy, delete, export of Google documents) and resumable uploads, and the OAuth user info
// of the same host. Part of the stand-in server (see StandInServer.kt). Each account's Drive is a
// folder of this machine (an item's metadata as JSON, its content as a file) under the data folder.
// Requests need an access token of the OAuth provider stand-in, whose user is the account (401
// otherwise); an image's thumbnailLink (the image itself) takes none, as Google's does not. Errors
// come in Drive's form {error: {code, message}}.
package com.evrinor.stubs.googledrive

import com.evrinor.stubs.oauth.OAuthProviderStandIn
import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

class GoogleDriveStandIn(
    private val dataFolder: File,
    private val oauth: OAuthProviderStandIn,
    private val quotaBytes: Long = 15L shl 30,
) {
    @Serializable
    data class Item(
        val id: String,
        val name: String,
        val mimeType: String,
        val parents: List<String> = emptyList(),
        val createdTime: String,
        val modifiedTime: String,
        val trashed: Boolean = false,
        val sha256Checksum: String? = null,
        /** The content type a Google document was imported from, the one format it exports to. */
        val importedFrom: String? = null,
    )

    @Serializable
    data class Session(val metadata: Map<String, JsonElement>, val total: Long, val contentType: String?, val fileId: String?, val fields: String?)

    class DriveError(val code: Int, override val message: String) : RuntimeException(message)

    private val json = Json { ignoreUnknownKeys = true }

    /** One account's Drive: items/<id>.json, content/<id>, and sessions/<id>.json with its bytes so far in <id>.part. */
    private inner class Drive(val account: String) {
        val folder = File(dataFolder, URLEncoder.encode(account, Charsets.UTF_8)).apply { File(this, "items").mkdirs(); File(this, "content").mkdirs(); File(this, "sessions").mkdirs() }
        val rootId: String = File(folder, "root").let { file ->
            if (!file.exists()) file.writeText(newItem("My Drive", FOLDER, emptyList()).id)
            file.readText()
        }

        fun itemFile(id: String) = File(folder, "items/$id.json")
        fun content(id: String) = File(folder, "content/$id")
        fun sessionFile(id: String, extension: String) = File(folder, "sessions/$id.$extension")
        fun all(): List<Item> = File(folder, "items").listFiles()!!.map { json.decodeFromString<Item>(it.readText()) }
        fun item(id: String): Item {
            val file = itemFile(if (id == "root") rootId else id)
            if (!file.exists()) throw DriveError(404, "File not found: $id.")
            return json.decodeFromString(file.readText())
        }
        fun save(item: Item) = item.also { itemFile(it.id).writeText(json.encodeToString(it)) }
        fun newItem(name: String, mimeType: String, parents: List<String>) = now().let { save(Item(UUID.randomUUID().toString().replace("-", ""), name, mimeType, parents, it, it)) }
        fun descendants(id: String): List<Item> = all().filter { id in it.parents }.flatMap { listOf(it) + descendants(it.id) }
        fun folderId(id: String) = item(id).also { if (it.mimeType != FOLDER) throw DriveError(400, "The parent ${it.id} is not a folder.") }.id
    }

    /**
     * Adds the routes under prefix, which stands for https://www.googleapis.com.
     */
    fun install(app: Javalin, prefix: String = "") {
        app.exception(DriveError::class.java) { error, ctx -> ctx.status(error.code).contentType(JSON).result(errorJson(error.code, error.message)) }
        for (path in listOf("/drive/v3/*", "/upload/drive/v3/*", "/oauth2/v2/userinfo")) {
            app.before(prefix + path) { ctx ->
                val token = ctx.header("Authorization")?.removePrefix("Bearer ")
                val account = token?.let { oauth.userOf(it) } ?: throw DriveError(401, "Request had invalid authentication credentials.")
                ctx.attribute("drive", synchronized(this) { Drive(account) })
                ctx.attribute("base", "${ctx.scheme()}://${ctx.host()}$prefix")
            }
        }
        app.get("$prefix/oauth2/v2/userinfo") { ctx -> ctx.answer { userInfo(it) } }
        // Here about answers without a fields parameter and with all of its parts, whereas Drive
        // v3 requires fields on about.get.
        app.get("$prefix/drive/v3/about") { ctx -> ctx.answer { about(it) } }
        app.get("$prefix/drive/v3/files") { ctx -> ctx.answer { list(ctx, it) } }
        app.post("$prefix/drive/v3/files") { ctx -> ctx.answer { create(ctx, it) } }
        app.get("$prefix/drive/v3/files/{id}") { ctx ->
            if (ctx.queryParam("alt") == "media") media(ctx, ctx.drive()) else ctx.answer { fileJson(ctx, it.item(ctx.pathParam("id"))) }
        }
        app.patch("$prefix/drive/v3/files/{id}") { ctx -> ctx.answer { update(ctx, it) } }
        app.delete("$prefix/drive/v3/files/{id}") { ctx -> ctx.answer { delete(ctx, it) } }
        app.post("$prefix/drive/v3/files/{id}/copy") { ctx -> ctx.answer { copy(ctx, it) } }
        app.get("$prefix/drive/v3/files/{id}/export") { ctx -> export(ctx, ctx.drive()) }
        app.get("$prefix/thumbnails/{account}/{id}") { ctx ->
            val folder = File(dataFolder, URLEncoder.encode(ctx.pathParam("account"), Charsets.UTF_8))
            val content = File(folder, "content/${ctx.pathParam("id")}").takeIf { it.isFile } ?: throw DriveError(404, "File not found: ${ctx.pathParam("id")}.")
            ctx.contentType("application/octet-stream").result(content.readBytes())
        }
        app.post("$prefix/upload/drive/v3/files") { ctx -> ctx.answer { openSession(ctx, it, null) } }
        app.patch("$prefix/upload/drive/v3/files/{id}") { ctx -> ctx.answer { openSession(ctx, it, it.item(ctx.pathParam("id")).id) } }
        app.put("$prefix/upload/drive/v3/files") { ctx -> ctx.answer { putChunk(ctx, it) } }
        app.put("$prefix/upload/drive/v3/files/{id}") { ctx -> ctx.answer { putChunk(ctx, it) } }
    }

    private fun Context.drive(): Drive = attribute<Drive>("drive")!!
    private fun Context.base(): String = attribute<String>("base")!!

    /** Runs a call on the Drive under the stand-in's lock and sends its JSON answer, if any. */
    private fun Context.answer(call: (Drive) -> JsonObject?) {
        val answer = synchronized(this@GoogleDriveStandIn) { call(drive()) }
        answer?.let { contentType(JSON).result(it.toString()) }
    }

    /** The signed-in user, as Google's OAuth user info tells it. */
    private fun userInfo(drive: Drive) = buildJsonObject {
        put("id", UUID.nameUUIDFromBytes(drive.account.encodeToByteArray()).toString())
        put("email", drive.account)
        put("verified_email", true)
    }

    private fun about(drive: Drive): JsonObject {
        val items = drive.all()
        fun usage(items: List<Item>) = items.sumOf { drive.content(it.id).length() }.toString()
        return buildJsonObject {
            put("user", buildJsonObject { put("displayName", drive.account); put("emailAddress", drive.account); put("me", true) })
            put("storageQuota", buildJsonObject {
                put("limit", quotaBytes.toString())
                put("usage", usage(items))
                put("usageInDrive", usage(items))
                put("usageInDriveTrash", usage(items.filter { it.trashed }))
            })
        }
    }

    private fun list(ctx: Context, drive: Drive): JsonObject {
        val terms = parseQuery(ctx.queryParam("q") ?: "")
        // Results are always sorted by name and the orderBy parameter is ignored, whereas Drive
        // orders by it.
        val matching = drive.all().filter { item -> item.id != drive.rootId && terms.all { it(item, drive) } }.sortedBy { it.name }
        val pageSize = (ctx.queryParam("pageSize")?.toInt() ?: 100).coerceIn(1, 1000)
        val start = ctx.queryParam("pageToken")?.toInt() ?: 0
        val fields = ctx.queryParam("fields")?.let { Regex("files\\(([^)]*)\\)").find(it)?.groupValues?.get(1) }
        // The answer has no kind or incompleteSearch, which Drive's list sends by default.
        return buildJsonObject {
            put("files", JsonArray(matching.drop(start).take(pageSize).map { fileJson(ctx, it, fields) }))
            if (start + pageSize < matching.size) put("nextPageToken", (start + pageSize).toString())
        }
    }

    /**
     * The terms of a files query joined by "and": name = / contains 'text' (contains matches the
     * start of the name or of a word in it, ignoring case), 'id' in parents, trashed = true|false
     * and sharedWithMe = true|false (nothing is shared here).
     */
    private fun parseQuery(query: String): List<(Item, Drive) -> Boolean> {
        val string = "'((?:[^'\\\\]|\\\\.)*)'"
        val term = Regex("\\s*(?:name\\s*(=|contains)\\s*$string|$string\\s+in\\s+parents|(trashed|sharedWithMe)\\s*=\\s*(true|false))\\s*(?:and\\b|$)")
        val terms = mutableListOf<(Item, Drive) -> Boolean>()
        var position = 0
        while (position < query.length) {
            // Any term not listed above, such as mimeType =, a date comparison, or, or not, is
            // refused with 400 here, though Drive supports them.
            val match = term.matchAt(query, position) ?: throw DriveError(400, "Invalid Value: q")
            val (operator, name, parent, flag, value) = match.destructured
            val text = (name.ifEmpty { parent }).replace(Regex("\\\\(.)"), "$1")
            val matches: (Item, Drive) -> Boolean = when {
                operator == "=" -> { item, _ -> item.name == text }
                operator == "contains" -> { item, _ -> (listOf(item.name) + item.name.split(Regex("[^\\p{L}\\p{N}]+"))).any { it.startsWith(text, ignoreCase = true) } }
                flag == "trashed" -> { item, _ -> item.trashed == value.toBoolean() }
                flag == "sharedWithMe" -> { _, _ -> !value.toBoolean() }
                else -> { item, drive -> (if (text == "root") drive.rootId else text) in item.parents }
            }
            terms += matches
            position = match.range.last + 1
        }
        return terms
    }

    private fun fileJson(ctx: Context, item: Item, fields: String? = ctx.queryParam("fields")): JsonObject {
        val size = File(ctx.drive().folder, "content/${item.id}").takeIf { it.exists() }?.length()
        val all = buildJsonObject {
            put("kind", "drive#file")
            put("id", item.id)
            put("name", item.name)
            put("mimeType", item.mimeType)
            put("parents", JsonArray(item.parents.map { JsonPrimitive(it) }))
            if (size != null && item.importedFrom == null) put("size", size.toString())
            item.sha256Checksum?.let { put("sha256Checksum", it) }
            put("createdTime", item.createdTime)
            put("modifiedTime", item.modifiedTime)
            put("trashed", item.trashed)
            put("shared", false)
            item.importedFrom?.let { type ->
                val link = "${ctx.base()}/drive/v3/files/${item.id}/export?mimeType=${URLEncoder.encode(type, Charsets.UTF_8)}"
                put("exportLinks", buildJsonObject { put(type, link) })
            }
            if (size != null && item.name.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")) {
                put("thumbnailLink", "${ctx.base()}/thumbnails/${ctx.drive().folder.name}/${item.id}")
            }
        }
        // Only top-level keys named here are kept, so on a get fields=* gives an empty object,
        // whereas Drive returns every field; md5Checksum is never given, though Drive gives it for
        // files with binary content.
        val wanted = fields?.split(',')?.map { it.trim() }?.toSet() ?: setOf("kind", "id", "name", "mimeType")
        return JsonObject(all.filterKeys { it in wanted })
    }

    private fun metadataOf(ctx: Context): JsonObject = ctx.body().ifBlank { "{}" }.let { json.parseToJsonElement(it).jsonObject }

    private fun parentsOf(metadata: Map<String, JsonElement>, drive: Drive): List<String> =
        listOf(metadata["parents"]?.jsonArray?.firstOrNull()?.jsonPrimitive?.content?.let { drive.folderId(it) } ?: drive.rootId)

    private fun create(ctx: Context, drive: Drive): JsonObject {
        val metadata = metadataOf(ctx)
        val name = metadata["name"]?.jsonPrimitive?.content ?: "Untitled"
        return fileJson(ctx, drive.newItem(name, metadata["mimeType"]?.jsonPrimitive?.content ?: "application/octet-stream", parentsOf(metadata, drive)))
    }

    /** Renames, trashes or restores, and moves (addParents, removeParents) an item. */
    private fun update(ctx: Context, drive: Drive): JsonObject {
        var item = drive.item(ctx.pathParam("id"))
        val metadata = metadataOf(ctx)
        metadata["name"]?.let { item = item.copy(name = it.jsonPrimitive.content) }
        ctx.queryParam("addParents")?.let { added ->
            val target = drive.folderId(added)
            if (target == item.id || drive.descendants(item.id).any { it.id == target }) throw DriveError(400, "A folder can't go into its own subtree.")
            val removed = ctx.queryParam("removeParents").orEmpty().split(',')
            // An item can end up with several parents here, whereas Drive now allows only one and
            // refuses a request that would add a second.
            item = item.copy(parents = item.parents.filter { it !in removed } + target)
        }
        metadata["trashed"]?.jsonPrimitive?.boolean?.let { trashed ->
            (listOf(item) + drive.descendants(item.id)).forEach { drive.save(it.copy(trashed = trashed)) }
            item = item.copy(trashed = trashed)
        }
        return fileJson(ctx, drive.save(item.copy(modifiedTime = now())))
    }

    private fun delete(ctx: Context, drive: Drive): JsonObject? {
        val item = drive.item(ctx.pathParam("id"))
        (listOf(item) + drive.descendants(item.id)).forEach { drive.itemFile(it.id).delete(); drive.content(it.id).delete() }
        ctx.status(204)
        return null
    }

    private fun copy(ctx: Context, drive: Drive): JsonObject {
        val source = drive.item(ctx.pathParam("id"))
        if (source.mimeType == FOLDER) throw DriveError(403, "This file can not be copied by the authenticated user.")
        val metadata = metadataOf(ctx)
        val copy = drive.newItem(metadata["name"]?.jsonPrimitive?.content ?: "Copy of ${source.name}", source.mimeType, parentsOf(metadata, drive))
        drive.content(source.id).takeIf { it.exists() }?.copyTo(drive.content(copy.id))
        return fileJson(ctx, drive.save(copy.copy(sha256Checksum = source.sha256Checksum, importedFrom = source.importedFrom)))
    }

    /** The content of a file with binary content, from the start of a Range "bytes=a-" or "bytes=a-b" on. */
    private fun media(ctx: Context, drive: Drive) {
        val item = synchronized(this) { drive.item(ctx.pathParam("id")) }
        if (item.mimeType.startsWith(GOOGLE_APPS) || !drive.content(item.id).exists()) {
            throw DriveError(403, "Only files with binary content can be downloaded. Use Export with Docs Editors files.")
        }
        val content = drive.content(item.id)
        val range = ctx.header("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) ?: throw DriveError(416, "Invalid range") }
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = range?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(content.length() - 1) ?: (content.length() - 1)
        if (range != null) {
            if (start >= content.length()) throw DriveError(416, "Requested range not satisfiable")
            ctx.status(206).header("Content-Range", "bytes $start-$end/${content.length()}")
        }
        val stream = FileInputStream(content).apply { skip(start) }
        ctx.contentType("application/octet-stream").result(stream.buffered().let { if (end == content.length() - 1) it else it.readNBytes((end - start + 1).toInt()).inputStream() })
    }

    private fun export(ctx: Context, drive: Drive) {
        val item = synchronized(this) { drive.item(ctx.pathParam("id")) }
        val mimeType = ctx.queryParam("mimeType")
        if (!item.mimeType.startsWith(GOOGLE_APPS) || item.mimeType == FOLDER) throw DriveError(403, "Export only supports Docs Editors files.")
        // A document exports only to the content type it was imported from, whereas Drive offers
        // several export formats for each document type.
        if (mimeType != item.importedFrom) throw DriveError(400, "The requested conversion is not supported.")
        ctx.contentType(mimeType!!).result(drive.content(item.id).readBytes())
    }

    /**
     * Opens a resumable upload session for a new file (metadata in the body) or, given fileId, for
     * new content of that file. A new file whose metadata names a Google document type is imported:
     * it becomes that document, exportable back to the content type uploaded.
     */
    private fun openSession(ctx: Context, drive: Drive, fileId: String?): JsonObject? {
        // Simple (media) and multipart uploads get 400 here, though Drive accepts both.
        if (ctx.queryParam("uploadType") != "resumable") throw DriveError(400, "Only resumable uploads are supported here.")
        val metadata = metadataOf(ctx)
        if (fileId == null) parentsOf(metadata, drive)
        val total = ctx.header("X-Upload-Content-Length")?.toLong() ?: throw DriveError(400, "X-Upload-Content-Length is required.")
        val id = UUID.randomUUID().toString()
        // Sessions here never expire, whereas Drive's resumable session URIs lapse after a week.
        drive.sessionFile(id, "json").writeText(json.encodeToString(Session(metadata, total, ctx.header("X-Upload-Content-Type"), fileId, ctx.queryParam("fields"))))
        drive.sessionFile(id, "part").writeBytes(ByteArray(0))
        ctx.header("Location", "${ctx.base()}/upload/drive/v3/files${fileId?.let { "/$it" } ?: ""}?uploadType=resumable&upload_id=$id")
        return null
    }

    /**
     * Takes the bytes of "Content-Range: bytes a-b/total" that continue the upload (a chunk that
     * doesn't start where the upload stands is not taken; without the header the body is the whole
     * content), or answers where it stands to "bytes * /total": 308 with the Range held while bytes
     * are missing, the file once all are in.
     */
    private fun putChunk(ctx: Context, drive: Drive): JsonObject? {
        val id = ctx.queryParam("upload_id") ?: throw DriveError(400, "upload_id is required.")
        val sessionFile = drive.sessionFile(id, "json")
        if (!sessionFile.exists()) throw DriveError(404, "No upload session $id.")
        val session = json.decodeFromString<Session>(sessionFile.readText())
        val part = drive.sessionFile(id, "part")
        val held = part.length()
        val header = ctx.header("Content-Range")
        val range = header?.let { Regex("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+)").matchEntire(it) ?: throw DriveError(400, "Invalid Content-Range.") }
        val start = range?.groupValues?.get(1)?.toLongOrNull() ?: if (header == null) held else null
        if (start == held) {
            val written = FileOutputStream(part, true).use { ctx.bodyInputStream().copyTo(it) }
            val end = held + written
            val declaredEnd = range?.groupValues?.get(2)?.toLong()?.plus(1) ?: end
            if (end != declaredEnd || end > session.total || (end < session.total && written % (256 * 1024) != 0L)) {
                RandomAccessFile(part, "rw").use { it.setLength(held) }
                throw DriveError(400, "The chunk doesn't match its Content-Range, or it isn't the last and no multiple of 256 KiB.")
            }
        }
        if (part.length() < session.total) {
            ctx.status(308)
            if (part.length() > 0) ctx.header("Range", "bytes=0-${part.length() - 1}")
            return null
        }
        val item = session.fileId?.let { drive.item(it) } ?: run {
            val mimeType = session.metadata["mimeType"]?.jsonPrimitive?.content ?: session.contentType ?: "application/octet-stream"
            drive.newItem(session.metadata["name"]?.jsonPrimitive?.content ?: "Untitled", mimeType, parentsOf(session.metadata, drive))
                .let { if (mimeType.startsWith(GOOGLE_APPS)) it.copy(importedFrom = session.contentType ?: "application/octet-stream") else it }
        }
        val digest = MessageDigest.getInstance("SHA-256")
        part.forEachBlock { buffer, size -> digest.update(buffer, 0, size) }
        val checksum = digest.digest().joinToString("") { "%02x".format(it) }
        part.copyTo(drive.content(item.id), overwrite = true)
        part.delete()
        sessionFile.delete()
        return fileJson(ctx, drive.save(item.copy(sha256Checksum = checksum, modifiedTime = now())), session.fields)
    }

    private fun errorJson(code: Int, message: String) = buildJsonObject {
        put("error", buildJsonObject { put("code", code); put("message", message) })
    }.toString()

    companion object {
        const val FOLDER = "application/vnd.google-apps.folder"
        private const val GOOGLE_APPS = "application/vnd.google-apps."
        private const val JSON = "application/json"
        private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
    }
}
