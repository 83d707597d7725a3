package com.sollevel.accumulator;

/**
 * A named node of an accumulator tree: either a leaf holding a value (OMLeafAccumulator) or an
 * accumulator holding further nodes (OMAccumulator).
 */
public abstract class AbstractAccumulator
{
    public abstract String getName();

    /**
     * Returns a deep copy of the node.
     */
    @Override
    public abstract AbstractAccumulator clone();
}
