/*
 * A fixed color palette given as "#RRGGBB" strings, each also parsed once, when the enum is
 * initialized, into an opaque ARGB number.
 */
package com.evrinor.memento.common.ui

/**
 * hexString must be one leading character followed by exactly six hex digits, because only the
 * first character is dropped before parsing; any other input throws NumberFormatException during
 * enum initialization.
 */
enum class MementoColors(val hexString: String) {
    Primary100("#E0EAFF"),
    Primary200("#C2D6FF"),
    Primary300("#A3C4FF"),
    Primary400("#85B1FF"),
    Primary500("#6DA0FD"),
    Primary600("#2B68D6"),
    Primary700("#1149AD"),
    Primary800("#0D3580"),
    Primary900("#0D295C"),
    Secondary100("#DCECFA"),
    Secondary200("#B6D5F0"),
    Secondary300("#8EBDE5"),
    Secondary400("#4281B8"),
    Secondary500("#215E94"),
    Secondary600("#0E4473"),
    Secondary700("#0A3861"),
    Secondary800("#072F52"),
    Secondary900("#0B263D"),
    Shade900("#29292A"),
    Shade100("#FCFCFC"),
    Shade200("#F5F6F7"),
    Shade300("#EEEFF0"),
    Shade400("#E1E3E5"),
    Shade500("#D2D4D6"),
    Shade600("#AFB0B2"),
    Shade700("#646566"),
    Shade800("#3C3C3D"),
    Error100 ("#FFEDEB"),
    Error300 ("#FFA399"),
    Error500 ("#F33E3E"),
    Error700 ("#A31414"),
    Error900 ("#660000"),
    Success100 ("#E6FAED"),
    Success300 ("#BEFAD4"),
    Success500 ("#9AF0B9"),
    Success700 ("#55A371"),
    Success900 ("#15291C"),
    WhiteDebug ("#FFFFFF"),
    Black("#000000"),
    PrimaryGradient1 ("#161052"),
    PrimaryGradient2  ("#0D3680"),
    LinkBlue("#0000FF")

    ;

    // ARGB value with a fully opaque alpha channel
    private val hexLong = ("FF" + hexString.substring(1)).toLong(16)

    /**
     * Returns the cached value. For example, Black "#000000" becomes "FF000000", which is
     * 4278190080; that is above Int.MAX_VALUE, so it needs a Long.
     */
    fun getHexLong() = hexLong
}
