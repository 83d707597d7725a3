package com.sollevel.data.eap;

import com.sollevel.util.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * This class includes all certificates related methods.
 *
 */
public class CertificateUtil
{
    /**
     * Log tag shared by both lookups. Each lookup returns null or false on any failure instead of
     * throwing.
     */
    private static String TAG =  "SMC.CertificateInfo";

    /**
     * Get the installed certificate based on the CommonName.
     * @param stringArray common names of the certificates to look for
     * @return the X509Certificate, otherwise return null. The certificate includes all info of the CA cert.
     */
    @SuppressWarnings("deprecation")
    public static X509Certificate getCertificate(String[] stringArray) {
        if (stringArray == null) {
            Log.e(TAG, "no ca specified");
            return null;
        }

        // iterate through all certs to find matching certificate
        KeyStore keystore = null;
        try {
            // "AndroidCAStore" is the Android keystore that lists the device's system and
            // user-installed CA certificates.
            keystore = KeyStore.getInstance("AndroidCAStore");
            if (keystore != null) {
                // Load the keystore
                keystore.load(null, null);
                X509Certificate c;
                Enumeration<?> aliases = keystore.aliases();
                while (aliases.hasMoreElements()) {
                    c = (X509Certificate) keystore.getCertificate((String) aliases.nextElement());
                    String certSubjectName = c.getSubjectDN().getName();
                    // A subject can be checked against several names. The first certificate whose
                    // CN equals any of them is returned.
                    for (String certName : stringArray) {
                        // The substring test only narrows the candidates; a match still needs
                        // exact CN equality. For example, "Example CA" passes this test for
                        // "CN=Example CA 2,O=X" but is rejected at the equals check.
                        if (certSubjectName.contains(certName)) {
                            // getCertificate Subject
                            String[] certSubjectList = certSubjectName.split(",");
                            String certCommonName = null;
                            for (String certEnsurance : certSubjectList) {
                                // get certificate CommonName
                                if (certEnsurance.contains("CN=")) {
                                    String[] subjects = certEnsurance.split("=");
                                    // Only a CN component that splits into exactly two parts on
                                    // "=" sets certCommonName.
                                    if (subjects.length == 2) {
                                        certCommonName = subjects[1];
                                    }
                                    if (certCommonName != null && certCommonName.equals(certName)) {
                                        Log.i(TAG, certCommonName, "is installed");
                                        return c;
                                    }
                                } // if
                            } // for
                        } // if
                    } // for
                } // while
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException:", e.getMessage());
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStoreException:", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException:", e.getMessage());
        } catch (CertificateException e) {
            Log.e(TAG, "CertificateException:", e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e.getMessage());
        }
        // Also reached when stringArray is empty or nothing matches.
        return null;
    }

    /**
    * Determine if a certificate is installed based on the CommonName.
    * @param stringArray common names of the certificates to look for
    * @return true if the certificate is installed, otherwise false.
    */
    public static boolean isCertExist(String[] stringArray)
    {
       if (stringArray == null) {
           Log.e(TAG, "no ca specified");
           return false;
       }

       // iterate through all certs to find matching certificate
       KeyStore keystore = null;
       try {
           keystore = KeyStore.getInstance("AndroidCAStore");
           if (keystore != null) {
               // Load the keystore
               keystore.load(null, null);
               X509Certificate c;
               Enumeration<?> aliases = keystore.aliases();
               while (aliases.hasMoreElements()) {
                   c = (X509Certificate) keystore.getCertificate((String) aliases.nextElement());
                   String certSubjectName = c.getSubjectDN().getName();
                   for (String certName : stringArray) {
                       if (certSubjectName.contains(certName)) {
                       // getCertificate Subject
                       String[] certSubjectList = certSubjectName.split(",");
                       String certCommonName = null;
                       for (String certEnsurance : certSubjectList) {
                           // get certificate CommonName
                           if (certEnsurance.contains("CN=")) {
                               String[] subjects = certEnsurance.split("=");
                               if (subjects.length == 2) {
                                   certCommonName = subjects[1];
                               }
                               if (certCommonName != null && certCommonName.equals(certName)) {
                                   Log.i(TAG, certCommonName, "is installed");
                                   return true;
                                    } // if certCommonName
                                } //if contains
                            } // for certEnsurance
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException:", e.getMessage());
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStoreException:", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException:", e.getMessage());
        } catch (CertificateException e) {
            Log.e(TAG, "CertificateException:", e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e.getMessage());
        }
        // Returned on no match, on an empty array, and on any exception.
        return false;
    }

}
