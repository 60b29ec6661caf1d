package cn.com.talletia.zui.widgets.imagepicker.entity

/**
 * A folder of media: its name and its media, newest first.
 */
class Folder(var name: String) {
    var medias: ArrayList<Media> = ArrayList()

    fun addMedias(media: Media) {
        medias.add(media)
    }
}
