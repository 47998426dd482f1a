package app.magnetite.ui

/** A poster scheme. [needsBands] and [needsGonio] flag the analyses the poster uses. */
abstract class Poster(
    val needsBands: Boolean = true,
    val needsGonio: Boolean = false,
) {
    /**
     * Called once per frame; implementations draw the whole poster from the context each time.
     */
    abstract fun draw(ctx: PosterCtx)
}
