/*
 * Wraps one X.509 certificate, parsed either from a readable .cer/.crt file or from a byte array,
 * and keeps both the parsed certificate and its raw bytes. Each constructor parses the input, then
 * derives a short display prefix from the issuer DN; any parse or read failure is logged and
 * rethrown as a RuntimeException. Later calls read the parsed certificate for validity checks
 * against the current time, for serial-and-issuer comparison, and for CertKey matching on issuer
 * and subject DN. The user name starts null and can be set once.
 */
package com.sollevel.cert;

import com.sollevel.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Scanner;

/**
 * Constructor 1 - File is given as input to construct a certificate object
 * Constructor 2 - A byte array is given as input to construct a certificate object
 */
public class Certificate {
    private static final String TAG = "OM.Certificate";
    public static  final String CER = ".cer";
    public static  final String CRT = ".crt";
    /**
     * Set by both constructors before setPrefix runs; every getter and check dereferences it, and
     * a constructor that cannot fill it throws instead of returning.
     */
    private X509Certificate mX509Cert = null;
    private String mUname = null;
    /**
     * Filled by setPrefix with the CN, OU, O or whole issuer DN, cut to at most PREFIX_MAX
     * characters.
     */
    private String mPrefix = null;
    private final String CN = "CN";
    private final String O  = "O";
    private final String OU = "OU";
    private final int PREFIX_MAX = 64;
    /**
     * Raw encoded certificate; the file constructor reads these bytes separately from the parse.
     */
    private byte [] mCertBytes = null;
    /**
     * Stays null for certificates built from a byte array.
     */
    private File mFile = null;
    
    
    /**
     * Enum for certificate validity
     */
    private enum CertValidity {
        CERT_EXPIRED,
        CERT_VALID,
        CERT_NOT_YET_VALID
    }

    
    /**
     * Two streams are opened on the same file because the factory consumes the first; the second
     * reads the raw bytes from the start.
     */
    Certificate (File file) {
        Entry ("Certificate(): ");
        if (Certificate.check(file) == false) {
            String msg = "File is invalid";
            Error ("Certificate(): ", msg);
            throw new RuntimeException ("TAG: " + msg);
        }
        mFile = file;
        FileInputStream certStream = null;
        FileInputStream readStream = null;
        try {
                certStream = new FileInputStream (file);
                readStream = new FileInputStream (file);
                // The buffer is sized from the file length cast to int, and the count returned by
                // the single read below is only logged.
                int bytesAvailable = (int) mFile.length();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                mX509Cert = (X509Certificate) cf.generateCertificate(certStream);
                mCertBytes = new byte [bytesAvailable];
                bytesAvailable = readStream.read(mCertBytes);
                Debug ("Certificate(): ", "Read: " + bytesAvailable + " bytes");
                // Must follow generateCertificate, since setPrefix reads the issuer DN from
                // mX509Cert.
                setPrefix();
        } catch (FileNotFoundException fnf) {
            String msg = "File not found: " + mFile.getName();
            Error ("Certificate(): ", msg);
            Error ("Certificate(): ", fnf.getMessage());
            fnf.printStackTrace();
            throw new RuntimeException ("TAG: " + msg);
        } catch (CertificateException ce) {
            String msg = "getInstance()/generateCertificate() failed: " + 
                mFile.getName();
            Error ("Certificate(): ", msg);
            Error ("Certificate(): ", ce.getMessage());
            ce.printStackTrace();
            throw new RuntimeException ("TAG: " + msg);
        } catch (IOException ioe) {
            String msg = "File read failed: " + mFile.getName();
            Error ("Certificate(): ", msg);
            Error ("Certificate(): ", ioe.getMessage());
            ioe.printStackTrace();
            throw new RuntimeException ("TAG: " + msg);
        } finally {
            close (certStream);
            close (readStream);
            Exit ("Certificate(): ");
        }
        return;
    }

    /**
     * Construct a certificate from a byte array
     * @param data - is a certificate represented as an array of bytes
     */
    Certificate (byte [] data) {
        Entry ("Certificate(byte []): ");
        ByteArrayInputStream bis = null;
        try {
                bis = new ByteArrayInputStream(data);
                CertificateFactory cf = CertificateFactory.getInstance ("X.509");
                mX509Cert = (X509Certificate) cf.generateCertificate(bis);
                // The field holds the caller's array itself, so later changes to that array show
                // through getBytes.
                mCertBytes = data;
                setPrefix();
        } catch (CertificateException ce) {
            Error ("Certificate(byte []): ", "getInstance()/generateCertificate() failed");
            Error ("Certificate(byte []): ", ce.getMessage());
            ce.printStackTrace();
            throw new RuntimeException ("TAG: " + "getInstance()/generateCertificate() failed");
        } finally {
            close (bis);
            Exit ("Certificate(byte []): ");
        }
        return;
    }

    /**
     * Logging helpers all prefix the message with the calling method's name under this class's
     * TAG.
     */
    private static void Debug (String enclosingFunction, String msg) {
        Log.d (TAG, enclosingFunction + msg);
        return;
    }

    private static void Entry (String enclosingFunction) {
        Log.i (TAG, enclosingFunction + "Entry");
        return;
    }

    private static void Entry (String enclosingFunction, String msg) {
        Log.i (TAG, enclosingFunction + "Entry: " + msg);
        return;
    }

    private static void Error (String enclosingFunction, String msg) {
        Log.e (TAG, enclosingFunction + msg);
        return;
    }

    private static void Exit (String enclosingFunction) {
        Log.i (TAG, enclosingFunction + "Exit");
        return;
    }

    private static void Exit (String enclosingFunction, String msg) {
        Log.i (TAG, enclosingFunction + "Exit: " + msg);
        return;
    }
        
    /**
     * Exact, case-sensitive equality: the length test first keeps "O" from matching "OU", then
     * regionMatches compares every character.
     */
    private boolean attributeMatch (String attr1, String attr2) {
        if (attr1.length() != attr2.length()) {
            return false;
        }
        return attr1.regionMatches (0, attr2, 0, attr1.length());
    }


    /**
     * Conditions are tested in order and the first failure wins, so null is caught before any File
     * call; the extension test is case-sensitive, so "root.CER" is rejected.
     */
    public static boolean check (File file) {
        String enclosingFunction = "check(): ";
        Entry (enclosingFunction);
        String msg = null;
        if (file == null) {
            msg = "File is null";
        } else if (!file.exists()) {
            msg = "File doesn't exist";
        } else if (!file.isFile()) {
            msg = "Not a file";
        } else if (!file.canRead()) {
            msg = "File is not readable";
        } else if (!file.getName().endsWith(CER) &&
            !file.getName().endsWith(CRT)) {
            msg = "File doesn't contain .cer/.crt extensions";
        }
        if (msg != null) {
            Exit (enclosingFunction, msg);
            return false;
        }
        Exit (enclosingFunction, "File is OK");
        return true;
    }

    /**
     * Check to see if a certificate is expired, not valid, or valid
     * @return the certificate validity status
     */
    private CertValidity checkValidity () {
        // Checks against the current clock and maps the two validity exceptions onto the enum; no
        // other outcome is produced.
        String name = "checkValidity()";
        String enclosingFunction = name + ": ";
        Entry (enclosingFunction);
        try {
            mX509Cert.checkValidity();
        } catch (CertificateExpiredException ce) {
            Exit (enclosingFunction, "Cert expired");
            return CertValidity.CERT_EXPIRED;
        } catch (CertificateNotYetValidException cn) {
            Exit (enclosingFunction, "Cert not valid yet");
            return CertValidity.CERT_NOT_YET_VALID;
        }
        Exit (enclosingFunction, "Cert valid");
        return CertValidity.CERT_VALID;
    }
    
    /**
     * IOException on close is logged and swallowed, so calling this from a finally block never
     * replaces the exception already in flight.
     */
    private void close (InputStream stream) {
        String enclosingFunction = "close(): ";
        if (stream == null) {
            Exit (enclosingFunction, "Input stream is null");
            return;
        }
        try {
            stream.close();
        } catch (IOException ioe) {
            Error (enclosingFunction, "Unable to close InputStream");
            Error (enclosingFunction, ioe.getMessage());
            ioe.printStackTrace();
        }
        return;
    }

    private String getIssuerDn () {
        return mX509Cert.getIssuerDN().getName();
    }

    private BigInteger getSerialNumber () {
        return mX509Cert.getSerialNumber();
    }

    private String getSubjectDn () {
        return mX509Cert.getSubjectDN().getName();
    } 
    
    private void setPrefix () {
        String tag = "setPrefix(): ";
        Entry (tag);
        // Skips parsing only when the prefix is already the empty string; the constructors reach
        // this with mPrefix null, so they always parse.
        if (mPrefix != null && mPrefix.length() == 0) {
            Exit (tag, "Prefix: " + mPrefix);
            return;
        }
        String name = new String (getIssuerDn());
        Scanner s = new Scanner (name);
        
        // Splitting on unescaped "," yields elements like " O=Org". Spaces are stripped from the attribute
        // name but kept in the value.
        s.useDelimiter("(?<!\\\\),");
        
        String cn = null;
        String ou = null;
        String o  = null;
        
        // Example: "CN=Root CA, O=Org, C=US" splits into "CN=Root CA", " O=Org" and " C=US"; each
        // is then split on "=" into name and value.
        while (s.hasNext()) {
            String element = s.next();
            Debug (tag, "Element: " + element);
            Scanner es = new Scanner (element).useDelimiter("=");
            String attribute = null;
            while (es.hasNext()) {
                // Spaces are removed from the name only, so " O" becomes "O" while the value keeps
                // its spaces.
                attribute = es.next().replaceAll(" ", "");
                Debug (tag, "Attribute: " + attribute);
                if (attributeMatch(CN, attribute)) {
                    // When a later element has the same attribute, its value overwrites the
                    // earlier one, so the last CN, OU or O in the DN is kept.
                    cn = es.next();
                    Debug (tag, "Found CN= " + cn);
                    break;
                } else if (attributeMatch (OU, attribute)) {
                    ou = es.next();
                    Debug (tag, "Found OU= " + ou);
                } else if (attributeMatch (O, attribute)) {
                    o = es.next();
                    Debug (tag, "Found O= " + o);
                } else {
                    // The value of an unrecognised attribute is consumed so the next token read is
                    // again a name.
                    Debug (tag, "Skipping " + es.next());
                }
            }
            es.close();
        }
        s.close();

        // Build a simpler prefix
        if (cn != null) {
            mPrefix = cn;
        } else if (ou != null) {
            mPrefix = ou;
        } else if (o != null) {
            mPrefix = o;
        } else {
            mPrefix = getIssuerDn();
        }
        // A 70-character prefix keeps its first 64 characters.
        if (mPrefix.length() > PREFIX_MAX) {
            Debug (tag, "Abbreviating prefix to 64 characters");
            mPrefix = mPrefix.substring(0, PREFIX_MAX);
        }
        Debug (tag, "Prefix: " + mPrefix);
        Exit (tag);
        return;
    }
    
    /**
     * Overloads rather than overrides Object.equals, so it is used only where the argument's
     * static type is Certificate; both serial number and issuer DN string must match.
     */
    public boolean equals (Certificate cert) {
        boolean res = true;
        
        if (cert == null) {
            return false;
        }
        
        if (getSerialNumber().compareTo(cert.getSerialNumber()) != 0) {
            res = false;
        }

        boolean issuerMatch = getIssuerDn().equals(cert.getIssuerDn());
        // Serial numbers are logged in hexadecimal along with the serial-only result, before the
        // issuer result is combined.
        Log.i(TAG, "Comparing certificate serial nums, certificate#1 serial num: " 
          + getSerialNumber().toString(16) 
          + ", certificate#2 serial num: " 
          + cert.getSerialNumber().toString(16) 
          + " res = " + res);
        return res && issuerMatch;
    }

    
    public byte [] getBytes () {
        String tag = "getBytes(): ";
        Debug (tag, "Getting " + mCertBytes.length + " bytes");
        // Returns the stored array itself, not a copy.
        return mCertBytes;
    }
    
    /**
     * Get the CertKey object for this certificate
     * @return a certKey object
     */
    public CertKey getCertKey () {
        // The key is the issuer DN plus subject DN, the same pair that match compares.
        return (new CertKey(getIssuerDn(), getSubjectDn()));
    }

    public File getFile () {
        return mFile;
    }

    public String getPrefix () {
        return mPrefix;
    }
    
    public String getUname () {
        return mUname;
    }
    
    /**
     * Get the time in milliseconds from January 1, 1970, 00:00:00 GMT when this certificate becomes valid
     * @return the time in milliseconds when the certificate becomes valid
     */
    public long getValidFromLong () {
        return mX509Cert.getNotBefore().getTime();
    }

    public X509Certificate getX509Certificate () {
        return mX509Cert;
    }

    public boolean isExpired () {
        // Every call re-checks against the current time, so the answer can change between calls.
        CertValidity cv = checkValidity(); 
        if (CertValidity.CERT_EXPIRED == cv) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isValid () {
        CertValidity cv = checkValidity();
        // True only inside the validity window; expired and not-yet-valid certificates both give
        // false.
        if (CertValidity.CERT_VALID == cv) {
            return true;
        } else {
            return false;
        }
    }

    public boolean match (CertKey certKey) {
        if (certKey == null) {
            return false;
        }
        // Builds a fresh key and leaves equality to CertKey.equals.
        CertKey tempCertKey = 
         new CertKey (getIssuerDn(), getSubjectDn());
        if (tempCertKey.equals(certKey) == true) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean setUname (String uname) {
        String enclosingFunction = "setUname(): ";
        // The name can be set once; later calls return false and keep the first value.
        if (mUname != null) {
            return false;
        }
        // Replace each '.' in the uname with a space
        mUname = uname.replace(".", " ");
        Debug (enclosingFunction, "Setting Uname: " + mUname);
        return true;
    }
    
    @Override
    public String toString () {
        // Appends the user name only after one has been set.
        String str = mX509Cert.toString();
        if (mUname != null) {
            str += "\nUname: " + mUname + "\n";
        }
        return str;
    }

    /**
     * Check to see whether a certificate will become valid or not
     * @return true if the certificate will become valid at some later point in time, false otherwise
     */
    public boolean willBeValid () {
        CertValidity cv = checkValidity();
        // True only before the notBefore time; an expired certificate gives false.
        if (CertValidity.CERT_NOT_YET_VALID == cv) {
            return true;
        } else {
            return false;
        }
    }
}
