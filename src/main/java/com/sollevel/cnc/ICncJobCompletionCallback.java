/*
 * Receives acks for finished jobs; CncJobHandler calls it on a new thread.
 */
package com.sollevel.cnc;

import java.util.ArrayList;

interface ICncJobCompletionCallback {
	public void onJobCompletion(ArrayList<CncJobHandler.CncJobAck> response);
}
