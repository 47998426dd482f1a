package app.magnetite.ui

/**
 * The catalog of poster meters: each entry pairs the meter's info with a factory for the poster.
 */
object Posters {
    /**
     * Ids must be unique: make returns the first match, so a later entry with a repeated id is
     * never built. Every entry shares the same 260 by 110 size. Each factory is a constructor
     * reference, so every call yields a new poster with its own state. The list order is the order
     * the catalog presents.
     */
    val catalog: List<Pair<MeterInfo, () -> Poster>> = listOf(
        MeterInfo("poster-lens", "Poster: Lens", 260, 110) to ::Lens,
        MeterInfo("poster-arches", "Poster: Arches", 260, 110) to ::Arches,
        MeterInfo("poster-fan", "Poster: Fan", 260, 110) to ::Fan,
        MeterInfo("poster-lenses", "Poster: Lenses", 260, 110) to ::Lenses,
        MeterInfo("poster-overcome", "Poster: Overcome", 260, 110) to ::Overcome,
        MeterInfo("poster-pillars", "Poster: Pillars", 260, 110) to ::Pillars,
        MeterInfo("poster-facets", "Poster: Facets", 260, 110) to ::Facets,
        MeterInfo("poster-dials", "Poster: Dials", 260, 110) to ::Dials,
        MeterInfo("poster-rings", "Poster: Rings", 260, 110) to ::Rings,
        MeterInfo("poster-halftone", "Poster: Halftone", 260, 110) to ::Halftone,
        MeterInfo("poster-heads", "Poster: Heads", 260, 110) to ::Heads,
        MeterInfo("poster-slides", "Poster: Slides", 260, 110) to ::Slides,
        MeterInfo("poster-tunnel", "Poster: Tunnel", 260, 110) to ::Tunnel,
        MeterInfo("poster-circuit", "Poster: Circuit", 260, 110) to ::Circuit,
        MeterInfo("poster-terrain", "Poster: Terrain", 260, 110) to ::Terrain,
        MeterInfo("poster-airport", "Poster: Airport", 260, 110) to ::Airport,
        MeterInfo("poster-pylon", "Poster: Pylon", 260, 110) to ::Pylon,
        MeterInfo("poster-camera", "Poster: Camera", 260, 110) to ::Camera,
        MeterInfo("poster-stacks", "Poster: Stacks", 260, 110) to ::Stacks,
        MeterInfo("poster-swatches", "Poster: Swatches", 260, 110) to ::Swatches,
        MeterInfo("poster-viewdata", "Poster: Viewdata", 260, 110) to ::Viewdata,
        MeterInfo("poster-prompt", "Poster: Prompt", 260, 110) to ::Prompt,
        MeterInfo("poster-network", "Poster: Network", 260, 110) to ::Network,
        MeterInfo("poster-junction", "Poster: Junction", 260, 110) to ::Junction,
        MeterInfo("poster-gamewatch", "Poster: Play & Watch", 260, 110) to ::Gamewatch,
        MeterInfo("poster-mothership", "Poster: Mothership", 260, 110) to ::Mothership,
    )

    /** Builds the poster with this id. Null for anything unknown. */
    fun make(id: String): Poster? = catalog.firstOrNull { it.first.id == id }?.second?.invoke()
}
