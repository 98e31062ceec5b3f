/*
 * Defines the colour palette as named entries, each holding a '#RRGGBB' string. Two numeric forms
 * are computed from that string once per entry when the enum initialises.
 */
package com.evrinor.common.client.compose

enum class EvriNorColors(val hexString: String) {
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

    Secondary3100("#FFDC61"),
    Shade900("#29292A"),

    Shade100("#FCFCFC"),
    Shade200("#F5F6F7"),
    Shade300("#EEEFF0"),
    Shade400("#E1E3E5"),
    Shade500("#D2D4D6"),
    Shade600("#AFB0B2"),
    Shade700("#646566"),
    Shade800("#3C3C3D"),

    Error100("#FFEDEB"),
    Error300("#FFA399"),
    Error500("#F33E3E"),
    Error700("#A31414"),
    Error900("#660000"),

    Success100("#E6FAED"),
    Success300("#BEFAD4"),
    Success500("#9AF0B9"),
    Success700("#55A371"),
    Success900("#15291C"),

    WhiteDebug("#FFFFFF"),

    AdminOrange("#FFA500"),
    Secondary3_100("#FFF6D6"),
    Secondary3_200("#FFF0BD"),
    Secondary3_300("#FFE899"),
    Black("#000000"),
    PrimaryGradient1("#161052"),

    Background("#F2F2F2"),
    PrimaryGradient2("#0D3680"),
;

    /**
     * Prepends opaque alpha to make ARGB, so '#E0EAFF' becomes 'FFE0EAFF', which is 0xFFE0EAFF =
     * 4292930303. A Long is needed because that value overflows an Int.
     */
    val hexLong = ("FF" + hexString.substring(1)).toLong(16)
    /**
     * Gives RGB without alpha, so 'E0EAFF' gives 14740223. Six hex digits always fit an Int.
     */
    val hexInt = hexString.substring(1).toInt(16)

}
