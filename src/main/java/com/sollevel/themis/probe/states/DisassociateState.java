/*
 * Runs the final step of a probe as soon as the state is entered. If the payload marks the probe
 * as done, it stamps an end time into the shared accumulator and broadcasts a successful probe
 * event on the calling thread. Then, only if the connection manager permits, it flags the owning
 * probe machine as the initiator of the disconnect and removes or disables the probed network's
 * configuration. Finally it posts a stop event that carries the same accumulator.
 */
package com.sollevel.themis.probe.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.jsonlog.activation.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.themis.probe.ThemisProbeSM;
import com.sollevel.themis.probe.events.StopProbeEvent;
import com.sollevel.themis.probe.payload.ProbeDisassociatePayload;

public class DisassociateState extends AbstractState
{
	public final static String CLASSNAME = "DisassociateState: ";

	public DisassociateState(StateMachine owner)
	{
		super(CLASSNAME, owner);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		ProbeDisassociatePayload payload = (ProbeDisassociatePayload) super.getPayload();
		WiFiNetwork wifi = payload.getProbingNetwork();

		if (payload.getIsSendThemisDone())
		{
			//Post a themis probe event to the event center
			OMAccumulator accum = super.getAccumulator();

			// The end time is added before the event is built, so the broadcast event's
			// accumulator already holds it.
			accum.addLeafAccumulator(new OMLeafAccumulator("ProbeEndTime", Long.toString(System.currentTimeMillis())));
			OMThemisProbeEvent om = new OMThemisProbeEvent(wifi,
														   payload.getAuthMethod(),
														   accum,
														   payload.getSessionId());
			om.setCompletionType(OMThemisProbeEvent.ProbeCompletionType.SUCCESSFUL);
			EventCenter.getInstance().broadcastOnCurrentThread(om);
		}

		//Only remove the probe config if the connection manager allows it.
		final ConnectionManagerSM connMgrSM = ConnectionManagerSM.getInstance(mAppContext);
		if (connMgrSM.removeNetworkConfigAllowed(wifi))
		{
			Log.i(TAG, CLASS_NAME, "Disconnect initiated from ThemisProbeSM");

			// The flag is set before the removal call so that the probe machine sees this
			// disconnect as its own; owners of other types skip the flag.
			if (mOwner instanceof ThemisProbeSM)
			{
				((ThemisProbeSM) mOwner).setDisconnectInitiatedByProbe(true);
			}
			connMgrSM.getWifiSM().removeNetworkConfigOrDisable(wifi);
		}

		// Posted in every case, whether or not the probe was done or the configuration was
		// removed.
		StopProbeEvent spEvent = new StopProbeEvent();
		spEvent.setAccumulator(super.getAccumulator());
		super.postEvent(spEvent);
	}

	@Override
	public void onExit()
	{
		super.onExit();
	}

}
