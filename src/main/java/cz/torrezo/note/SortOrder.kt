package cz.torrezo.note

/** How the grid is ordered; the dock's sort menu lists these in declaration order. */
enum class SortOrder { DATE_DESC, DATE_ASC, NAME_ASC, NAME_DESC }
