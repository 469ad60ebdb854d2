package com.appdynamics.eumagent.runtime.private_;

/**
 * Listens for {@link AppReadyEvent} and {@link AppKeyChangedEvent} events from the
 * Event Bus and manages the beacon stores.
 */
public final class BeaconStoreListener implements EventBus.EventListener {

	final BeaconStore primaryStore;
	final BeaconStore secondaryStore;

	/**
	 * Registering here means constructing the listener is enough to start receiving both events.
	 */
	public BeaconStoreListener(BeaconStore primaryStore, BeaconStore secondaryStore, EventBus eventBus) {
		this.primaryStore = primaryStore;
		this.secondaryStore = secondaryStore;
		eventBus.register(AppReadyEvent.class, this);
		eventBus.register(AppKeyChangedEvent.class, this);
	}

	@Override
	public final void onEvent(Object v) {
		// Once the app is ready, prepare both stores
		if (v instanceof AppReadyEvent) {
			// Both stores are initialized before either one loads.
			primaryStore.initialize();
			secondaryStore.initialize();
			primaryStore.load();
			secondaryStore.load();

		// Any time the app key changes, clean all beacon stores
		} else if (v instanceof AppKeyChangedEvent) {
			Log2.info("App key has changed, dropping older beacons.");
			// Both stores are cleared so that no beacon recorded under the old key is kept.
			primaryStore.clear();
			secondaryStore.clear();
		}
	}
}
