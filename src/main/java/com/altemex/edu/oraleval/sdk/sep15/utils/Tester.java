/*
 * Compile-time switches that simulate failures for testing: audio device init, HTTP body stream,
 * and start, connect or DNS failures. Only DEBUG_HTTP_BODY_STREAM is on.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

public class Tester {
	
	public final static boolean DEBUG_AUDIO_DEVICE_INIT_FAIL = false;
	public final static boolean DEBUG_HTTP_BODY_STREAM = true;
	
	public static class TEST_ONLINE_HTTP_BACKUP {
		public final static boolean START_FAIL = false;
		public final static boolean CONNECT_FAIL = false;
		public final static boolean DNS_FAIL = false;
	}
	public static class TEST_IP_PORT2_BACKUP {
		public final static boolean CONNECT_FAIL = false;
		public final static boolean DNS_FAIL = false;
	}
}
