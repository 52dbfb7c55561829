package scroll;

/**
 * The ramp of an auto-scroll: valueAt is 0 at the start, rises to 0.5 over rampUpDuration, and
 * after a stop goes on to 1 over rampDownDuration. The speed is 4v - 4v², so it rises from 0 to
 * full and falls back to 0.
 */
public final class RampScroller {

    public long startTime;
    // -1 while no stop was asked for.
    public long stopTime = -1L;
    // When the last scroll delta was taken; 0 before the ramp started.
    public long deltaTime;
    // The value at the stop.
    public float stopValue;
    public int rampUpDuration = 500;
    public int rampDownDuration = 500;
    // Pixels per millisecond at full speed; its sign is the direction.
    public float velocity;

    public final float valueAt(long now) {
        if (now < startTime) {
            return 0f;
        }
        if (stopTime < 0 || now < stopTime) {
            return 0.5f * Math.min(1f, (now - startTime) / (float) rampUpDuration);
        }
        float down = Math.min(1f, (now - stopTime) / (float) rampDownDuration);
        return 1f - stopValue * (1f - down);
    }
}
