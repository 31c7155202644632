package com.sonyericsson.fmradio.ui.widget;

/**
 * The motion of a position along one axis: its position and velocity, advanced in time by
 * {@link #update(long)}. Positions between the min and max positions are free; outside them the
 * subclass pulls the position back towards the nearest bound.
 */
public abstract class Dynamics {

    /**
     * Longest time step taken in one update, in ms, so a late update does not overshoot.
     */
    private static final int MAX_TIMESTEP = 50;

    /**
     * The current position.
     */
    protected float mPosition;

    /**
     * The current velocity, in units per second.
     */
    protected float mVelocity;

    /**
     * The highest position at which the motion may rest.
     */
    protected float mMaxPosition = Float.MAX_VALUE;

    /**
     * The lowest position at which the motion may rest.
     */
    protected float mMinPosition = -Float.MAX_VALUE;

    /**
     * The time of the last update, in ms.
     */
    private long mLastTime;

    /**
     * Restarts the motion from the given position and velocity.
     *
     * @param position the position
     * @param velocity the velocity, in units per second
     * @param now the current time, in ms
     */
    public void setState(float position, float velocity, long now) {
        mPosition = position;
        mVelocity = velocity;
        mLastTime = now;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    /**
     * Checks whether the motion has come to rest within the min and max positions.
     *
     * @param positionTolerance how far outside the bounds still counts as inside
     * @param velocityTolerance the highest speed that counts as standing still
     * @return true if at rest
     */
    public boolean isAtRest(float positionTolerance, float velocityTolerance) {
        return Math.abs(mVelocity) < velocityTolerance
                && Math.abs(getDistanceToLimit()) < positionTolerance;
    }

    public void setMaxPosition(float maxPosition) {
        mMaxPosition = maxPosition;
    }

    public void setMinPosition(float minPosition) {
        mMinPosition = minPosition;
    }

    /**
     * Advances the motion to the given time.
     *
     * @param now the current time, in ms
     */
    public void update(long now) {
        int dt = (int)Math.min(now - mLastTime, MAX_TIMESTEP);
        onUpdate(dt);
        mLastTime = now;
    }

    /**
     * Puts a resting motion exactly inside its bounds and stops it.
     */
    public void adjustPositionAndVelocity() {
        mPosition += getDistanceToLimit();
        mVelocity = 0;
    }

    /**
     * Gives the distance from the position to the nearest bound, or 0 inside the bounds.
     *
     * @return the signed distance to add to the position to reach the bounds
     */
    protected float getDistanceToLimit() {
        float distance = 0;
        if (mPosition > mMaxPosition) {
            distance = mMaxPosition - mPosition;
        } else if (mPosition < mMinPosition) {
            distance = mMinPosition - mPosition;
        }
        return distance;
    }

    /**
     * Moves the position and velocity forward by the given time step.
     *
     * @param dt the time step, in ms
     */
    protected abstract void onUpdate(int dt);
}
