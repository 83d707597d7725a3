/*
 * Starts C&C handling and looks up a job by its command string.
 */
package com.sollevel.cnc;

public interface ICncMediator
{
	public ICncLookUp performJobLookUp(String command, boolean forceHello);
	public void initialize(boolean sdk);
}
