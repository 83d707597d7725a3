package com.sollevel.cmpolicy;

/**
 * Marks the connection-manager policy modules (CMPolicyManager, WifiSessionLimit).
 */
public interface CMPolicyInterface {
}
