/**
 * Integer maths: square root, angles in degrees (y pointing up) and sine and cosine scaled by 4096,
 * taking radians scaled by 4096.
 */
public final class MathUtil
{
    /** Integer square root, rounded down. */
    public static long sqrt(final long n) {
        if (n <= 0L) {
            return 0L;
        }
        long x = n;
        long y = (x + 1L) / 2L;
        while (y < x) {
            x = y;
            y = (x + n / x) / 2L;
        }
        return x;
    }

    /**
     * The angle in degrees, 0 to 359, of the offset (x, -y): with y pointing down on the screen,
     * a target above (y < 0) gives 90.
     */
    public static int atan2(final int y, final int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        final long ax = Math.abs((long) x);
        final long ay = Math.abs((long) y);
        int best = 0;
        long bestErr = Long.MAX_VALUE;
        for (int d = 0; d <= 90; d++) {
            final double r = d * Math.PI / 180.0;
            final long err = Math.abs((long) (ay * Math.cos(r) * 4096.0) - (long) (ax * Math.sin(r) * 4096.0));
            if (err < bestErr) {
                bestErr = err;
                best = d;
            }
        }
        final boolean up = y < 0;
        if (x >= 0) {
            return up || best == 0 ? best : 360 - best;
        }
        return up ? 180 - best : 180 + best;
    }

    public static int sin(final int angle) {
        return (int) Math.floor(Math.sin(angle / 4096.0) * 4096.0 + 0.5);
    }

    public static int cos(final int angle) {
        return (int) Math.floor(Math.cos(angle / 4096.0) * 4096.0 + 0.5);
    }
}
