/*
 * Exercises VersionedSerializer and NullableVersionedSerializer with a two-version note family:
 * NoteV0 has one text field, and the current Note has a title and body. The tests expect encoding
 * to write an object with "version" 1 and "data" holding the NoteClone made from the Note.
 * Decoding version 0 is expected to use NoteV0's serializer from the map and then upgrade to reach
 * a Note. The nullable variant does the same for Note? and keeps null as null.
 */
package com.evrinor.utils.versioning

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

sealed interface NoteFamily : DataModelMarker

@Serializable
data class NoteV0(val text: String) : NoteFamily

data class Note(val title: String, val body: String) : NoteFamily

@Serializable
data class NoteClone(val title: String, val body: String) : DataClassClone<Note> {
    override fun toOriginal() = Note(title, body)

    companion object : DataClassCloneCreator<Note> {
        override fun fromOriginal(original: Note) = NoteClone(original.title, original.body)
    }
}

@Serializable
data class NoteCloneNullable(val title: String, val body: String) : DataClassClone<Note?> {
    override fun toOriginal() = Note(title, body)

    companion object : DataClassCloneCreator<Note?> {
        // A null Note gives a null clone, which the nullable serializer writes as null.
        override fun fromOriginal(original: Note?) = original?.let { NoteCloneNullable(it.title, it.body) }
    }
}

/**
 * A version 0 note's text becomes the title, with an empty body. The when is exhaustive over the
 * sealed NoteFamily, so a new family member without a branch stops this from compiling.
 */
private fun upgradeNote(data: NoteFamily): Note = when (data) {
    is NoteV0 -> Note(data.text, "")
    is Note -> data
}

/**
 * 1u is the version written on encoding. The map gives the serializer for each older version, here
 * only 0.
 */
object NoteSerializer : VersionedSerializer<NoteFamily, Note>(
    "NoteFamily", NoteClone.serializer(), 1u, mapOf(0u to NoteV0.serializer()), NoteClone.Companion::fromOriginal
) {
    override fun upgrade(data: NoteFamily): Note = upgradeNote(data)
}

object NoteNullableSerializer : NullableVersionedSerializer<NoteFamily, Note>(
    "NoteFamily", NoteCloneNullable.serializer().nullable, 1u, mapOf(0u to NoteV0.serializer().nullable), NoteCloneNullable.Companion::fromOriginal
) {
    override fun upgrade(data: NoteFamily): Note = upgradeNote(data)
}

@Serializable
data class Notebook(
    @Serializable(with = NoteSerializer::class) val first: Note,
    @Serializable(with = NoteNullableSerializer::class) val second: Note? = null,
)

class VersionedSerializerTest {
    @Test
    fun currentVersionRoundTripsAndOlderVersionsAreUpgraded() {
        val book = Notebook(Note("a", "b"), Note("c", "d"))
        val text = Json.encodeToString(Notebook.serializer(), book)
        assertEquals("""{"first":{"version":1,"data":{"title":"a","body":"b"}},"second":{"version":1,"data":{"title":"c","body":"d"}}}""", text)
        assertEquals(book, Json.decodeFromString(Notebook.serializer(), text))

        val old = Json.decodeFromString(Notebook.serializer(),
            """{"first":{"data":{"text":"old"},"version":0},"second":{"version":0,"data":{"text":"older"}}}""")
        assertEquals(Notebook(Note("old", ""), Note("older", "")), old)
        // second defaults to null, and a round trip keeps it null.
        assertNull(Json.decodeFromString(Notebook.serializer(), Json.encodeToString(Notebook.serializer(), Notebook(Note("x", "y")))).second)
    }

    @Test
    fun anUnknownVersionIsRefused() {
        val failure = assertFailsWith<VersionedSerializationException.UnsupportedVersionException> {
            Json.decodeFromString(NoteSerializer, """{"version":7,"data":{"title":"a","body":"b"}}""")
        }
        // The exception carries the version it read, here 7.
        assertEquals(7u, failure.version)
    }
}
