/*
 * Declares one callback that receives the finished request itself, so the listener can read its
 * status and result.
 */
package com.quatera.pokey.request;

/**
 * Called on the main thread when a request has finished, successfully or not.
 */
public interface RequestEventListener
{
	void requestFinished( BaseApiRequest request );
}
