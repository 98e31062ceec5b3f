/*
 * Checks the rules that file operations are validated against. Name checkers refuse characters,
 * endings and reserved names per platform. Level and subtree checks find exact and case-only name
 * clashes and compare the summed file size with free space. Auto-renaming picks the first free
 * numbered name, and two checks refuse moves into a source's own subtree or onto the folder an
 * item already sits in. Items are built by small helpers whose locations chain from the parent, so
 * paths encode the tree.
 */
package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.LocalDriveFileLocation
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.MementoFolderWithFullSubtree
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FileValidationTest {
    /**
     * The path is the parent's file id plus "/name", so `folder("root")` gets "/root" and
     * `folder("photos", root)` gets "/root/photos". The same string is passed for both later
     * arguments.
     */
    private fun location(parent: MementoFolder?, name: String): LocalDriveFileLocation {
        val path = "${parent?.location?.provideFileId() ?: ""}/$name"
        return LocalDriveFileLocation("drive", path, path)
    }

    /**
     * Only folders can be put on another storage; files always use "local". The storage check
     * further down relies on this.
     */
    private fun folder(name: String, parent: MementoFolder? = null, storage: String = "local") =
        MementoFolder(storage, null, name, location(parent, name), parent)

    private fun file(name: String, parent: MementoFolder? = null, size: ULong = 1u) =
        MementoFile("local", null, name, size, null, location(parent, name), parent)

    // The lists of LocalStorageController.NamingRules
    private val windows = NameRuleChecker(
        listOf("<", ">", ":", "\"", "/", "\\", "|", "?", "*"),
        listOf(" ", "."),
        listOf("CON", "PRN", "AUX", "NUL", "COM1", "LPT1"),
        SupportedPlatforms.WINDOWS
    )
    /**
     * Only "/" is refused here, with no ending or reserved-name rules.
     */
    private val linux = NameRuleChecker(listOf("/"), emptyList(), emptyList(), SupportedPlatforms.LINUX)
    /**
     * The reserved name matches only with the same case here, unlike the Windows checker where
     * "aux." and "Nul.txt" match.
     */
    private val reservedElsewhere = NameRuleChecker(emptyList(), emptyList(), listOf("desktop.ini"), SupportedPlatforms.MAC)

    @Test
    fun namesAreRefusedByTheRulesOfThePlatformAndAcceptedOtherwise() {
        val item = file("x")
        // Forbidden characters are reported in list order ("<" before "?"), and the character
        // problem comes before the ending problem.
        assertEquals(
            listOf(NameHasForbiddenCharacters(item, listOf("<", "?")), NameHasForbiddenEndingCharacters(item, listOf("."))),
            windows.namingProblemsSingle("a<b?.", item)
        )
        // The part before the dot is compared with reserved names regardless of case, so "aux."
        // matches AUX and also fails the trailing-dot rule.
        assertEquals(
            listOf(NameHasForbiddenEndingCharacters(item, listOf(".")), NameIsForbidden(listOf("AUX"), item, "aux. is a reserved name on WINDOWS")),
            windows.namingProblemsSingle("aux.", item)
        )
        assertEquals(listOf(NameHasForbiddenEndingCharacters(item, listOf(" "))), windows.namingProblemsSingle("report ", item))
        assertEquals(listOf("NUL"), (windows.namingProblemsSingle("Nul.txt", item).single() as NameIsForbidden).forbiddenNames)
        // A leading dot is allowed, and "CONSOLE" passes because a reserved name must match the
        // whole base name, not a prefix.
        for (accepted in listOf("contract.txt", "report (1).pdf", ".profile", "CONSOLE")) {
            assertEquals(emptyList(), windows.namingProblemsSingle(accepted, item), accepted)
        }
        // Windows-only characters and reserved names pass on Linux.
        assertEquals(emptyList(), linux.namingProblemsSingle("aux<b?.", item))
        assertEquals(listOf(NameHasForbiddenCharacters(item, listOf("/"))), linux.namingProblemsSingle("a/b", item))
        assertEquals(1, reservedElsewhere.namingProblemsSingle("desktop.ini", item).size)
        assertEquals(emptyList(), reservedElsewhere.namingProblemsSingle("Desktop.ini", item))

        val root = folder("root")
        val reserved = folder("NUL", root)
        val subtree = MementoFolderWithFullSubtree(
            root,
            mutableListOf(file("a?", root), file("fine", root)),
            mutableListOf(MementoFolderWithFullSubtree(reserved, mutableListOf(file("b|", reserved))))
        )
        // The walk reports a folder's files, then each child folder itself, then that child's
        // contents: "a?", then folder "NUL", then "b|".
        assertEquals(listOf("a?", "NUL", "b|"), windows.namingProblems(subtree).map { problemItem(it).name })
        assertEquals(emptyList(), linux.namingProblems(subtree))
    }

    @Test
    fun duplicatesAndCaseClashesAmongTheItemsOfOneFolderAreRefused() {
        val first = folder("first")
        val second = folder("second")
        // The set keeps insertion order, which fixes the order of the reported items.
        val level = setOf(file("a.txt", first), file("a.txt", second), file("A.TXT", second), file("b", first))
        // The level check compares names without regard to parent, so the two "a.txt" files of
        // different folders clash.
        assertEquals(listOf("a.txt", "a.txt"), DefaultCheckers.checkLevelForDuplicates(level).map { problemItem(it).name })
        // An item is flagged when another item differs from it only by case; all three are flagged
        // because "A.TXT" exists.
        assertEquals(listOf("a.txt", "a.txt", "A.TXT"), DefaultCheckers.checkLevelForCapitalisation(level).map { problemItem(it).name })
        // Distinct names pass even when files and a folder are mixed.
        assertEquals(emptyList(), DefaultCheckers.checkLevelForDuplicates(setOf(file("a", first), file("b", first), folder("c", first))))

        // A clash one level down is found; files of different folders do not clash.
        val inner = folder("inner", first)
        val subtree = MementoFolderWithFullSubtree(
            first,
            mutableListOf(file("x", first, 10u), file("inner", first, 20u)),
            mutableListOf(MementoFolderWithFullSubtree(inner, mutableListOf(file("x", inner, 5u), file("X", inner, 5u))))
        )
        // The file "inner" and the folder "inner" in the same folder clash, while the two "x"
        // files in different folders do not.
        assertEquals(listOf("inner", "inner"), DefaultCheckers.checkForSourceDuplicates(subtree).map { problemItem(it).name })
        // Only the x/X pair differs by case; the identical "inner" pair is not reported here.
        assertEquals(listOf("x", "X"), DefaultCheckers.checkForCapitalisation(subtree).map { problemItem(it).name })

        // Only files add size: 10 + 20 + 5 + 5 = 40.
        assertEquals(40uL, DefaultCheckers.calculateSize(subtree))
        // 39 available for 40 needed gives one problem carrying 39 and 40; equal values pass.
        assertEquals(listOf(InsufficientStorageSpace(39u, 40u)), DefaultCheckers.checkIfSpaceIsSufficient(40u, 39u))
        assertEquals(emptyList(), DefaultCheckers.checkIfSpaceIsSufficient(40u, 40u))
    }

    @Test
    fun autoRenameFindsTheFirstFreeName() {
        val parent = folder("p")
        val existing = listOf(file("report.pdf", parent), file("Report (1).pdf", parent), folder("photos", parent), file(".profile", parent), file("a.tar.gz", parent))
        assertEquals("new.pdf", FileNameUtils.autoRenameFile("new.pdf", existing))
        // "report.pdf" is taken and "Report (1).pdf" counts as taken despite its case, so the
        // counter reaches 2.
        assertEquals("report (2).pdf", FileNameUtils.autoRenameFile("report.pdf", existing))
        // A name without extension gets the suffix at the end; a folder's name counts as taken
        // like a file's.
        assertEquals("photos (1)", FileNameUtils.autoRenameFile("photos", existing))
        // A leading dot is not treated as an extension separator.
        assertEquals(".profile (1)", FileNameUtils.autoRenameFile(".profile", existing))
        // The clash with "a.tar.gz" ignores case, and the number goes before the last extension
        // only.
        assertEquals("A.tar (1).gz", FileNameUtils.autoRenameFile("A.tar.gz", existing))
    }

    @Test
    fun aFolderIntoItsOwnSubtreeAndASourceStayingInPlaceAreRefused() {
        val root = folder("root")
        val photos = folder("photos", root)
        val holiday = folder("holiday", photos)
        val documents = folder("documents", root)
        val picture = file("picture.jpg", photos)

        assertTrue(checkIfTargetIsDescendantOfSource(setOf(photos), holiday))
        // A target equal to a source counts as inside it.
        assertTrue(checkIfTargetIsDescendantOfSource(setOf(documents, photos), photos))
        assertFalse(checkIfTargetIsDescendantOfSource(setOf(photos), documents))
        // A file source has no subtree, so nothing is inside it.
        assertFalse(checkIfTargetIsDescendantOfSource(setOf(picture), photos))
        // The same path on another storage is another folder.
        assertFalse(checkIfTargetIsDescendantOfSource(setOf(folder("photos", root, storage = "other")), holiday))

        // `picture` already lies in `photos`, so one source staying in place is enough.
        assertTrue(checkIfAnySourceElementStaysInPlace(setOf(documents, picture), photos))
        assertTrue(checkIfAnySourceElementStaysInPlace(setOf(holiday), photos))
        assertFalse(checkIfAnySourceElementStaysInPlace(setOf(picture), documents))
        // Moving an ancestor into its descendant is not staying in place; the descendant check
        // covers that case.
        assertFalse(checkIfAnySourceElementStaysInPlace(setOf(root), photos))
    }

    /**
     * Pulls the item out of each naming or clash problem; any other problem type fails the test.
     */
    private fun problemItem(problem: FileOperationProblem): MementoFileItem = when (problem) {
        is NameHasForbiddenCharacters -> problem.fileItem
        is NameHasForbiddenEndingCharacters -> problem.fileItem
        is NameIsForbidden -> problem.fileItem
        is DuplicateNamesNotAllowed -> problem.fileItem
        is SameNameDifferentCapitalisationNotAllowed -> problem.fileItem
        else -> error("unexpected $problem")
    }
}
