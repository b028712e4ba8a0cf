/*
 * Executor that runs each command on the calling thread before execute returns; execute never uses
 * the stored SDK.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;

import java.util.concurrent.Executor;

public class SyncExecutor implements Executor {

	private ISDK _sdk;
	
	public SyncExecutor(ISDK sdk) {
		_sdk = sdk;
	}
	
	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
