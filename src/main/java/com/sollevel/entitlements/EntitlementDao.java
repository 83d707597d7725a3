package com.sollevel.entitlements;

import java.util.List;

/**
 *
 * Here we use androidx.room as a interface for accessing {@link EntitlementDatabase}
 * This class provides the functions that accesses Room table entitlement
 */

public interface EntitlementDao {

    /**
     * Must match the table name used in the SQL of the implementation.
     */
    String TABLE_NAME = "entitlement";

    public List<Entitlement> getAll();
    // Update the active field in entitlement based on passed entitlementId
    public int updateEntitlementById(String entitlementId, boolean active);
    /**
     * Returns the number of rows removed, which is 0 when no row has that id.
     */
    public int deleteEntitlementById(String entitlementId);
    long insertEntitlement(Entitlement entitlement);
    void deleteAllEntitlements();
    /**
     * Same effect as deleteAllEntitlements: both run "delete from entitlement".
     */
    void nukeTable();
}
