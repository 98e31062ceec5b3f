package com.evrinor.memento.common.util

/**
 * Entries carry a leading dot so they compare directly with the suffix FileExtensionHelper
 * extracts. Some entries appear in several sets; FileExtensionHelper's check order decides which
 * type wins.
 */
object FileExtensions {
    /**
     * ".tar.gz" has two dots, but FileExtensionHelper only takes text after the last dot. It
     * therefore never looks this entry up; such files still resolve as ARCHIVE through ".gz".
     */
    val archiveExtensions: Set<String> = setOf(
        ".zip",    // ZIP archive
        ".tar",    // TAR archive
        ".gz",     // Gzip compressed file
        ".bz2",    // Bzip2 compressed file
        ".7z",     // 7-Zip archive
        ".rar",    // RAR archive
        ".xz",     // XZ compressed file
        ".arj",    // ARJ archive
        ".iso",    // ISO disk image
        ".img",    // Disk image file
        ".dmg",    // Apple Disk Image
        ".chm",    // Compiled HTML Help
        ".cab",    // Microsoft Cabinet file
        ".lzh",    // LHA compression
        ".lha",    // LHA archive
        ".sea",    // Self-Extracting Archive
        ".sit",    // StuffIt archive
        ".swm",    // Windows Imaging Format
        ".tar.gz", // GNU zip compressed TAR file
        ".tgz"     // Compressed TAR file
    )

    /**
     * ".3gp", ".m4p" and ".webm" are also in videoExtensions, and ".raw" is also in
     * imagesExtensions. FileExtensionHelper checks video before audio and audio before images, so
     * the first three come out VIDEO and ".raw" comes out AUDIO.
     */
    val audioExtensions: Set<String> = setOf(
        ".3gp",    // 3GPP audio file
        ".aa",     // Audible Audiobook
        ".aac",    // Advanced Audio Codec
        ".aax",    // Audible Enhanced Audiobook
        ".act",
        ".aiff",   // Audio Interchange File Format
        ".alac",   // Apple Lossless Audio Codec
        ".amr",    // Adaptive Multi-Rate
        ".ape",    // Monkey's Audio format
        ".au",     // Audio file format
        ".awb",    // Adaptive Multi-Rate Wideband audio format
        ".dss",    // Digital Speech Standard format
        ".dvf",
        ".flac",   // Free Lossless Audio Codec
        ".gsm",    // Global System for Mobile Communications audio format
        ".iklax",  // iKlax multi-track audio format
        ".ivs",
        ".m4a",    // MPEG-4 Audio
        ".m4b",    // Audiobook file
        ".m4p",    // MPEG-4 Protected File
        ".mmf",    // Synthetic music Mobile Application Format
        ".movpkg",
        ".mp3",    // MPEG Audio Stream Layer III
        ".mpc",    // Musepack Audio
        ".msv",    // Sony Memory Stick voice format
        ".nmf",
        ".ogg",    // Ogg Vorbis Compressed Audio File
        ".opus",   // OPUS Interactive Audio Codec Format
        ".ra",     // Real Audio format
        ".raw",    // Raw audio format
        ".rf64",   // Broadcast WAVE format
        ".sln",    // Signed Linear audio format
        ".tta",    // True Audio Lossless Audio format
        ".voc",    // Creative Voice format
        ".vox",    // VOX format
        ".wav",    // Waveform Audio format
        ".wma",    // Windows Media Audio
        ".wv",     // Wave pack audio format
        ".webm",   // Audio in WebM format
        ".8",
        ".cda"     // Audio CD Track format
    )


    /**
     * FileExtensionHelper never reads this set, so source files fall through to OTHER there. The
     * repeated ".m" and ".sql" entries collapse into single elements, because setOf keeps one copy
     * of equal strings.
     */
    val codeExtensions: Set<String> = setOf(
        ".py",    // Python
        ".java",  // Java
        ".c",     // C
        ".cpp",   // C++
        ".hpp",   // C++
        ".h",     // C/C++ header
        ".js",    // JavaScript
        ".php",   // PHP
        ".cs",    // C#
        ".rb",    // Ruby
        ".go",    // Go
        ".swift", // Swift
        ".kt",    // Kotlin
        ".R",     // R
        ".scala", // Scala
        ".pl",    // Perl
        ".m",     // Objective-C
        ".mm",    // Objective-C++
        ".asm",   // Assembly
        ".sh",    // Bash script
        ".ps1",   // PowerShell script
        ".html",  // HTML
        ".htm",   // HTML
        ".css",   // CSS
        ".sql",   // SQL
        ".m",     // MATLAB
        ".lua",   // Lua
        ".f",     // Fortran
        ".f90",   // Fortran
        ".f03",   // Fortran
        ".cob",   // COBOL
        ".dart",  // Dart
        ".hs",    // Haskell
        ".lisp",  // Lisp
        ".pro",   // Prolog
        ".jl",    // Julia
        ".vhd",   // VHDL
        ".v",     // Verilog
        ".adb",   // Ada
        ".pls",   // PL/SQL
        ".sql",   // Transact-SQL
        ".pas",   // Pascal
        ".vb",    // Visual Basic
        ".sb2",   // Scratch
        ".sb3",   // Scratch
        ".logo",  // Logo
        ".apl"    // APL
    )




    /**
     * PDF has no entry here. FileExtensionHelper handles it with its own substring test, which
     * runs after this set is checked.
     */
    val documentExtensions: Set<String> = setOf(
        ".doc",   // Microsoft Word 97-2003 Document
        ".docx",  // Microsoft Word Document (OOXML)
        ".odt",   // OpenDocument Text Document
        ".rtf",   // Rich Text Format
        ".txt",   // Plain Text Document
        ".pptx",  // Microsoft PowerPoint Presentation (OOXML)
        ".ppt",   // Microsoft PowerPoint Presentation
        ".ods",   // OpenDocument Spreadsheet
        ".xlsx",  // Microsoft Excel Workbook (OOXML)
        ".xls",   // Microsoft Excel Workbook
    )


    /**
     * ".raw" is also listed as audio, and audio is checked first, so FileExtensionHelper never
     * returns IMAGE for it.
     */
    val imagesExtensions: Set<String> = setOf(
        ".avif", // AV1 Image File Format
        ".gif",  // Graphics Interchange Format
        ".jpg",  // Joint Photographic Experts Group format
        ".jpeg", // Joint Photographic Experts Group format
        ".jfif", // JPEG File Interchange Format
        ".pjpeg", // Progressive JPEG format
        ".pjp",  // Progressive JPEG format
        ".png",  // Portable Network Graphics
        ".svg",  // Scalable Vector Graphics
        ".webp", // Image format developed by Google
        ".bmp",  // Bitmap Image File
        ".tiff", // Tagged Image File Format
        ".tif",  // Tagged Image File Format
        ".psd",  // Adobe Photoshop Document
        ".raw",  // Raw Image Format
        ".ai"    // Adobe Illustrator Document
    )

    /**
     * Checked before the audio set, so extensions shared with it resolve as VIDEO.
     */
    val videoExtensions: Set<String> = setOf(
        ".mts",  // MPEG Transport Stream
        ".avi",  // Audio Video Interleave
        ".mkv",  // Matroska Multimedia Container
        ".mp4",  // MPEG-4 Part 14
        ".vob",  // DVD Video Object
        ".m4p",  // MPEG-4 Protected File
        ".m4v",  // MPEG-4 Video File
        ".mpg",  // MPEG Video File
        ".mpeg", // MPEG Video File
        ".ts",   // MPEG Transport Stream
        ".webm", // Open WebM Video File Format
        ".m2ts", // MPEG Transport Stream
        ".mov",  // Apple QuickTime Movie
        ".wmv",  // Windows Media Video
        ".rm",   // RealMedia
        ".rmvb", // RealMedia Variable Bitrate
        ".3gp",  // 3GPP Multimedia file
        ".3g2"   // 3GPP2 Multimedia file
    )
}
