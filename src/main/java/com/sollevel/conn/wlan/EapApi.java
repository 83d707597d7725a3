package com.sollevel.conn.wlan;

import android.net.wifi.WifiConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper object that accesses WifiConfiguration.EnterpriseField indirectly using
 * reflection, since the Android SDK does not expose it.
 */
public class EapApi {
    public static final String EAP = "eap";
    public static final String PASSWORD = "password";
    public static final String PRIVATE_KEY = "private_key";
    public static final String CA_CERT = "ca_cert";
    public static final String CLIENT_CERT = "client_cert";
    public static final String IDENTITY = "identity";
    public static final String ANON_IDENTITY = "anonymous_identity";
    public static final String PHASE2 = "phase2";

    /**
     * Each name must match a public field name of WifiConfiguration exactly.
     */
    private EnterpriseField[] enterpriseFields = {
        new EnterpriseField(EAP),
        new EnterpriseField(PHASE2),
        new EnterpriseField(IDENTITY),
        new EnterpriseField(ANON_IDENTITY),
        new EnterpriseField(CA_CERT),
        new EnterpriseField(CLIENT_CERT),
        new EnterpriseField(PASSWORD),
        new EnterpriseField(PRIVATE_KEY)
    };
    private Method setValueMethod;

    /**
     * EnterpriseField is an abstraction layer around the WifiConfiguration.EnterpriseField class.
     */
    private class EnterpriseField {
        /**
         * the actual field from the class
         */
        Field field;
        /**
         * the name of the EnterpriseField field to get
         */
        String name;

        EnterpriseField(String fieldName) {
            this.name = fieldName;
        }
    }

    private boolean eapLoaded;

    private static EapApi mInstance;

    /**
     * eapLoaded is false if any listed field is missing. If the nested EnterpriseField class is
     * missing, Class.forName throws and setValueMethod stays null.
     */
    private EapApi() {
        try {
            // get the fields from the WifiConfiguration class using reflection
            Field[] fields = WifiConfiguration.class.getFields();
            int size = fields.length;
            for (int i = 0; i < size; i++) {
                int enterpriseFieldsSize = enterpriseFields.length;
                for (int j = 0; j < enterpriseFieldsSize; j++) {
                    // The first matching name wins.
                    if (fields[i].getName().equals(enterpriseFields[j].name)) {
                        enterpriseFields[j].field = fields[i];
                        break;
                    }
                }
            }

            eapLoaded = true;
            // if any field is not loaded, we are not able to do EAP connections
            for (EnterpriseField f : enterpriseFields) {
                if (f.field == null) {
                    eapLoaded = false;
                }
            }

            // get the setValue method
            final String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";
            Class<?> innerType = Class.forName(INT_ENTERPRISEFIELD_NAME);

            Method[] methods = innerType.getMethods();
            int methodsLen = methods.length;
            for (int i = 0; i < methodsLen; i++) {
                // The first method named setValue is taken, whatever its parameter types.
                if (methods[i].getName().equals("setValue")) {
                    setValueMethod = methods[i];
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily on first call, so the reflection lookups run once per instance.
     */
    public static EapApi getInstance() {
        if (mInstance == null) {
            mInstance = new EapApi();
        }
        return mInstance;
    }

    /**
     * Performs the same function as WifiConfiguration.EnterpriseField.setValue method using
     * reflection
     * @param fieldName the name of the field to set
     * @param fieldValue the value to set the field
     * @param config the config object from the WifiConfiguration class
     * @return true if the name of the field matches the fields in the WifiConfiguration class
     * and then have been set.
     */
    boolean setEapAttr(String fieldName, String fieldValue, WifiConfiguration config) {
        // fieldName must be non-null. An unknown name, an unresolved field or a reflection error
        // returns false.
        boolean done = false;
        Field f = null;
        for (EnterpriseField en : enterpriseFields) {
            if (fieldName.equals(en.name)) {
                f = en.field;
                break;
            }
        }

        if (f != null) {
            try {
                // Reads the EnterpriseField object held by config and calls setValue on it, so
                // config is changed in place.
                Object eapField = f.get(config);
                setValueMethod.invoke(eapField, fieldValue);
                done = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return done;
    }
}
