// Stand-in for Dropbox's HTTP API v2 (the routes of api.dropboxapi.com and content.dropboxapi.com
// that DropboxRemoteStorageController calls), keeping the account's files in a folder of this
// machine: the account, space usage, listing (paged), metadata, folders, delete, copy, move, search
// (by name), upload sessions, downloads (with a Range) and thumbnails, for which it sends the image
// file itself. Paths are matched ignoring case, as Dropbox does. Requests need an access token of
// the OAuth provider stand-in (401 otherwise); errors come as Dropbox's 409 with an error summary.
// install() adds the routes to a Javalin app, under a prefix.
package com.evrinor.stubs.dropbox

import com.evrinor.stubs.oauth.OAuthProviderStandIn
import io.javalin.Javalin
import io.javalin.http.Context
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Every signed-in user gets the same root folder, so all accounts share one set of files and one
 * space usage, whereas Dropbox keeps each account's files apart.
 */
class DropboxStandIn(
    private val root: File,
    private val oauth: OAuthProviderStandIn,
    private val quota: Long = 2L shl 30,
    private val pageSize: Int = 100,
) {
    private class DropboxError(val summary: String) : Exception(summary)

    private val uploadSessions = ConcurrentHashMap<String, File>()

    /** How long each append to an upload session and each download waits first, so a test can catch a transfer running. */
    @Volatile
    var delayMillis = 0L
    private val pages = ConcurrentHashMap<String, List<JsonElement>>()

    fun install(app: Javalin, prefix: String = "") {
        fun rpc(route: String, answer: (user: String, arg: JsonObject) -> JsonElement) =
            app.post("$prefix/2/$route") { context -> guarded(context, context.body()) { user, arg -> respond(context, answer(user, arg)) } }
        fun content(route: String, answer: (context: Context, arg: JsonObject) -> Unit) =
            app.post("$prefix/2/$route") { context -> guarded(context, context.header("Dropbox-API-Arg")) { _, arg -> answer(context, arg) } }

        rpc("users/get_current_account") { user, _ ->
            buildJsonObject {
                put("account_id", "dbid:" + UUID.nameUUIDFromBytes(user.encodeToByteArray()))
                putJsonObject("name") { put("display_name", user) }
                put("email", user)
                putJsonObject("account_type") { put(".tag", "basic") }
            }
        }
        rpc("users/get_space_usage") { _, _ ->
            buildJsonObject {
                put("used", root.walkTopDown().filter { it.isFile }.sumOf { it.length() })
                putJsonObject("allocation") { put(".tag", "individual"); put("allocated", quota) }
            }
        }
        rpc("files/list_folder") { _, arg ->
            val folder = existing(arg.text("path")).also { if (!it.isDirectory) throw DropboxError("path/not_folder/") }
            val items = if (arg["recursive"]?.jsonPrimitive?.boolean == true) folder.walkTopDown().drop(1) else folder.listFiles()!!.asSequence()
            page(items.map { metadata(it) }.toList(), "entries")
        }
        rpc("files/list_folder/continue") { _, arg -> page(nextPage(arg), "entries") }
        rpc("files/get_metadata") { _, arg -> metadata(existing(arg.text("path"))) }
        rpc("files/create_folder_v2") { _, arg -> wrapped(target(arg.text("path")).also { it.mkdir() }) }
        rpc("files/delete_v2") { _, arg ->
            val item = existing(arg.text("path"))
            wrapped(item).also { item.deleteRecursively() }
        }
        rpc("files/copy_v2") { _, arg -> relocate(arg, move = false) }
        rpc("files/move_v2") { _, arg -> relocate(arg, move = true) }
        rpc("files/search_v2") { _, arg ->
            val query = arg.text("query")
            val below = existing(arg["options"]?.jsonObject?.text("path").orEmpty())
            page(below.walkTopDown().drop(1).filter { it.name.contains(query, ignoreCase = true) }.map {
                buildJsonObject {
                    putJsonObject("match_type") { put(".tag", "filename") }
                    putJsonObject("metadata") { put(".tag", "metadata"); put("metadata", metadata(it)) }
                }
            }.toList(), "matches")
        }
        rpc("files/search/continue_v2") { _, arg -> page(nextPage(arg), "matches") }

        content("files/upload_session/start") { context, _ ->
            val sessionId = UUID.randomUUID().toString()
            uploadSessions[sessionId] = File.createTempFile("dropbox-upload", null).also { receive(context, it) }
            respond(context, buildJsonObject { put("session_id", sessionId) })
        }
        content("files/upload_session/append_v2") { context, arg ->
            Thread.sleep(delayMillis)
            receive(context, session(arg))
            respond(context, JsonNull)
        }
        // The commit's autorename and client_modified are ignored and the quota is never checked,
        // whereas Dropbox renames on conflict when asked, keeps the client's time and refuses an
        // upload that would exceed the allocated space.
        content("files/upload_session/finish") { context, arg ->
            val upload = session(arg)
            receive(context, upload)
            val commit = arg.getValue("commit").jsonObject
            val path = commit.text("path")
            val destination = resolve(path).takeIf { commit.text("mode") == "overwrite" && it.isFile } ?: target(path)
            Files.move(upload.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
            uploadSessions.values.remove(upload)
            respond(context, metadata(destination))
        }
        content("files/download") { context, arg ->
            Thread.sleep(delayMillis)
            val file = existing(arg.text("path")).also { if (!it.isFile) throw DropboxError("path/not_file/") }
            // Only the first byte of the Range is read, so bytes=0-99 gets everything from byte 0
            // to the end of the file, whereas Dropbox sends just the span asked for.
            val from = context.header("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
            context.header("Dropbox-API-Result", asciiOnly(metadata(file).toString()))
            if (from != null) {
                context.status(206).header("Content-Range", "bytes $from-${file.length() - 1}/${file.length()}")
            }
            context.contentType("application/octet-stream").result(file.inputStream().apply { skip(from ?: 0) })
        }
        content("files/get_thumbnail_v2") { context, arg ->
            val file = existing(arg["resource"]?.jsonObject?.text("path").orEmpty())
            if (file.extension.lowercase() !in listOf("jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "webp", "ppm")) {
                throw DropboxError("path/unsupported_extension/")
            }
            context.header("Dropbox-API-Result", asciiOnly(buildJsonObject { put("file_metadata", metadata(file)) }.toString()))
            context.contentType("application/octet-stream").result(file.readBytes())
        }
    }

    private fun guarded(context: Context, argument: String?, handle: (user: String, arg: JsonObject) -> Unit) {
        val token = context.header("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { oauth.userOf(it) }
        if (user == null) {
            val tag = if (token != null && oauth.isExpired(token)) "expired_access_token" else "invalid_access_token"
            context.status(401)
            respond(context, buildJsonObject { put("error_summary", "$tag/"); putJsonObject("error") { put(".tag", tag) } })
            return
        }
        try {
            handle(user, if (argument.isNullOrBlank() || argument == "null") JsonObject(emptyMap()) else Json.parseToJsonElement(argument).jsonObject)
        } catch (error: DropboxError) {
            context.status(409)
            respond(context, buildJsonObject { put("error_summary", error.summary); putJsonObject("error") { put(".tag", error.summary.substringBefore('/')) } })
        }
    }

    private fun respond(context: Context, answer: JsonElement) {
        context.contentType("application/json").result(answer.toString())
    }

    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()

    /**
     * The file of a path, each name matched ignoring case; a name not there is taken as written.
     */
    private fun resolve(path: String): File =
        path.split('/').filter { it.isNotEmpty() }.fold(root) { folder, name ->
            if (name == "." || name == "..") throw DropboxError("path/malformed_path/")
            folder.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: File(folder, name)
        }

    private fun existing(path: String): File = resolve(path).takeIf { it.exists() } ?: throw DropboxError("path/not_found/")

    /**
     * Where a new item of path goes: its folder must exist and hold no item of its name, in any case,
     * but the item being renamed.
     */
    private fun target(path: String, renamed: File? = null): File {
        val folder = existing(path.substringBeforeLast('/', ""))
        val name = path.substringAfterLast('/')
        if (folder.listFiles()!!.any { it.name.equals(name, ignoreCase = true) && it != renamed }) throw DropboxError("path/conflict/")
        return File(folder, name)
    }

    private fun relocate(arg: JsonObject, move: Boolean): JsonElement {
        val from = existing(arg.text("from_path"))
        val to = target(arg.text("to_path"), renamed = from.takeIf { move })
        if (to.absolutePath.startsWith(from.absolutePath + File.separator)) throw DropboxError("to/cant_nest_folder_into_itself/")
        if (move) from.renameTo(to) else from.copyRecursively(to)
        return wrapped(to)
    }

    private fun session(arg: JsonObject): File {
        val cursor = arg.getValue("cursor").jsonObject
        val upload = uploadSessions[cursor.text("session_id")] ?: throw DropboxError("lookup_failed/not_found/")
        if (cursor.text("offset").toLong() != upload.length()) throw DropboxError("lookup_failed/incorrect_offset/")
        return upload
    }

    private fun receive(context: Context, upload: File) {
        context.bodyInputStream().use { input -> FileOutputStream(upload, true).use { input.copyTo(it) } }
    }

    private fun page(items: List<JsonElement>, key: String): JsonObject {
        val cursor = UUID.randomUUID().toString()
        val rest = items.drop(pageSize)
        if (rest.isNotEmpty()) pages[cursor] = rest
        return buildJsonObject { put(key, JsonArray(items.take(pageSize))); put("cursor", cursor); put("has_more", rest.isNotEmpty()) }
    }

    /**
     * The last page's cursor is never kept, and a kept one is dropped once used, so continuing
     * from either fails with reset/, whereas a Dropbox cursor stays usable to fetch later changes.
     */
    private fun nextPage(arg: JsonObject): List<JsonElement> = pages.remove(arg.text("cursor")) ?: throw DropboxError("reset/")

    private fun wrapped(item: File): JsonObject = buildJsonObject { put("metadata", metadata(item)) }

    /**
     * There is no id, and files have no rev, fields that Dropbox sends in its metadata.
     */
    private fun metadata(item: File): JsonObject = buildJsonObject {
        val path = "/" + item.relativeTo(root).invariantSeparatorsPath
        put(".tag", if (item.isDirectory) "folder" else "file")
        put("name", item.name)
        put("path_display", path)
        put("path_lower", path.lowercase())
        if (item.isFile) {
            val modified = Instant.ofEpochMilli(item.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString()
            put("client_modified", modified)
            put("server_modified", modified)
            put("size", item.length())
            put("content_hash", contentHash(item))
        }
    }

    /**
     * Dropbox's content hash: the SHA-256 of the SHA-256 digests of the file's 4 MiB blocks.
     */
    private fun contentHash(file: File): String {
        val overall = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val block = ByteArray(4 shl 20)
            while (true) {
                val read = input.readNBytes(block, 0, block.size)
                if (read == 0) break
                overall.update(MessageDigest.getInstance("SHA-256").apply { update(block, 0, read) }.digest())
            }
        }
        return overall.digest().toHexString()
    }

    private fun asciiOnly(text: String): String = text.map { if (it.code < 0x7f) "$it" else "\\u%04x".format(it.code) }.joinToString("")
}
