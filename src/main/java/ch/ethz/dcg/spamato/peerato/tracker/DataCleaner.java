/*
 * A timer task that, on each run, asks the strategy fixed at construction to drop its stale data.
 */
package ch.ethz.dcg.spamato.peerato.tracker;

import ch.ethz.dcg.spamato.peerato.common.Task;

public class DataCleaner extends Task {

	private NeighborSelectionStrategy strategy;
	
	public DataCleaner(TrackerServer server, NeighborSelectionStrategy strategy) {
		super(server);
		this.strategy = strategy;
	}

	public void perform() {
		this.strategy.removeOldData();
	}
}
