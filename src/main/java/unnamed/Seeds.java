/*
 * Holds a private static seed that nothing here assigns, so nextSeed returns 0.
 */
package unnamed;

final class Seeds {
    private static int seed = 0;

    static int nextSeed() {
        int seed = Seeds.seed;
        return seed;
    }
}
