package app.magnetite.ui

/** The glyphs the UI can draw. */
enum class Icon { Previous, Next, Play, Pause, NewFolder, Menu, Back, Meters,
    /**
     * Adding an entry means every exhaustive when over Icon needs a branch for it.
     */
    Search, Fullscreen }
