/*
 * Counts closed quote pairs for single quotes, double quotes and backticks and passes the total to
 * normByStr. Each kind is scanned separately, so quotes of one kind inside another still count.
 * Because opening and closing are the same character, each kind's quotes pair up in turn: in
 * "'a'b'" the first two quotes make one pair and the last is left open, giving 1.
 */
package com.jetbrains.ml.preprocessors

internal object JetEnryFeaturesNQuotedStringsClosure : (InputStringInfo) -> Double {
    override fun invoke(strInfo: InputStringInfo): Double {
        var matchedQuotes = 0

        // Counts closed quote pairs separately for each quote kind
        listOf(
            '\'' to '\'',
            '"' to '"',
            '`' to '`'
        ).forEach { (opening, closing) ->
            var seekOpening = true
            strInfo.inputString.forEach {
                when {
                    // The first match wins, so a quote opens a pair when none is open and closes
                    // it otherwise.
                    it == opening && seekOpening -> seekOpening = false
                    it == closing && !seekOpening -> {
                        matchedQuotes++
                        seekOpening = true
                    }
                }
            }
        }

        return strInfo.normByStr(matchedQuotes)
    }
}
