package app.util

object TextFormat {
    /** Fills each %s of [template] with the next of [args] in turn. */
    @JvmStatic
    fun format(template: String, vararg args: Any?): String {
        val builder = StringBuilder()
        var start = 0
        for (arg in args) {
            val at = template.indexOf("%s", start)
            if (at < 0) break
            builder.append(template, start, at).append(arg)
            start = at + 2
        }
        return builder.append(template, start, template.length).toString()
    }
}
