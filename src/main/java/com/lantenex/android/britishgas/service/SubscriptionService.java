package com.lantenex.android.britishgas.service;

/**
 * SubscriptionService updates a subscription with Provider.
 * 
 *
 */
public interface SubscriptionService
{

	/**
	 * Update the subscription to the provided state.
	 * @param subscriptionDetails
	 *            Subscription request data.
	 * @param userToken
	 *            current user token
	 */
	public void updateSubscription(String auth, String subscriptionDetails,
			String userToken) throws InterruptedException, ServiceException;
}
