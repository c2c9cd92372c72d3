// Replacement for a parsed semantic version: major.minor.patch and the part after "-".
package version

data class ParsedVersion(val major: Int, val minor: Int, val patch: Int, val preRelease: String)
