/*
 * EventDispatcher calls it through update for the domain it was added with.
 */
package listener;

import scale.WeightRecord;

/**
 * A scale's new reading.
 */
public interface StateListener {
    void onState(WeightRecord record);
}
