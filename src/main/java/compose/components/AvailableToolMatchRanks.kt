package compose.components

/**
 * How an available tool matches the search text; a match adds 2^[rank] to the tool's score, so a
 * higher category outweighs all lower ones together.
 */
enum class AvailableToolMatchRanks(val rank: Int) {
    Default(0),
    Language(1),
    Description(2),
    Name(3),
    /**
     * 2^4 = 16 is more than 1 + 2 + 4 + 8 = 15, so this match alone outranks every other
     * combination.
     */
    OneLetterLanguage(4),
}
