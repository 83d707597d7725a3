package com.sollevel.cert;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Class that provides add/remove/query interface for Certificates.
 * <P>
 * The Manager maintains a hash table that maps a CertKey (issued by/to) to a
 * list of matching certificates, sorted by their valid-from date, e.g.
 * <BR>
 * <BR><TABLE>
 * <TR><TD>CertKey(12345678)</TD><TD>{cert1, cert2, ..., certn}</TD></TR>
 * <TR><TD>CertKey(ABCDEFGH)</TD><TD>{cert1, cert2, ..., certn}</TD></TR>
 * </TABLE><BR>
 * The table is backed by a database. Certificates waiting to be installed are
 * tracked in a separate registry that is backed by its own database.
 */
public class CertificateManager {

    // Tag for logging
    private static final String TAG = "OM.CertificateManager";

    private static final String noError = "";
    static public final String CA_CERTIFICATE = "keystore://CACERT_";
    public static final int CERT_INSTALL_RESULT = 1;
    private static final int HASH_MAP_DEFAULT_CAPACITY = 16;
    /**
     * initialize(int) clamps larger requests to this value.
     */
    private static final int HASH_MAP_MAX_CAPACITY = 512;
    // uname uses "<name>_i<suffix>" to build the uname in the CA_CERTIFICATE
    private final String mIPassSuffix = "_i";
    // One time initialization flag.
    private boolean mInitialized = false;
    // Used in conjuction with the mIPassSuffix
    private ApplicationPrefs mAppPrefs = null;
    // The hash table links a keys to a valid or expired list of matches.
    private Map<CertKey, LinkedList<Certificate>> mCertTable = null;
    // Source of the database version.
    private final CertDbFactory.CM_DB_VERSION mDbVersion = CertDbFactory.CM_DB_VERSION.VERSION_1;
    // CertDb object for interfacing with the DB.
    private CertificateDb mCertDb = null;
    // CertRegDb is the interface for dealing with the installer database.
    private CertRegistrationDb mCertRegDb = null;
    // Registry used to track progress of the install.
    private static LinkedList<Certificate> sRegistry = new LinkedList<Certificate>();
    private Context mContext = null;
    private boolean mDebug = true;
    private int mHashTableSize = HASH_MAP_DEFAULT_CAPACITY;

    /* Methods */

    /**
     * One time initialization with a given hash table size. If the size is larger
     * than the default, the table is reallocated and restored from the DB.
     */
    synchronized private void initialize(int hashTableSize) {
        Entry("initialize(hashTableSize): ",
                     "Hash Table Size: " + hashTableSize);
        
        // Check to see if it is initialized.
        if (true == mInitialized) {
            // A second call leaves the table and registry as they are, and the size argument is
            // ignored.
            Exit("initialize(hashTableSize): ", "Exit: Already initialized");
            return;
        }
        
        // Allocate the hash table for the first time.
        if (hashTableSize > HASH_MAP_DEFAULT_CAPACITY) {

            // Set the maximum size of the hash table for these certificates.
            if (hashTableSize > HASH_MAP_MAX_CAPACITY) {
                // Requests above the maximum are clamped. For example, 1000 becomes 512. Sizes of
                // 16 or less never reach this branch and keep the current table.
                hashTableSize = HASH_MAP_MAX_CAPACITY;
            }

            Debug("initialize(hashTableSize): ",
                         "Reallocating hash map of size: " + hashTableSize);
            mHashTableSize = hashTableSize;
            // This must be set before restoreFromDb, which sizes the new map from mHashTableSize.
            Map<CertKey, LinkedList<Certificate>> newTable = restoreFromDb();
            if (null != newTable) {
                Debug("initialize(hashTableSize): ",
                             "Replacing cert table with db version");
                mCertTable = newTable;
                debugCertTablePrettyPrint(mCertTable);
            } else {
                Debug("initialize(hashTableSize): ",
                             "Not replacing cert table with db version");
                // An empty db still replaces the current table with a new empty map of the clamped
                // size. Any entries already in memory are dropped.
                mCertTable = new HashMap<CertKey, LinkedList<Certificate>>(
                        hashTableSize);
            }
        }

        // sRegistry is static, so each initialization replaces the registry shared by all
        // instances with the registration db contents, even when that is empty.
        sRegistry = restoreRegFromDb();
        mInitialized = true;
        Exit("initialize(hashTableSize): ");

    }

    /**
     * Initialization using default hashTableSize
     */
    synchronized private void initialize() {
        Entry("initialize(): ");

        // If the db is empty, the empty map created by the constructor is kept.
        Map<CertKey, LinkedList<Certificate>> newTable = restoreFromDb();
        if (null != newTable) {
            mCertTable = newTable;
            debugCertTablePrettyPrint(mCertTable);
        }

        sRegistry = restoreRegFromDb();
        mInitialized = true;
        Exit("initialize(): ");
    }

    /**
     * Sole constructor.
     */
    public CertificateManager(Context ctx) {
        Entry("CertificateManager(): ");
        mContext = ctx;
        mCertTable = new HashMap<CertKey, LinkedList<Certificate>>();

        // The preferences supply the suffix that appendSuffix adds to new unames.
        mAppPrefs = ApplicationPrefs.getInstance(mContext);
        mCertDb = new CertificateDb(mContext, mDbVersion);
        mCertRegDb = new CertRegistrationDb(mContext, mDbVersion);
        // initialize queries both databases, so mCertDb and mCertRegDb must be assigned before
        // this call.
        initialize();
        Exit("CertificateManager(): ");
    }

    /**
     * Debug log messages
     * 
     * @param source
     *            Method or Class that is logging.
     * @param message
     */
    private static void Debug(String source, String message) {
        Log.d(TAG, source + message);
    }

    /**
     * Entry log messages
     * 
     * @param method
     */
    private static void Entry(String method) {
        Log.d(TAG, method + "Entry");
    }

    /**
     * Entry log messages with extra information
     * 
     * @param method
     * @param extra
     */
    private static void Entry(String method, String extra) {
        Log.d(TAG, method + "Entry: " + extra);
    }

    /**
     * Error log messages
     * 
     * @param source
     *            Class or method that generated the error.
     * @param message
     *            Human readable error message. Usually uses exception
     */
    private static void Error(String source, String message) {
        Log.e(TAG, source + message);
    }

    /**
     * Exit log messages
     * 
     * @param method
     */
    private static void Exit(String method) {
        Log.d(TAG, method + "Exit");
    }

    /**
     * Exit log messages with extra information
     * 
     * @param method
     * @param extra
     */
    private static void Exit(String method, String extra) {
        Log.d(TAG, method + "Exit: " + extra);
    }

    /**
     * Add the certificate of a db entry into the given hash table.
     * 
     * @param cert
     * The db entry holding the certificate to check in to the table
     * @return
     *      True if the certificate as added or is already added
     */
    synchronized private boolean add(
            Map<CertKey, LinkedList<Certificate>> hashTable, CertDbBaseVersion cert) {
        Entry("add(Map, Certificate): ");
        // A null table or row returns false, and restoreFromDb logs it as a skipped entry.
        if (null == hashTable || null == cert) {
            Exit("add(Map, Certificate): ",
                         (null == hashTable) ? "Exit: Table is null"
                                 : "Exit: dbElement is null");
            return false;
        }

        Certificate newCert = null;
        try {
            newCert = new Certificate(cert.getCert());
        } catch (RuntimeException e) {
            Exit("add(Map, Certificate): ", e.getMessage());
            e.printStackTrace();
            // Any parse failure reaches the caller as a plain RuntimeException with only the
            // message. restoreFromDb does not catch it, so one unreadable row ends the whole
            // restore.
            throw new RuntimeException(e.getMessage());
        }
        
        // The key is taken from the parsed certificate, not from the issued-by/to columns of the
        // db row.
        CertKey key = newCert.getCertKey();

        // Check to see if the key exists.
        debugCertTablePrettyPrint(hashTable);
        if (false == hashTable.containsKey(key)) {
            if (false == mDebug)
                Debug("add(Map, Certificate): ",
                             "Adding list for Issued by/to: " + key.toString());
            hashTable.put(key, new LinkedList<Certificate>());
        } else // Check to see if the certificate is already added.
        {
            // The duplicate check runs before the uname is copied from the row. An already present
            // equal certificate keeps its own uname, and true is returned.
            if (true == findMatch(newCert, hashTable.get(key))) {
                Exit("add(Map, Certificate): ", "Cert is already registered");
                return true;
            }
        }

        // set the certs uname to ensure it matches the db entry.
        newCert.setUname(cert.getUname());
        
        // Add the certificate to the list and check if the operation was success.
        if (false == hashTable.get(key).add(newCert)) {
            // A failed list add leaves the new empty list in the table for this key.
            return false;
        }

        if (false == mDebug) {
            Debug("add(Map, Certificate): ",
                         "Adding to key: " + key.toString());
            Debug("add(Map, Certificate): ",
                         "Adding cert: " + newCert.toString());
        }

        // Sort the list
        Collections.sort(hashTable.get(key), new Comparator<Certificate>() {
            public int compare(Certificate lhs, Certificate rhs) {
                // Compares explicitly instead of subtracting, because the difference of two long
                // dates cast to int could overflow and flip sign. Equal dates return 0, and
                // Collections.sort is stable, so certificates with the same valid-from date keep
                // the order they were added in.
                return (lhs.getValidFromLong() < rhs.getValidFromLong()) ? -1
                        : ((lhs.getValidFromLong() == rhs.getValidFromLong()) ? 0
                                : 1);
            }
        });

        debugCertTablePrettyPrint(hashTable);
        Exit("add(Map, Certificate): ");
        return true;

    }

    /**
     * Generates the uname using the suffix stored in mAppPrefs.
     * 
     * @return
     *      The generated uname.
     */
    synchronized private String appendSuffix(String issuedBy) {
        Entry("appendSuffix(): ");

        // Get the suffix because the preferences store the latest one.
        long suffix = mAppPrefs.getSuffix();

        Debug("appendSuffix(): ", "Current suffix: " + suffix);

        // generate the uname
        String uname = issuedBy + mIPassSuffix + suffix;

        // The suffix is read from preferences on every call, so the latest stored value is used.
        // For issuedBy "Foo" and suffix 7 the uname is "Foo_i7".
        Exit("appendSuffix(): ", "Uname: " + uname);
        
        return uname;
    }

    /**
     * Performs exception handling and logging functions on the insert operation.
     * 
     * @param db
     * @param key
     * @param cert
     */
    synchronized private void commit(CertificateDb db, CertKey key,
            Certificate cert) {
        // The db element is rebuilt from the key's issued-by/to fields and the certificate's uname
        // and bytes, so these must be set before the call.
        Entry("commit(): ");
        // Get the DB version.
        CertDbBaseVersion dbElement = CertDbFactory.getDb(mDbVersion, -1,
                key.mIssuedBy, key.mIssuedTo, cert.getUname(), cert.getBytes());

        if (null == dbElement) {
            // Returns without writing, and callers get no signal. Their in-memory state has
            // already been changed.
            Exit("commit(): ", "Failed to generate a db entry");
            return;
        }

        Debug("commit(): ", "Adding entry into DB");

        try {
            // Insert the cert into the db.
            db.insert(dbElement);
        } catch (RuntimeException e) {
            Exit("commit(): ", e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        Exit("commit(): ");
    }

    /**
     * Prints out the debug messages for a formated representation of the the cert
     * table.
     * 
     * @param debugTable
     */
    synchronized private void debugCertTablePrettyPrint(
            Map<CertKey, LinkedList<Certificate>> debugTable) {
        if (false == mDebug) {
            return;
        }
        Iterator<Map.Entry<CertKey, LinkedList<Certificate>>> entries = debugTable
                .entrySet().iterator();
        while (entries.hasNext()) {

            Map.Entry<CertKey, LinkedList<Certificate>> entry = entries.next();
            Debug("debugCertTablePrettyPrint(): ", "- - - - - - - - - - - - - - -");
            Debug("debugCertTablePrettyPrint(): ", entry.getKey().toString());
            Debug("debugCertTablePrettyPrint(): ", "-----------------------------");
            debugListPrettyPrint(entry.getValue());

        }
    }

    /**
     * Provides formated output for a list of certs.
     * 
     * @param debugList
     */
    synchronized private void debugListPrettyPrint(
            LinkedList<Certificate> debugList) {
        // A null list prints nothing.
        if (null == debugList) {
            return;
        }

        ListIterator<Certificate> list = debugList.listIterator();

        int i = 0;
        while (list.hasNext()) {
            Certificate cert = list.next();
            Debug("debugListPrettyPrint(): ", "Certificate " + i + "\n");
            Debug("debugListPrettyPrint(): ", cert.toString());
            Debug("debugListPrettyPrint(): ", "\n*****************************\n");
            i++;
        }
    }

    /**
     * Get the correct certificate for these credentials. Certificates are sorted
     * internally in the table matching the first valid From date - oldest first.
     * 
     * @param key
     * @param list
     * @return
     */
    synchronized private Certificate findCert(CertKey key,
            LinkedList<Certificate> list) {
        Entry("findCert(): ");
        if (null == list || null == key) {
            Exit("findCert(): ", (null == list) ? "Exit: List is null"
                                : "Exit: Key is null");
            return null;
        }

        Certificate cert = null;
        ListIterator<Certificate> iter = list.listIterator();
        while (iter.hasNext()) {
            Certificate entry = iter.next();
            // Entries are sorted oldest valid-from first, so this returns the oldest-starting
            // certificate that is currently valid. If every entry fails isValid, null is returned
            // and the expired entries stay in the list.
            if (true == entry.match(key)) {

                // Provide the first matching certificate that is valid.
                if (true == entry.isValid()) {
                    cert = entry;
                    Debug("findCert(): ", "Found entry: "
                            + entry.toString());
                    break;
                }
            }
        }

        Exit("findCert(): ");
        // Returns null when no entry both matches the key and is valid.
        return cert;
    }

    /**
     * Iterates through the list looking for a match with the certificate.
     */
    synchronized private boolean findMatch(Certificate cert,
            LinkedList<Certificate> list) {
        Entry("findMatch(): ");
        if (null == list || null == cert) {
            Exit("findMatch(): ", (null == list) ? "Exit: List is null"
                            : "Exit: Cert is null");
            // A null list returns false, so callers can pass mCertTable.get(key) for a key that is
            // not in the table.
            return false;
        }

        boolean ret = false;
        ListIterator<Certificate> iter = list.listIterator();
        Debug("findMatch(): ", "List length: " + list.size());
        while (true == iter.hasNext()) {
            Certificate candidateCert = iter.next();
            
            // Check the certs for matches.
            if (true == candidateCert.equals(cert)) {
                Debug("findMatch(): ", "Found matching certificate");
                ret = true;
                break;
            }
        }

        Exit("findMatch(): ");
        return ret;
    }

    /**
     * Validates the certificate and returns the certificate object.
     * @param file
     *      - The certificate file to base the certificate on.
     * @return
     *      - The certificate object if the file is validated. Otherwise null is returned.
     * @throws IOException
     */
    public static Certificate getCert(File file) throws IOException {
        Entry("getCert(File): ");

        // A null file returns null instead of throwing.
        if (null == file) {
            Exit("getCert(File): ", "File is null");
            return null;
        }

        String filename = file.getName();
        
        // Validate the file suffix.
        if (!(filename.endsWith(".cer") || filename.endsWith(".crt"))) {
            // Only lowercase suffixes pass, so "ca.CER" throws here. Callers must handle two
            // outcomes: a bad name throws IOException, while unparseable content returns null.
            throw new IOException("Invalid cert filename suffix");
        }

        Certificate cert = null;
        try {
            // Instantiate the cert from the file.
            cert = new Certificate(file);
            Debug("getCert(File): ",
                         "Was able to instantiate cert: " + file);
        } catch (RuntimeException e) {
            Debug("getCert(File): ", e.getMessage());
            e.printStackTrace();
            Exit("getCert(File): ", "Unable to instantiate cert: "
                            + file);
            return null;
        }
        Exit("getCert(File): ");
        return cert;
    }

    /**
     * Validates the certificate and returns the certificate object.
     * @param bytes
     *      - The certificate to base the certificate on.
     * @return
     *      - The certificate object if the bytes are validated. Otherwise null is returned.
     */
    public static Certificate getCert(byte[] bytes) {
        Entry("getCert(byte[]): ");

        // A null array returns null, the same as unparseable bytes.
        if (null == bytes) {
            Exit("getCert(byte[]): ", "Array is null");
            return null;
        }

        Certificate cert = null;
        try {
            // Instantiate the cert from the array of bytes.
            cert = new Certificate(bytes);
            Debug("getCert(byte[]): ", "Was able to instantiate cert");
        } catch (RuntimeException e) {
            Debug("getCert(byte[]): ", e.getMessage());
            e.printStackTrace();
            Exit("getCert(byte[]): ", "Unable to instantiate cert");
            return null;
        }
        Exit("getCert(byte[]): ");
        return cert;
    }

    /**
     * Static method to get the hash key of a certificate without adding it to the
     * table of certificates.
     * 
     * @param file
     * @return
     * @throws IOException
     */
    public static CertKey getKey(File file) throws IOException {
        Entry("getKey(): ");
        
        Certificate cert = null;
        try {
            // Get the certificate
            cert = getCert(file);
        } catch (IOException e) {
            Exit("getKey(): ", e.getMessage());
            throw e;
        }

        // Unparseable content gives a null key, while a wrong suffix throws.
        if (null == cert) {
            Exit("getKey(): ", "Unable to generate cert from file");
            return null;
        }

        Debug("getKey(): ", "Found valid key for: " + file);

        CertKey key = cert.getCertKey();
        // The key is derived without touching the table or either db.
        Exit("getKey(): ", "Returned key: " + key);
        return key;
    }

    /**
     * Returns true if the queue is not empty
     * 
     * @return
     */
    public static boolean needToInstallCerts() {
        // Static and not synchronized. It reads the registry shared by every instance.
        return (!sRegistry.isEmpty());
    }

    /**
     * Removes the object from the database.
     * @param db
     * @param key
     * @param cert
     */
    synchronized private void remove(CertificateDb db, CertKey key,
            Certificate cert) {
        Entry("remove(db): ");
        // Get the DB version.
        CertDbBaseVersion dbElement = CertDbFactory.getDb(mDbVersion, -1,
                key.mIssuedBy, key.mIssuedTo, cert.getUname(), cert.getBytes());
        
        if (null == dbElement) {
            Exit("remove(db): ", "Failed to generate a db entry");
            return;
        }

        Debug("remove(db): ", "Removing entry from DB");
        try {
            // The row to delete is built from the key and the certificate's uname and bytes.
            // Deletion depends on these matching what was stored.
            db.delete(dbElement);
        } catch (RuntimeException e) {
            Exit("remove(db): ", e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
            
        Exit("remove(db): ");
    }

    /**
     * Remove the certificate from the hash table. If the list for its key becomes
     * empty, then remove the hash table entry.
     * 
     * @param cert
     * The certificate to remove from the table
     * @return
     *      True: If the key of the certificate was found in the table
     */
    synchronized private boolean remove(Certificate cert) {
        Entry("remove(): ");

        boolean removed = false;
        // Sanity check.
        if (null == cert) {
            Exit("remove(): ", "Cert is null");
            return removed;
        }

        // Get the certs key.
        CertKey key = cert.getCertKey();

        // Check if the list contains the key.
        if (true == mCertTable.containsKey(key)) {
            debugCertTablePrettyPrint(mCertTable);

            // Remove the certificate from the list.
            remove(mCertTable.get(key), cert);
            // Returns true whenever the key is present, even if no list entry equals the
            // certificate.
            removed = true;

            // Check if the list is empty, if so remove the list.
            if (true == mCertTable.get(key).isEmpty()) {
                // Empty lists are dropped here, so a key stays only while it has certificates.
                Debug("remove(): ", "Removing list for: "
                                + key.toString());
                mCertTable.remove(key);
            }
            debugCertTablePrettyPrint(mCertTable);
        }
        Exit("remove(): ");
        return removed;
    }

    /**
     * Removes the certificate from the list. If it is null then all entries of the
     * list are removed. This does <b>not</b> remove the actual certificate.
     * 
     * @param list
     *            List to remove certificate from
     * @param cert
     *            Certificate to remove <br>
     *            <b>Note:</b> If this is null then remove all entries <br>
     *            <b>Note:</b> If list is null then remove method aborts
     * @return
     *      True: If the certificate was removed
     */
    synchronized private boolean remove(LinkedList<Certificate> list,
            Certificate cert) {
        Entry("remove(): ");
        boolean removed = false;
        if (null == list) {
            // A null list returns false.
            Exit("remove(): ", "List is null");
            return removed;
        }

        ListIterator<Certificate> iter = list.listIterator();

        // Remove the certificate specified.
        if (null != cert) {
            while (true == iter.hasNext()) {
                Certificate listCert = iter.next();

                // Check for a match.
                if (true == listCert.equals(cert)) {
                    Debug("remove(): ", "Removed entry: " + listCert.toString());
                    // Removal goes through the iterator so the list can be changed mid-iteration
                    // without a ConcurrentModificationException.
                    iter.remove();
                    removed = true;
                    break;
                }
            }
        } 
        // Remove all entries.
        else {
            // A null certificate clears every entry. The now empty list stays in whatever table
            // holds it.
            Debug("remove(): ", "Removing all entries");
            while (true == iter.hasNext()) {
                Certificate listCert = iter.next();

                // Remove all entries for list.
                Debug("remove(): ", "Removed entry: "
                        + listCert.toString());
                iter.remove();
                removed = true;
            }
        }
        Exit("remove(): ");
        return removed;
    }

    /**
     * Rebuilds the cert table from the entries stored in the database.
     * 
     * @return restoredTable, or null if the database is empty
     */
    synchronized private Map<CertKey, LinkedList<Certificate>> restoreFromDb() {
        Entry("restoreFromDb(): ");
        // Candidate for reconstruction.
        Map<CertKey, LinkedList<Certificate>> restoredTable = null;

        // Get the db table.
        ArrayList<CertDbBaseVersion> dbTable = mCertDb.query();
        // Returns null rather than an empty map. Callers use null to mean keep the current table.
        if (dbTable.isEmpty()) {
            Exit("restoreFromDb(): ", "Nothing returned from db");
            return restoredTable;
        }

        // Change the hash table size for the map
        restoredTable = new HashMap<CertKey, LinkedList<Certificate>>(
                mHashTableSize);

        for (CertDbBaseVersion dbElement : dbTable) {

            Debug("restoreFromDb(): ", "Adding db entry: " + dbElement);
            // Rows that add rejects are logged and skipped, so the restored table can hold fewer
            // certificates than the db.
            if (false == add(restoredTable, dbElement)) {
                Debug("restoreFromDb(): ", "Unable to add entry");
            }

        }
        Exit("restoreFromDb(): ");
        return restoredTable;
    }

    /**
     * Get all certificates that are waiting to be installed.
     * @return
     *      A list of registered certificates.
     */
    synchronized private LinkedList<Certificate> restoreRegFromDb() {
        // The registry starts empty, so an empty registration db yields an empty registry rather
        // than null.
        LinkedList<Certificate> restoredReg = new LinkedList<Certificate>();
        Entry("restoreRegFromDb(): ");
        // Get the db table.
        ArrayList<CertDbBaseVersion> dbTable = mCertRegDb.query();
        if (dbTable.isEmpty()) {
            Exit("restoreRegFromDb(): ", "Nothing returned from db");
            return restoredReg;
        }

        for (CertDbBaseVersion dbElement : dbTable) {
            // The registry keeps the db query order, so getNextCertToInstall hands out the first
            // row returned.
            Certificate cert = CertificateManager.getCert(dbElement.getCert());
            Debug("restoreRegFromDb(): ", "Adding db entry: " + dbElement);
            cert.setUname(dbElement.getUname());
            if (false == restoredReg.add(cert)) {
                Debug("restoreRegFromDb(): ", "Unable to add entry");
            }
        }
        Exit("restoreRegFromDb(): ");
        return restoredReg;
    }

    /**
     * Adds the certificate to the list and returns the key it is associated with.
     * 
     * @param cert
     * @return
     *      The CertKey object generated for this certificate.
     */
    synchronized public CertKey add(Certificate cert) {
        Entry("add(Certificate): ");
        // Null is returned for a null certificate.
        CertKey key = null;

        // Sanity check for nulls.
        if (null == cert) {
            Exit("add(Certificate): ", "Exit: Cert is null");
            return key;
        }

        key = cert.getCertKey();

        // Check to see if the key exists.
        debugCertTablePrettyPrint(mCertTable);
        if (false == mCertTable.containsKey(key)) {
            if (false == mDebug)
                Debug("add(Certificate): ",
                                "Adding list for Issued by/to: " + key.toString());
            mCertTable.put(key, new LinkedList<Certificate>());
        } else // Check to see if the certificate is already added.
        {
            // A duplicate returns the existing key without writing to the db again.
            if (true == findMatch(cert, mCertTable.get(key))) {
                Exit("add(Certificate): ", "Cert is already registered");
                return key;
            }

        }

        // Clear the key because the operation was not a success.
        if (false == mCertTable.get(key).add(cert)) {
            // A failed list add clears the returned key.
            key = null;
        }

        if (false == mDebug) {
            Debug("add(Certificate): ", "Adding to key: " + key.toString());
            Debug("add(Certificate): ", "Adding cert: " + cert.toString());
        }

        // Sort the list
        Collections.sort(mCertTable.get(key), new Comparator<Certificate>() {
            public int compare(Certificate lhs, Certificate rhs) {
                // Same ordering as add(Map, CertDbBaseVersion), oldest valid-from first. findCert
                // relies on this order to return the oldest valid certificate.
                return (lhs.getValidFromLong() < rhs.getValidFromLong()) ? -1
                        : ((lhs.getValidFromLong() == rhs.getValidFromLong()) ? 0
                                : 1);
            }
        });

        debugCertTablePrettyPrint(mCertTable);

        // The table is updated before the db insert. If the commit throws, the certificate stays
        // in memory but not in the db.
        commit(mCertDb, key, cert);
        Exit("add(Certificate): ");
        return key;
    }

    /**
     * Creates a certificate from a filename.
     * 
     * @param file
     * @return
     *      The CertKey object generated for the file certificate.
     */
    synchronized public CertKey add(File file) {
        Entry("add(File): ");
        if (null == file) {
            Exit("add(File): ", "File is null");
            return null;
        }

        // Unlike getCert, no filename suffix check is made here. Any file that parses is added.
        Certificate cert = null;
        try {
            // Create the cert to insert into the table.
            cert = new Certificate(file);
        } catch (RuntimeException e) {
            Exit("add(File): ", e.getMessage());
            e.printStackTrace();
            // Parse failures return null instead of propagating.
            return null;
        }

        CertKey key = add(cert);

        Exit("add(File): ");
        return key;

    }

    /**
     * Removes the certificate from the registry and adds it to the table.
     * @param cert
     *      - The certificate to add to the main table.
     * @return
     *      - True if the cert was removed from the registry.
     */
    synchronized public boolean addInstalledCert(Certificate cert) {
        Entry("addInstalledCert(): ");

        boolean removed = false;

        LinkedList<Certificate> pendingCerts = sRegistry;
        Certificate foundCert = null;

        // Find the certificate.
        if (null != pendingCerts && null != cert) {
            for (Certificate pCert : pendingCerts) {
                if (pCert.equals(cert)) {
                    Debug("addInstalledCert(): ",
                            "Found cert: " + cert.getFile());
                    // The registry's instance is kept rather than the caller's, because it carries
                    // the uname set at registration.
                    foundCert = pCert;
                    break;
                }
            }
        } else {
            Exit("addInstalledCert(): ",
                            (null == cert) ? "Cert is null" : "Pending cert list is null");
            // A null certificate returns false and changes nothing.
            return removed;
        }

        // The order matters. The registry's own instance is added to the table and main db first,
        // so it keeps the uname given at registration. Only then is it dropped from the in-memory
        // registry and the registration db. If the commit inside add throws, the registry is
        // untouched and the certificate stays pending.
        if (null != foundCert) {
            // Add the currently installed cert to the table.
            add(foundCert);
            removed = sRegistry.remove(foundCert);
            // Remove the object from the registered certs.
            remove(mCertRegDb, foundCert.getCertKey(), foundCert);
        }

        Exit("addInstalledCert(): ", false == removed ? "Unable to remove cert"
                        : noError);
        return removed;
    }

    /**
     * Gets the first cert in the registration module to be installed.
     * 
     * @return
     */
    synchronized public Certificate getNextCertToInstall() {
        Entry("getNextCertToInstall(): ");
        // Sanity check. Nothing to install.
        if (true == needToInstallCerts()) {
            // Only peeks at the head. The certificate stays pending until addInstalledCert removes
            // it.
            Certificate cert = sRegistry.getFirst();
            if (null == cert) {
                Exit("getNextCertToInstall(): ",
                                "Couldn't find registry entry");
                return null;
            }

            Exit("getNextCertToInstall(): ", (null == cert) ? "Unable to get registered cert" : noError);
            return cert;
        } else {
            Exit("getNextCertToInstall(): ", "No registered certs");
            // Null means nothing is pending.
            return null;
        }
    }

    /**
     * Gets the previously generated uname of the certificate.
     * 
     * @param cert
     * @return uname - The stored uname of the certificate.
     */
    public String getUname(Certificate cert) {
        Entry("getUname(): ");
        String uname = null;
        if (null != cert) {
            uname = cert.getUname();
            Debug("getUname(): ", "Got uname: " + uname
                    + " for " + cert.getFile());
        }

        // A certificate with no stored uname gives null, just like a null certificate.
        Exit("getUname(): ", (null == uname) ? "Unable to get uname" : noError);
        return uname;
    }

    /**
     * Returns the valid certificate for the key.
     * 
     * @param key
     *            The quick look up of the table entry. This is created by getKey().
     * @return
     *      Returns a certificate if it is in the table, and is valid.<br>
     *      <b>Note:</b> If the list for the key is empty, the key is removed.
     */
    synchronized public Certificate getValidCert(CertKey key) {
        Entry("getValidCert(): ");
        // A null key returns null.
        if (null == key) {
            Exit("getValidCert(): ", "Key is null");
            return null;
        }

        debugCertTablePrettyPrint(mCertTable);

        // Check for the key in the main table.
        if (null == mCertTable.get(key)) {
            Exit("getValidCert(): ", "Key not found: " + key);
            return null;
        }

        // Clean up after previous checks.
        if (true == mCertTable.get(key).isEmpty()) {
            // Lists emptied elsewhere, for example by remove(list, null), are removed lazily when
            // looked up.
            Exit("getValidCert(): ", "List is empty. Removing key");
            mCertTable.remove(key);
            return null;
        }

        // Return the correct certificate (i.e. if its valid and the correct one
        // issued by/to.
        return findCert(key, mCertTable.get(key));
    }
    
    /**
     * The method determines the proper uname to use for this certificate based on
     * the hash key(issuedBy, issuedTo name).
     * 
     * @param key
     * @return uname - Returns the uri name that matches the key.
     */
    synchronized public String getValidCertUname(CertKey key) {
        Entry("getValidCertUname(): ");
        
        // Sanity check for nulls.
        if (null == key) {
            Exit("getValidCertUname(): ", "Key is null");
            return null;
        }

        debugCertTablePrettyPrint(mCertTable);

        // Check for the key in the main table.
        if (null == mCertTable.get(key)) {
            Exit("getValidCertUname(): ", "Key not found: " + key);
            return null;
        }

        // Clean up after previous checks.
        if (true == mCertTable.get(key).isEmpty()) {
            Exit("getValidCertUname(): ", "List is empty. Removing key");
            mCertTable.remove(key);
            return null;
        }

        // Can return a null certificate.
        String uname = null;
        Certificate cert = findCert(key, mCertTable.get(key));

        // Build the uname.
        if (null != cert) {
            uname = CA_CERTIFICATE + cert.getUname();
        }

        debugCertTablePrettyPrint(mCertTable);

        // A null uname means the key was not found, its list was empty, or no entry in it was
        // valid.
        Exit("getValidCertUname(): ", "Exit: Uname = " + ((null == uname) ? "NULL. NO MATCH FOUND!" : uname));
        return uname;
    }

    /**
     * Registers the certificate files (.cer, .crt) of a directory for install.<br>
     * Validated certificate files are stored in sRegistry.
     * <p>
     * If it is a file, then the method dispatches the request to 
     * registerCertFileForInstall.
     * 
     * @param dir
     *      - The directory to iterate through.
     * @return
     *      - True is the operation is successful.
     */
    synchronized public boolean registerCertDirForInstall(File dir) {
        Entry("registerCertDirForInstall(): ");

        // Sanity check for nulls.
        if (null == dir) {
            // A null directory is reported as failure without touching the registry.
            Exit("registerCertDirForInstall(): ", "Directory is null");
            return false;
        }
        
        if (!dir.isDirectory()) {
            Exit("registerCertDirForInstall(): ", "Not a directory. Try installing as a file");
            // A plain file is handed to registerCertFileForInstall, and its result is returned as
            // is.
            return registerCertFileForInstall(dir);
        }

        // Get the directory list.
        String certs[] = dir.list(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // This filter must accept only names that getCert accepts. Any other name would
                // throw in getCert and fail the whole directory. Both checks are case-sensitive.
                return (name.endsWith(".cer") || name.endsWith(".crt"));
            }
        });

        // Check for valid list.
        if (null == certs) {
            // File.list also returns null when the directory cannot be read. An empty directory
            // instead gives an empty array and returns true.
            Exit("registerCertDirForInstall(): ", "No files in directory");
            return false;
        }

        // Iterate through directory.
        for (int i = 0; i < certs.length; i++) {

            // Create the path to the file.
            File file = new File(dir + "/" + certs[i]);
            // Register certificate for future installation.
            if (false == registerCertFileForInstall(file)) {
                Exit("registerCertDirForInstall(): ", "Failed to register file: " + file);
                // The pass stops at the first failing file. Files registered before it stay in the
                // registry and the registration db.
                return false;
            }
        }
        Exit("registerCertDirForInstall(): ", "Registered files in: " + dir);
        return true;
    }

    /**
     * Validates a certificate file. If the certificate is validated and not yet
     * installed or registered, it is stored in the sRegistry and the registration db.
     * 
     * @param file
     *      - Registers a file to be installed. If successful, then it keeps track
     *      of this progress in memory and the db.
     * @return
     *      - True if the operation was successful.
     */
    synchronized public boolean registerCertFileForInstall(File file) {
        Entry("registerCertFileForInstall(): ");

        // Sanity check for nulls
        if (null == file) {
            // A null file is reported as failure.
            Exit("registerCertFileForInstall(): ", "File is null");
            return false;
        }
        
        Debug("registerCertFileForInstall(): ", "Registering file: " + file);
        
        // Create the cert from the file.
        Certificate cert = null;
        try {
            // getCert throws for a wrong suffix and returns null for unparseable content. Both
            // cases end in false below.
            cert = getCert(file);
        } catch (IOException e) {
            Exit("registerCertFileForInstall(): ", e.getMessage());
            // A wrong filename suffix is reported as failure, not as an exception.
            return false;
        }

        if (null == cert) {
            Exit("registerCertFileForInstall(): ", "Unable to create cert. File: " + file);
            // Unparseable content is reported as failure, and nothing is registered.
            return false;
        }
        
        // Check to see if the cert is already installed.
        if (true == findMatch(cert, mCertTable.get(cert.getCertKey()))) {
            // An already installed certificate counts as success, so a directory pass keeps going
            // past it.
            Exit("registerCertFileForInstall(): ", "Cert is already installed. File: " + file);
            return true;
        }
    
        // Check to see if the certificate is already registered.
        for (Certificate regCert : sRegistry) {
            if (cert.equals(regCert)) {
                Exit("registerCertFileForInstall(): ", "Already registered file: " + file);
                // An already registered equal certificate counts as success and is not added
                // twice.
                return true;
            }
        }
        
        // Generate a uname for this certificate.
        String uname = appendSuffix(cert.getPrefix());
        // A uname is generated only for certificates that are new to both the installed table and
        // the registry.
        cert.setUname(uname);
        
        // Save the certificate to the database.
        commit(mCertRegDb, cert.getCertKey(), cert);
        
        Exit("registerCertFileForInstall(): ");
        // LinkedList.add always returns true. Once the registration db commit returns without
        // throwing, the file counts as registered.
        return sRegistry.add(cert);
    }

}
