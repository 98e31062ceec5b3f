// Stand-in for Microsoft Graph v1.0, the part of it that OneDriveRemoteStorageController calls (and
// /me, which the OAuth client asks whose a token is): the drive and its quota, items by id or by
// path, children (paged by @odata.nextLink), folder creation, rename and move (PATCH), copy with its
// monitor, delete, search (by name), the items shared with the user, thumbnails (the image itself),
// download addresses that take a byte range, and upload sessions. It does the work on the files of a
// folder of this machine: drives/<user>/ is the drive of each user, and the top items of every
// other user's drive count as shared with the user by that drive's owner. Requests need an access
// token of the OAuth provider stand-in (401 otherwise); upload, download and copy-monitor addresses
// take none, as Graph's do not. Item ids are the files' inode numbers, so they stay when an item is
// renamed or moved, as Graph's do. install() adds the routes to a Javalin app, below prefix/v1.0.
package com.evrinor.stubs.onedrive

import com.evrinor.memento.common.model.MicrosoftHashAlgorithm
import com.evrinor.memento.common.model.MicrosoftHashType
import com.evrinor.stubs.oauth.OAuthProviderStandIn
import io.javalin.Javalin
import io.javalin.http.HandlerType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@OptIn(ExperimentalUnsignedTypes::class)
class GraphStandIn(
    folder: File,
    private val oauth: OAuthProviderStandIn,
    private val pageSize: Int = 200,
    private val quota: Long = 5L shl 30,
) {
    /**
     * A request: path is the raw (encoded) path below the stand-in's address base, headers are
     * keyed in lower case.
     */
    class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray, val base: String)

    class Reply(val status: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

    private class GraphError(val status: Int, val code: String, override val message: String) : Exception()

    private class Session(val user: String, val drive: String, val target: File, val replace: Boolean, val data: File, val expires: Instant)

    private val drives = File(folder, "drives").apply { mkdirs() }
    private val sessionFolder = File(folder, "upload-sessions").apply { mkdirs() }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val copies = ConcurrentHashMap<String, String>()
    private val notFound get() = GraphError(404, "itemNotFound", "The resource could not be found.")
    private val nameConflict get() = GraphError(409, "nameAlreadyExists", "An item with the same name already exists.")
    private val pathPattern = Regex("^drives/([^/]+)/(?:items/([^/:]+)|root)(?::/([^:]*):?)?(/.*)?$")

    fun install(app: Javalin, prefix: String = "") {
        listOf(HandlerType.GET, HandlerType.POST, HandlerType.PUT, HandlerType.PATCH, HandlerType.DELETE).forEach { method ->
            app.addHandler(method, "$prefix/v1.0/*") { context ->
                val reply = handle(Request(
                    method.name,
                    context.req().requestURI.removePrefix("$prefix/v1.0"),
                    context.queryParamMap().mapValues { it.value.first() },
                    context.headerMap().mapKeys { it.key.lowercase() },
                    context.bodyInputStream().readBytes(),
                    "${context.scheme()}://${context.host()}$prefix/v1.0",
                ))
                reply.headers.forEach { (name, value) -> context.header(name, value) }
                context.status(reply.status).result(reply.body)
            }
        }
    }

    fun handle(request: Request): Reply = try {
        route(request)
    } catch (error: GraphError) {
        json(error.status, buildJsonObject { putJsonObject("error") { put("code", error.code); put("message", error.message) } })
    }

    private fun json(status: Int, body: JsonObject, headers: Map<String, String> = emptyMap()) =
        Reply(status, body.toString().encodeToByteArray(), headers + ("Content-Type" to "application/json"))

    private fun route(request: Request): Reply {
        val path = URI("/" + request.path.trim('/')).path.trim('/')
        val parts = path.split('/')
        when (parts.first()) {
            "upload" -> return uploadSession(request, parts[1])
            "content" -> return content(request, find(driveRoot(parts[1]), parts[2]))
            "monitor" -> return json(200, buildJsonObject {
                put("status", "completed")
                put("resourceId", copies[parts[1]] ?: throw notFound)
            })
        }
        val user = request.headers["authorization"]?.removePrefix("Bearer ")?.let { oauth.userOf(it) }
            ?: throw GraphError(401, "InvalidAuthenticationToken", "Access token is empty or invalid.")
        File(drives, user).mkdirs()
        when (path) {
            "me" -> return json(200, buildJsonObject { put("id", user); put("userPrincipalName", user); put("displayName", user) })
            "me/drive" -> return json(200, drive(user))
            "me/drive/sharedWithMe" -> return json(200, buildJsonObject {
                putJsonArray("value") {
                    drives.listFiles()!!.filter { it.name != user }.flatMap { drive -> drive.listFiles()!!.map { drive.name to it } }.forEach { (drive, file) ->
                        addJsonObject {
                            put("id", idOf(file))
                            put("name", file.name)
                            put("remoteItem", item(user, drive, file, request.base))
                        }
                    }
                }
            })
        }
        val match = pathPattern.matchEntire(path.replaceFirst(Regex("^me/drive/"), "drives/$user/")) ?: throw notFound
        val drive = match.groupValues[1]
        val root = driveRoot(drive)
        val item = match.groups[3]?.value?.let { resolve(find(root, match.groups[2]?.value ?: "root"), it) }
            ?: find(root, match.groups[2]?.value ?: "root")
        val action = match.groups[4]?.value?.removePrefix("/") ?: ""
        val body = request.body.takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it.decodeToString()).jsonObject }
        val replace = (request.query["@microsoft.graph.conflictBehavior"]
            ?: body?.get("@microsoft.graph.conflictBehavior")?.jsonPrimitive?.content
            ?: body?.get("item")?.jsonObject?.get("@microsoft.graph.conflictBehavior")?.jsonPrimitive?.content) == "replace"
        val link = "${request.base}/${request.path.trim('/')}"
        return when {
            action == "createUploadSession" && request.method == "POST" -> {
                if (!item.parentFile.isDirectory) throw notFound
                val id = UUID.randomUUID().toString()
                // expires is only reported and no request ever checks it, so a session here never
                // runs out, unlike Graph, which drops an upload session after its
                // expirationDateTime.
                val session = Session(user, drive, item, replace, File(sessionFolder, id).apply { createNewFile() }, Instant.now().plus(1, ChronoUnit.DAYS))
                sessions[id] = session
                json(200, buildJsonObject { put("uploadUrl", "${request.base}/upload/$id"); status(session) })
            }
            !item.exists() -> throw notFound
            action == "" && request.method == "GET" -> json(200, item(user, drive, item, request.base))
            action == "" && request.method == "DELETE" -> {
                if (item == root) throw GraphError(403, "accessDenied", "The root cannot be deleted.")
                // The item is removed for good here, while OneDrive moves a deleted item to its
                // recycle bin, where it still counts toward the quota.
                item.deleteRecursively()
                Reply(204)
            }
            action == "" && request.method == "PATCH" -> {
                val parent = body?.get("parentReference")?.jsonObject?.get("id")?.jsonPrimitive?.content?.let { find(root, it) } ?: item.parentFile
                val target = place(parent, body?.get("name")?.jsonPrimitive?.content ?: item.name, replace, item)
                Files.move(item.toPath(), target.toPath())
                json(200, item(user, drive, target, request.base))
            }
            action == "children" && request.method == "GET" -> page(user, drive, item.listFiles()!!.sortedBy { it.name }, request, link)
            action == "children" && request.method == "POST" -> {
                val target = place(item, body!!["name"]!!.jsonPrimitive.content, replace, null)
                target.mkdir()
                json(201, item(user, drive, target, request.base))
            }
            action == "content" && request.method == "PUT" -> {
                val existing = child(item.parentFile, item.name)
                if (existing != null && !replace) throw nameConflict
                (existing ?: item).writeBytes(request.body)
                json(if (existing != null) 200 else 201, item(user, drive, existing ?: item, request.base))
            }
            action == "copy" && request.method == "POST" -> {
                val reference = body!!["parentReference"]!!.jsonObject
                val targetDrive = reference["driveId"]?.jsonPrimitive?.content ?: drive
                val parent = find(driveRoot(targetDrive), reference["id"]!!.jsonPrimitive.content)
                val target = place(parent, body["name"]?.jsonPrimitive?.content ?: item.name, replace, null)
                item.copyRecursively(target)
                val monitor = UUID.randomUUID().toString()
                copies[monitor] = idOf(target)
                Reply(202, headers = mapOf("Location" to "${request.base}/monitor/$monitor"))
            }
            action == "thumbnails" && request.method == "GET" -> json(200, buildJsonObject {
                putJsonArray("value") {
                    // Only files with these image extensions get a thumbnail set, and each size
                    // points to the whole original file with no width or height; Graph makes
                    // scaled thumbnails, with height and width, for many more kinds of file.
                    if (item.isFile && item.extension.lowercase() in setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")) {
                        addJsonObject {
                            put("id", "0")
                            listOf("small", "medium", "large").forEach { putJsonObject(it) { put("url", "${request.base}/content/$drive/${idOf(item)}") } }
                        }
                    }
                }
            })
            action.startsWith("search(q='") && request.method == "GET" -> {
                val text = action.removePrefix("search(q='").removeSuffix("')").replace("''", "'")
                val found = item.walk().drop(1).filter { it.name.contains(text, ignoreCase = true) }.sortedBy { it.path }.toList()
                page(user, drive, found, request, link) { putJsonObject("searchResult") {} }
            }
            else -> throw GraphError(400, "invalidRequest", "Unsupported request ${request.method} $path")
        }
    }

    private fun driveRoot(drive: String): File = drives.listFiles()!!.firstOrNull { it.name == drive && it.isDirectory } ?: throw notFound

    private fun idOf(file: File): String = java.lang.Long.toHexString(Files.getAttribute(file.toPath(), "unix:ino") as Long)

    private fun find(root: File, id: String): File =
        if (id == "root") root else root.walk().firstOrNull { idOf(it) == id } ?: throw notFound

    /**
     * OneDrive compares names ignoring case.
     */
    private fun child(folder: File, name: String): File? = folder.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) }

    private fun resolve(folder: File, relative: String): File = relative.split('/').filter { it.isNotEmpty() }.fold(folder) { parent, name ->
        if (name == "." || name == "..") throw GraphError(400, "invalidRequest", "Invalid path")
        child(parent, name) ?: File(parent, name)
    }

    /**
     * Where an item named name goes in parent: an item of that name (other than the one moved)
     * is a conflict, or is replaced.
     */
    private fun place(parent: File, name: String, replace: Boolean, moved: File?): File {
        if (name.isEmpty() || name.any { it in "\"*:<>?/\\|" }) throw GraphError(400, "invalidRequest", "Invalid name")
        val existing = child(parent, name)?.takeIf { it != moved }
        if (existing != null && !replace) throw nameConflict
        existing?.deleteRecursively()
        return File(parent, name)
    }

    private fun drive(user: String): JsonObject {
        val used = driveRoot(user).walk().filter { it.isFile }.sumOf { it.length() }
        return buildJsonObject {
            put("id", user)
            put("driveType", "personal")
            putJsonObject("owner") { putJsonObject("user") { put("id", user); put("displayName", user) } }
            putJsonObject("quota") {
                put("total", quota)
                put("used", used)
                put("remaining", quota - used)
                // Always 0 in this stub, since deletion keeps nothing, unlike Graph, which reports
                // the bytes held in the recycle bin.
                put("deleted", 0)
                put("state", "normal")
            }
        }
    }

    /**
     * The item of file in drive as user sees it: shared when the drive is another's.
     */
    private fun item(user: String, drive: String, file: File, base: String, extra: JsonObjectBuilder.() -> Unit = {}): JsonObject {
        val root = driveRoot(drive)
        val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
        val created = attributes.creationTime().toInstant().toString()
        val modified = attributes.lastModifiedTime().toInstant().toString()
        // Items here carry no eTag or cTag, which Graph's driveItems include.
        return buildJsonObject {
            put("id", idOf(file))
            put("name", if (file == root) "root" else file.name)
            put("size", file.walk().filter { it.isFile }.sumOf { it.length() })
            put("createdDateTime", created)
            put("lastModifiedDateTime", modified)
            putJsonObject("fileSystemInfo") { put("createdDateTime", created); put("lastModifiedDateTime", modified) }
            putJsonObject("parentReference") {
                put("driveId", drive)
                if (file != root) {
                    put("id", idOf(file.parentFile))
                    put("path", "/drives/$drive/root:" + file.parentFile.relativeTo(root).invariantSeparatorsPath.let { if (it.isEmpty()) "" else "/$it" })
                }
            }
            if (file.isDirectory) {
                putJsonObject("folder") { put("childCount", file.list()!!.size) }
            } else {
                putJsonObject("file") {
                    put("mimeType", Files.probeContentType(file.toPath()) ?: "application/octet-stream")
                    putJsonObject("hashes") { put("quickXorHash", quickXor(file)) }
                }
                // This address keeps working as long as the file exists, unlike Graph's download
                // URL, which is short-lived.
                put("@microsoft.graph.downloadUrl", "$base/content/$drive/${idOf(file)}")
            }
            if (drive != user) {
                putJsonObject("shared") { putJsonObject("owner") { putJsonObject("user") { put("id", drive); put("displayName", drive) } } }
            }
            extra()
        }
    }

    private fun quickXor(file: File): String {
        val hash = MicrosoftHashAlgorithm(MicrosoftHashType.QUICK_XOR)
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                hash.update(buffer.copyOf(read).asUByteArray())
            }
        }
        return Base64.getEncoder().encodeToString(hash.finalize().asByteArray())
    }

    /**
     * One page of items; the next page's address carries where it starts.
     */
    private fun page(user: String, drive: String, items: List<File>, request: Request, link: String, extra: JsonObjectBuilder.() -> Unit = {}): Reply {
        val start = request.query["\$skiptoken"]?.toInt() ?: 0
        val end = minOf(items.size, start + pageSize)
        return json(200, buildJsonObject {
            putJsonArray("value") { items.subList(start, end).forEach { add(item(user, drive, it, request.base, extra)) } }
            if (end < items.size) {
                put("@odata.nextLink", "$link?\$skiptoken=$end")
            }
        })
    }

    private fun JsonObjectBuilder.status(session: Session) {
        put("expirationDateTime", session.expires.toString())
        putJsonArray("nextExpectedRanges") { add(kotlinx.serialization.json.JsonPrimitive("${session.data.length()}-")) }
    }

    /**
     * An upload session: PUT appends the piece that starts where the held bytes end; the last
     * piece puts the file in place.
     */
    private fun uploadSession(request: Request, id: String): Reply {
        val session = sessions[id] ?: throw notFound
        when (request.method) {
            "GET" -> return json(200, buildJsonObject { status(session) })
            "DELETE" -> {
                sessions.remove(id)
                session.data.delete()
                return Reply(204)
            }
        }
        val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(request.headers["content-range"] ?: "")
            ?: throw GraphError(400, "invalidRequest", "Content-Range is missing")
        val (from, to, total) = range.destructured.toList().map { it.toLong() }
        // Apart from this order check, pieces of any size are accepted here, unlike Graph, which
        // requires every piece but the last to be a multiple of 320 KiB.
        if (from != session.data.length() || to - from + 1 != request.body.size.toLong() || to >= total) {
            throw GraphError(416, "invalidRange", "The next expected range is ${session.data.length()}-")
        }
        session.data.appendBytes(request.body)
        if (session.data.length() < total) {
            return json(202, buildJsonObject { status(session) })
        }
        sessions.remove(id)
        val existing = child(session.target.parentFile, session.target.name)
        if (existing != null && !session.replace) {
            session.data.delete()
            throw nameConflict
        }
        // A replaced file keeps its id.
        val target = existing ?: session.target
        session.data.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        session.data.delete()
        return json(if (existing != null) 200 else 201, item(session.user, session.drive, target, request.base))
    }

    /**
     * The bytes of a file, or of the range the Range header asks for.
     */
    private fun content(request: Request, file: File): Reply {
        if (!file.isFile) throw notFound
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(request.headers["range"] ?: "")
            ?: return Reply(200, file.readBytes(), mapOf("Content-Type" to "application/octet-stream"))
        val from = range.groupValues[1].toLong()
        val to = minOf(range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, file.length() - 1)
        if (from > to) {
            return Reply(416, headers = mapOf("Content-Range" to "bytes */${file.length()}"))
        }
        val bytes = ByteArray((to - from + 1).toInt())
        RandomAccessFile(file, "r").use { it.seek(from); it.readFully(bytes) }
        return Reply(206, bytes, mapOf("Content-Type" to "application/octet-stream", "Content-Range" to "bytes $from-$to/${file.length()}"))
    }
}
