/*
 * Holds the app's icon catalogue as read-only properties of two singletons. Each property is an
 * EvriNorDrawable built from a resource path and a lambda that returns its description text.
 * Callers read a property such as MementoDrawables.folderIcon and pass the object on, and because
 * the file has no methods or mutable state, there is no call order to keep. Most descriptions come
 * from MementoStrings.mementoDrawablesStrings, while the nested FileTypeDrawables set uses fixed
 * literal strings instead.
 */
package com.evrinor.memento.client.common.ui.drawables

import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.common.localization.MementoStrings

/**
 * A Kotlin object is initialized once, on first access, and every EvriNorDrawable below is built
 * at that point. Each entry pairs a resource path with a description supplier. The two must be
 * kept together when either changes.
 */
object MementoDrawables {
    /**
     * The braces make the description a lambda, so MementoStrings.mementoDrawablesStrings is read
     * each time the lambda is invoked, not while this object is being built, and it returns
     * whatever that holder contains at call time.
     */
    val mementoLogo =
        EvriNorDrawable(
            "ic_logo.xml",
            { MementoStrings.mementoDrawablesStrings.logo },
        )

    /**
     * Uses the same logo key as mementoLogo, so the two variants share one description text, and
     * editing that string changes what both report.
     */
    val mementoLogoNoPadding =
        EvriNorDrawable(
            "drawable/ic_mementologo_nopadding.xml",
            { MementoStrings.mementoDrawablesStrings.logo },
        )

    /**
     * The dark variant has its own key, logoDark, so its description can differ from the two
     * entries above even though all three share the logo naming.
     */
    val mementoLogoDark =
        EvriNorDrawable(
            "drawable/ic_logo_dark.xml",
            { MementoStrings.mementoDrawablesStrings.logoDark },
        )

    val folderIcon =
        EvriNorDrawable(
            "drawable/folder_simple_fill.xml",
            { MementoStrings.mementoDrawablesStrings.folderIcon },
        )

    val openFolderIcon =
        EvriNorDrawable(
            "drawable/folder_open_fill.xml",
            { MementoStrings.mementoDrawablesStrings.folderOpenIcon },
        )

    val fileIcon =
        EvriNorDrawable(
            "drawable/ic_fileicon.xml",
            { MementoStrings.mementoDrawablesStrings.fileIcon },
        )

    val iconMaskPassword =
        EvriNorDrawable(
            "drawable/ic_mask_password.xml",
            { "TODO" },
        )

    val iconUnmaskPassword =
        EvriNorDrawable(
            "drawable/ic_unmask_password.xml",
            { "TODO" },
        )

    /**
     * As with onedriveLogo and dropboxLogo below, the description key (gdriveLogo) is not the
     * property name, so a search must cover the key and the name separately.
     */
    val googleDriveLogoSvg =
        EvriNorDrawable(
            "drawable/ic_google_drive_icon.xml",
            { MementoStrings.mementoDrawablesStrings.gdriveLogo },
        )

    val onedriveLogo =
        EvriNorDrawable(
            "drawable/ic_microsoft_onedrive.xml",
            { MementoStrings.mementoDrawablesStrings.onedriveLogo },
        )

    val dropboxLogo =
        EvriNorDrawable(
            "drawable/ic_dropbox.xml",
            { MementoStrings.mementoDrawablesStrings.dropboxLogo },
        )

    val copyIcon =
        EvriNorDrawable(
            "drawable/ic_copy.xml",
            { MementoStrings.mementoDrawablesStrings.copyIcon },
        )

    val cutIcon =
        EvriNorDrawable(
            "drawable/ic_scissors.xml",
            { MementoStrings.mementoDrawablesStrings.cutIcon },
        )

    val downloadIcon =
        EvriNorDrawable(
            "drawable/ic_download.xml",
            { MementoStrings.mementoDrawablesStrings.downloadIcon },
        )

    val shareIcon =
        EvriNorDrawable(
            "drawable/ic_share.xml",
            { MementoStrings.mementoDrawablesStrings.shareIcon },
        )

    val deleteIcon =
        EvriNorDrawable(
            "drawable/ic_delete.xml",
            { MementoStrings.mementoDrawablesStrings.deleteIcon },
        )

    /**
     * The property is spelled cloudConture while its description key is cloudContourIcon, so a
     * text search for one spelling will not find the other.
     */
    val cloudConture =
        EvriNorDrawable(
            "drawable/ic_cloudconture.xml",
            { MementoStrings.mementoDrawablesStrings.cloudContourIcon },
        )

    val searchIcon =
        EvriNorDrawable(
            "drawable/ic_search.xml",
            { MementoStrings.mementoDrawablesStrings.searchIcon },
        )
    /**
     * The resource file is calendarblank.xml, not calendar.xml, so the file name cannot be derived
     * from the property name.
     */
    val calendar =
        EvriNorDrawable(
            "drawable/calendarblank.xml",
            { MementoStrings.mementoDrawablesStrings.calendar },
        )

    /**
     * The description key is accountIcon, not personIcon, so renaming either one does not carry
     * over to the other.
     */
    val personIcon =
        EvriNorDrawable(
            "drawable/ic_person.xml",
            { MementoStrings.mementoDrawablesStrings.accountIcon },
        )

    val threeCircles =
        EvriNorDrawable(
            "drawable/ic_threecircles.xml",
            { MementoStrings.mementoDrawablesStrings.threeCirclesIcon },
        )

    val refresh =
        EvriNorDrawable(
            "drawable/refresh.xml",
            { MementoStrings.mementoDrawablesStrings.refresh },
        )

    /**
     * chevronRight, chevronDown and chevronUp point at different files from caretUp and caretDown.
     * The two families are separate assets, and this object defines no chevronLeft or caretRight.
     */
    val chevronRight =
        EvriNorDrawable(
            "drawable/ic_chevronright.xml",
            { MementoStrings.mementoDrawablesStrings.chevronRight },
        )

    val chevronDown =
        EvriNorDrawable(
            "drawable/ic_chevrondown.xml",
            { MementoStrings.mementoDrawablesStrings.chevronDown },
        )

    val chevronUp =
        EvriNorDrawable(
            "drawable/ic_chevronup.xml",
            { MementoStrings.mementoDrawablesStrings.chevronUp },
        )

    val caretUp =
        EvriNorDrawable(
            "drawable/ic_caretup.xml",
            { MementoStrings.mementoDrawablesStrings.caretUp },
        )

    val caretDown =
        EvriNorDrawable(
            "drawable/ic_caretdown.xml",
            { MementoStrings.mementoDrawablesStrings.caretDown },
        )

    /**
     * Points at ic_pluscircle.xml, a different file from plusSign's ic_plus.xml, so changing one
     * plus graphic leaves the other as it is.
     */
    val addDriveIcon =
        EvriNorDrawable(
            "drawable/ic_pluscircle.xml",
            { MementoStrings.mementoDrawablesStrings.addDriveIcon },
        )

    val hamburgerIcon =
        EvriNorDrawable(
            "drawable/ic_hamburger.xml",
            { MementoStrings.mementoDrawablesStrings.hamburgerIcon },
        )

    val settingsIcon =
        EvriNorDrawable(
            "drawable/ic_gearsix.xml",
            { MementoStrings.mementoDrawablesStrings.settingsIcon },
        )

    /**
     * Uses drawable/ic_x.xml, which is a different file from FileTypeDrawables.x's
     * drawable/file_x.xml.
     */
    val exitIcon =
        EvriNorDrawable(
            "drawable/ic_x.xml",
            { MementoStrings.mementoDrawablesStrings.exitIcon },
        )

    val questionIcon =
        EvriNorDrawable(
            "drawable/ic_question.xml",
            { MementoStrings.mementoDrawablesStrings.questionIcon },
        )

    val move =
        EvriNorDrawable(
            "drawable/ic_move.xml",
            { MementoStrings.mementoDrawablesStrings.move },
        )

    val rename =
        EvriNorDrawable(
            "drawable/ic_rename.xml",
            { MementoStrings.mementoDrawablesStrings.rename },
        )

    /**
     * treeView, listView and gridView load treeview.xml, listbullets.xml and squaresfour.xml. Only
     * the first file name matches its property.
     */
    val treeView =
        EvriNorDrawable(
            "drawable/treeview.xml",
            { MementoStrings.mementoDrawablesStrings.treeView },
        )

    val listView =
        EvriNorDrawable(
            "drawable/listbullets.xml",
            { MementoStrings.mementoDrawablesStrings.listView },
        )

    val gridView =
        EvriNorDrawable(
            "drawable/squaresfour.xml",
            { MementoStrings.mementoDrawablesStrings.gridView },
        )

    val back =
        EvriNorDrawable(
            "drawable/arrowleft.xml",
            { MementoStrings.mementoDrawablesStrings.back },
        )

    val handWaving =
        EvriNorDrawable(
            "drawable/ic_handwaving.xml",
            { MementoStrings.mementoDrawablesStrings.handWaving },
        )
    /**
     * circleWavyCheckMark, check and checkedCircle load three separate files with three separate
     * description keys, so each tick style can be replaced on its own.
     */
    val circleWavyCheckMark =
        EvriNorDrawable(
            "drawable/ic_circlewavycheck.xml",
            { MementoStrings.mementoDrawablesStrings.circleWavyCheckMark },
        )
    val check =
        EvriNorDrawable(
            "drawable/ic_check.xml",
            { MementoStrings.mementoDrawablesStrings.check },
        )

    val clock =
        EvriNorDrawable(
            "drawable/ic_clock.xml",
            { MementoStrings.mementoDrawablesStrings.clock },
        )

    val multiSelect =
        EvriNorDrawable(
            "drawable/ic_multiselect.xml",
            { MementoStrings.mementoDrawablesStrings.multiSelect },
        )

    val userGear =
        EvriNorDrawable(
            "drawable/ic_usergear.xml",
            { MementoStrings.mementoDrawablesStrings.userGear },
        )

    /**
     * The property is newFolder, but the file is ic_add_folder.xml and the key is addFolder.
     */
    val newFolder =
        EvriNorDrawable(
            "drawable/ic_add_folder.xml",
            { MementoStrings.mementoDrawablesStrings.addFolder },
        )

    val syncDevice =
        EvriNorDrawable(
            "drawable/ic_sync_device.xml",
            { MementoStrings.mementoDrawablesStrings.syncDevice },
        )

    /**
     * The property is removeStorage, but the graphic file is ic_cloud_slash.xml.
     */
    val removeStorage =
        EvriNorDrawable(
            "drawable/ic_cloud_slash.xml",
            { MementoStrings.mementoDrawablesStrings.removeStorage },
        )

    val editDevice =
        EvriNorDrawable(
            "drawable/ic_edit_device.xml",
            { MementoStrings.mementoDrawablesStrings.editDevice },
        )

    val deleteDevice =
        EvriNorDrawable(
            "drawable/ic_delete_device.xml",
            { MementoStrings.mementoDrawablesStrings.deleteDevice },
        )

    val deviceMobile =
        EvriNorDrawable(
            "drawable/ic_devicemobile.xml",
            { MementoStrings.mementoDrawablesStrings.deviceMobile },
        )

    val deviceComputer =
        EvriNorDrawable(
            "drawable/ic_devicecomputer.xml",
            { MementoStrings.mementoDrawablesStrings.deviceComputer },
        )

    /**
     * The file name ic_circle_with_exclamation_mark.xml follows none of the short naming patterns
     * used elsewhere here.
     */
    val warningCircle =
        EvriNorDrawable(
            "drawable/ic_circle_with_exclamation_mark.xml",
            { MementoStrings.mementoDrawablesStrings.warningCircle },
        )
    /**
     * The property is hardDiskIcon, but it loads ic_database.xml and reads the key hardDisk, so
     * all three names differ.
     */
    val hardDiskIcon =
        EvriNorDrawable(
            "drawable/ic_database.xml",
            { MementoStrings.mementoDrawablesStrings.hardDisk },
        )

    val signOut =
        EvriNorDrawable(
            "drawable/ic_signout.xml",
            { MementoStrings.mementoDrawablesStrings.signOut },
        )

    /**
     * The property is sharedResource, but the file is ic_users.xml and the key is shared.
     */
    val sharedResource =
        EvriNorDrawable(
            "drawable/ic_users.xml",
            { MementoStrings.mementoDrawablesStrings.shared },
        )

    val plusSign =
        EvriNorDrawable(
            "drawable/ic_plus.xml",
            { MementoStrings.mementoDrawablesStrings.plus },
        )

    val smiley =
        EvriNorDrawable(
            "drawable/ic_smiley.xml",
            { MementoStrings.mementoDrawablesStrings.smiley },
        )

    /**
     * eye and eyeClosed load ic_eye.xml and ic_eyeclosed.xml. These are different files from the
     * ic_mask_password.xml and ic_unmask_password.xml pair declared near the top.
     */
    val eye =
        EvriNorDrawable(
            "drawable/ic_eye.xml",
            { MementoStrings.mementoDrawablesStrings.eye },
        )

    val eyeClosed =
        EvriNorDrawable(
            "drawable/ic_eyeclosed.xml",
            { MementoStrings.mementoDrawablesStrings.eyeClosed },
        )

    /**
     * maximize loads arrowsoutsimple.xml and minimize loads arrowsinsimple.xml, so the out/in
     * wording in each file name marks which one is which.
     */
    val maximize =
        EvriNorDrawable(
            "drawable/arrowsoutsimple.xml",
            { MementoStrings.mementoDrawablesStrings.maximize },
        )

    val minimize =
        EvriNorDrawable(
            "drawable/arrowsinsimple.xml",
            { MementoStrings.mementoDrawablesStrings.minimize },
        )

    val envelope =
        EvriNorDrawable(
            "drawable/envelope.xml",
            { MementoStrings.mementoDrawablesStrings.envelope },
        )

    val storeFront =
        EvriNorDrawable(
            "drawable/storefront.xml",
            { MementoStrings.mementoDrawablesStrings.storeFront },
        )

    val checkedCircle =
        EvriNorDrawable(
            "drawable/checkcircle.xml",
            { MementoStrings.mementoDrawablesStrings.checkedCircle },
        )


    /**
     * As a nested object, this compiles to its own class and is initialized on its first access.
     * Reading a property of MementoDrawables does not build these entries, and reading one of
     * these does not build the outer set. Unlike the outer set, each description here is a fixed
     * string literal and is never looked up in MementoStrings.
     */
    object FileTypeDrawables {

        // file and files are the only two entries whose paths lack the file_ prefix:
        // drawable/file.xml and drawable/files.xml.
        val file = EvriNorDrawable("drawable/file.xml", { "file" })
        val files = EvriNorDrawable("drawable/files.xml", { "files" })
        // From here on, every path is drawable/file_<property name>.xml and every description
        // equals the property name, for example archive gives drawable/file_archive.xml with
        // "archive". A new entry should keep both parts aligned.
        val archive = EvriNorDrawable("drawable/file_archive.xml", { "archive" })
        // Snake-case names such as arrow_down mirror the resource file names exactly, which keeps
        // the path and description rule above intact.
        val arrow_down = EvriNorDrawable("drawable/file_arrow_down.xml", { "arrow_down" })
        val arrow_up = EvriNorDrawable("drawable/file_arrow_up.xml", { "arrow_up" })
        val audio = EvriNorDrawable("drawable/file_audio.xml", { "audio" })
        val c = EvriNorDrawable("drawable/file_c.xml", { "c" })
        val c_sharp = EvriNorDrawable("drawable/file_c_sharp.xml", { "c_sharp" })
        val cloud = EvriNorDrawable("drawable/file_cloud.xml", { "cloud" })
        val code = EvriNorDrawable("drawable/file_code.xml", { "code" })
        val cpp = EvriNorDrawable("drawable/file_cpp.xml", { "cpp" })
        val css = EvriNorDrawable("drawable/file_css.xml", { "css" })
        val csv = EvriNorDrawable("drawable/file_csv.xml", { "csv" })
        val dashed = EvriNorDrawable("drawable/file_dashed.xml", { "dashed" })
        val doc = EvriNorDrawable("drawable/file_doc.xml", { "doc" })
        val html = EvriNorDrawable("drawable/file_html.xml", { "html" })
        // image sits beside the format-specific jpg, png and svg entries, so both a generic and a
        // specific icon exist for those formats.
        val image = EvriNorDrawable("drawable/file_image.xml", { "image" })
        val ini = EvriNorDrawable("drawable/file_ini.xml", { "ini" })
        val jpg = EvriNorDrawable("drawable/file_jpg.xml", { "jpg" })
        val js = EvriNorDrawable("drawable/file_js.xml", { "js" })
        val jsx = EvriNorDrawable("drawable/file_jsx.xml", { "jsx" })
        val lock = EvriNorDrawable("drawable/file_lock.xml", { "lock" })
        // magnifying_glass follows the same rule, so its path is
        // drawable/file_magnifying_glass.xml and its description is "magnifying_glass".
        val magnifying_glass = EvriNorDrawable("drawable/file_magnifying_glass.xml", { "magnifying_glass" })
        val md = EvriNorDrawable("drawable/file_md.xml", { "md" })
        val minus = EvriNorDrawable("drawable/file_minus.xml", { "minus" })
        val pdf = EvriNorDrawable("drawable/file_pdf.xml", { "pdf" })
        val plus = EvriNorDrawable("drawable/file_plus.xml", { "plus" })
        val png = EvriNorDrawable("drawable/file_png.xml", { "png" })
        val ppt = EvriNorDrawable("drawable/file_ppt.xml", { "ppt" })
        val py = EvriNorDrawable("drawable/file_py.xml", { "py" })
        val rs = EvriNorDrawable("drawable/file_rs.xml", { "rs" })
        val sql = EvriNorDrawable("drawable/file_sql.xml", { "sql" })
        val svg = EvriNorDrawable("drawable/file_svg.xml", { "svg" })
        // text and txt are separate entries with separate files, file_text.xml and file_txt.xml,
        // so updating one does not change the other.
        val text = EvriNorDrawable("drawable/file_text.xml", { "text" })
        val ts = EvriNorDrawable("drawable/file_ts.xml", { "ts" })
        val tsx = EvriNorDrawable("drawable/file_tsx.xml", { "tsx" })
        val txt = EvriNorDrawable("drawable/file_txt.xml", { "txt" })
        val video = EvriNorDrawable("drawable/file_video.xml", { "video" })
        val vue = EvriNorDrawable("drawable/file_vue.xml", { "vue" })
        val x = EvriNorDrawable("drawable/file_x.xml", { "x" })
        val xls = EvriNorDrawable("drawable/file_xls.xml", { "xls" })
        // The entries are plain vals with no lookup table. Picking one for a given extension
        // string means naming the property directly, and a new format needs a new val here plus
        // its matching resource file.
        val zip = EvriNorDrawable("drawable/file_zip.xml", { "zip" })
    }
}
