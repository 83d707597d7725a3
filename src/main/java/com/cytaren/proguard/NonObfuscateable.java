package com.cytaren.proguard;

/**
 * Marker for classes whose names and fields must survive obfuscation, such as those that Gson
 * reads and writes by reflection.
 */
public interface NonObfuscateable {
}
