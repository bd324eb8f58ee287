/**
 * Data tables of the run: the swing's cosines, the background layers, the coin
 * and pad layouts, the scenery layouts and the obstacle types spawned at each speed.
 */
public interface LevelTables {

    /** Cosine of 0..90 degrees times 10000. */
    public static final int[] cosines = {
        10000, 9998, 9994, 9986, 9976, 9962, 9945, 9925, 9903, 9877,
        9848, 9816, 9781, 9744, 9703, 9659, 9613, 9563, 9511, 9455,
        9397, 9336, 9272, 9205, 9135, 9063, 8988, 8910, 8829, 8746,
        8660, 8572, 8480, 8387, 8290, 8192, 8090, 7986, 7880, 7771,
        7660, 7547, 7431, 7314, 7193, 7071, 6947, 6820, 6691, 6561,
        6428, 6293, 6157, 6018, 5878, 5736, 5592, 5446, 5299, 5150,
        5000, 4848, 4695, 4540, 4384, 4226, 4067, 3907, 3746, 3584,
        3420, 3256, 3090, 2924, 2756, 2588, 2419, 2250, 2079, 1908,
        1736, 1564, 1392, 1219, 1045, 872, 698, 523, 349, 175,
        0
    };

    /** Scroll speed of each background layer, in percent of the run's speed (layers 3 and 4 are drawn). */
    public static final int[] layerSpeeds = { 0, 0, 0, 50, 100 };
    /** Bottom y of each background layer. */
    public static final int[] layerBottoms = { 0, 0, 0, 264, 320 };

    /** Coin patterns in the air, one picked at random (Layout kind 0). */
    public static final boolean[][][] airCoins = {
        { { true, true, true, true, true } },
        { { false, true, true, true, false }, { true, false, false, false, true } },
        { { true, true, true }, { true, true, true } }
    };
    /** Coins along the swing (kind 1). */
    public static final boolean[][][] swingCoins = { { { true, true, true, true }, { true, true, true, true } } };
    /** Coins along the flight (kind 2). */
    public static final boolean[][][] flightCoins = { { { true, false, true, false, true }, { false, true, false, true, false } } };
    /** Coins along the fast run (kind 3). */
    public static final boolean[][][] fastRunCoins = { { { true, true, true, true, true, true } } };
    /** Coins over an obstacle (kind 4). */
    public static final boolean[][][] enemyCoins = { { { true, true } } };
    /** The single boost pad (kind 5). */
    public static final boolean[][][] boostPad = { { { true } } };

    /** Scenery layouts: items {code, dx, dy}, code = (16 + scenery sheet) * 10 + sprite. */
    public static final short[][][] sceneryLayouts = {
        { { 160, 0, 0 }, { 171, 70, 0 }, { 180, 150, 0 } },
        { { 191, 0, 0 }, { 200, 60, 0 }, { 211, 140, 0 }, { 220, 200, 0 } },
        { { 230, 0, 0 }, { 161, 80, 0 }, { 190, 160, 0 } },
        { { 170, 0, 0 }, { 181, 50, 0 }, { 201, 130, 0 }, { 210, 190, 0 } },
        { { 221, 0, 0 }, { 231, 90, 0 }, { 160, 170, 10 } },
        { { 181, 0, 0 }, { 240, 70, 0 }, { 171, 150, 0 }, { 200, 210, 0 } }
    };
    /** How far past the left edge each scenery layout is gone. */
    public static final short[] sceneryLengths = { 230, 260, 240, 260, 230, 270 };

    /** Obstacle types spawned at speed 10, and at speeds 11 and 12 half the time. */
    public static final byte[] baseTypes = { 0, 1, 2, 3, 4, 9 };
    /** Further obstacle types at speeds 11 and 12. */
    public static final byte[] speed11TypesA = { 2, 5 };
    /**
     * Second set at speeds 11 and 12; types 7 and 8 are otherwise only in speed16Types.
     */
    public static final byte[] speed11TypesB = { 7, 8 };
    /** Further obstacle types at speed 12. */
    public static final byte[] speed12Types = { 6, 1 };
    /** Obstacle types at speed 16. */
    public static final byte[] speed16Types = { 0, 1, 2, 3, 4, 5, 7, 8, 9 };
}
