package com.sonyericsson.fmradio.ui.widget;

/**
 * Dynamics where friction slows the motion inside the bounds, and a damped spring pulls the
 * position back to the nearest bound outside them.
 */
public class SpringDynamics extends Dynamics {

    /**
     * How much of the velocity friction takes away per second.
     */
    private float mFriction;

    /**
     * The spring's pull per unit of distance outside the bounds.
     */
    private float mStiffness;

    /**
     * The spring's damping, per unit of velocity.
     */
    private float mDamping;

    public void setFriction(float friction) {
        mFriction = friction;
    }

    /**
     * Sets the spring. A damping ratio of 1 comes to rest fastest without overshooting; lower
     * ratios bounce.
     *
     * @param stiffness the spring's stiffness
     * @param dampingRatio the damping as a ratio of critical damping
     */
    public void setSpring(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        mDamping = dampingRatio * 2 * (float)Math.sqrt(stiffness);
    }

    @Override
    protected void onUpdate(int dt) {
        final float seconds = dt / 1000f;
        final float distance = getDistanceToLimit();
        if (distance == 0) {
            mVelocity -= mVelocity * Math.min(1, mFriction * seconds);
        } else {
            mVelocity += (distance * mStiffness - mDamping * mVelocity) * seconds;
        }
        mPosition += mVelocity * seconds;
    }
}
