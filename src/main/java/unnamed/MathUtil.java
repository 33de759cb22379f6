package unnamed;

public final class MathUtil {

    /**
     * Integer square root of a non-negative value, rounded down.
     */
    public static int sqrt(int value) {
        // The cast truncates toward zero, so 10 gives 3; a negative value gives NaN, which casts
        // to 0.
        return (int) Math.sqrt(value);
    }
}
