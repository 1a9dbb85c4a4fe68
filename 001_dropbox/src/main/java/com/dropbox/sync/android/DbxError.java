/*
 * Maps the integer error codes reported by native code to enum constants, each carrying a category
 * and a readable description. A SparseArray keyed by code is built once during class
 * initialization from values(). fromNative and getErrorDescription both look codes up in that map,
 * and each has a fallback for unknown codes. DbxException.from switches on the category of the
 * looked-up constant to choose which exception subclass to create.
 */
package com.dropbox.sync.android;

import android.util.SparseArray;

/**
 * Native codes must be unique across constants, because makeErrorCodeMap keys by code and a
 * duplicate would let the later constant in declaration order replace the earlier one.
 */
enum DbxError {

    // Non-error, included for convenience in dispatching.
    NONE          ( 0, Category.GLOBAL, "No error"                                  ),

    // Global errors
    SYSTEM        (-1, Category.GLOBAL, "System error"                              ),
    /**
     * DbxException.fromGlobal throws an OutOfMemoryError for this code instead of returning an
     * exception object.
     */
    MEMORY        (-2, Category.GLOBAL, "Out of memory"                             ),
    CACHE         (-3, Category.GLOBAL, "Cache error"                               ),
    BADFILE       (-4, Category.GLOBAL, "Bad file handle"                           ),
    CACHEVER      (-5, Category.GLOBAL, "Bad cache version"                         ),
    INTERNAL      (-6, Category.GLOBAL, "Internal state error"                      ),
    SHUTDOWN      (-7, Category.GLOBAL, "Already shut down"                         ),
    CLOSED        (-8, Category.GLOBAL, "Already closed"                            ),
    DELETED       (-9, Category.GLOBAL, "Deleted"                                   ),

    // Error class 2: Incorrect use of API
    USAGE     (-2000 , Category.API_USAGE, "Incorrect API usage"                    ),
    /**
     * Codes in this class count down from -2000; the DbxException factory gives several of them
     * their own subclass and turns the rest into ApiUsage.
     */
    INVALID   (-2001 , Category.API_USAGE, "Invalid parameter"                      ),
    NOTFOUND  (-2002 , Category.API_USAGE, "Path doesn't exist"                     ),
    EXISTS    (-2003 , Category.API_USAGE, "File already exists"                    ),
    ALREADYOPEN(-2004, Category.API_USAGE, "File is already open"                   ),
    PARENT    (-2005 , Category.API_USAGE, "Parent path doesn't exist or isn't a directory"),
    NOTEMPTY  (-2006 , Category.API_USAGE, "Directory isn't empty"),
    NOTCACHED (-2007 , Category.API_USAGE, "File isn't in cache"                    ),
    DISALLOWED(-2008 , Category.API_USAGE, "App is not allowed access"              ),
    NO_THUMB  (-2009 , Category.API_USAGE, "No thumbnail is available"              ),
    INDEX     (-2010,  Category.API_USAGE, "Index is out of bounds"                 ),
    TYPE      (-2011, Category.API_USAGE, "Value is of the wrong type"              ),
    SIZE_LIMIT(-2012, Category.API_USAGE, "Size limit exceeded"                     ),

    // Error class 3: System might be out of a resource
    MISCSYSTEM(-3000, Category.RECOVERABLE_SYSTEM, "Miscellaneous system error"     ),
    /**
     * DISKSPACE is the one RECOVERABLE_SYSTEM code that gets its own subclass, DiskSpace; other
     * codes in this category become plain RecoverableSystem.
     */
    DISKSPACE (-3001, Category.RECOVERABLE_SYSTEM, "Out of disk space"              ),

    // Error class 4: Network and server errors
    NETWORK   (-4000, Category.NETWORK, "Network error"                             ),
    TIMEOUT   (-4001, Category.NETWORK, "Network timeout"                           ),
    CONNECTION(-4002, Category.NETWORK, "No network connection"                     ),
    SSL       (-4003, Category.NETWORK, "SSL error"                                 ),
    SERVER    (-4004, Category.NETWORK, "Server error"                              ),
    AUTH      (-4005, Category.NETWORK, "Not authenticated"                         ),
    QUOTA     (-4006, Category.NETWORK, "Quota exceeded"                            ),

    // Error class 5: Invalid path errors
    UTF8_ERROR           ( -5001, Category.INVALID_PATH, "Illegal UTF-8 encoding"                                ),
    /**
     * This class starts at -5001 and has no -5000 entry; most of its codes become
     * InvalidParameter.
     */
    RESERVED_NAME        ( -5002, Category.INVALID_PATH, "Filename reserved"                                     ),
    ASTRAL_PLANE         ( -5003, Category.INVALID_PATH, "Illegal character (outside the BMP)"                   ),
    SURROGATE            ( -5004, Category.INVALID_PATH, "Illegal character (surrogate pair codepoint)"          ),
    NONCHARACTER         ( -5005, Category.INVALID_PATH, "Illegal character (byte order mark)"                   ),
    ENDS_WITH_SPACE      ( -5006, Category.INVALID_PATH, "Path component tends with space"                       ),
    DOT                  ( -5007, Category.INVALID_PATH, "'.' isn't a legal path component"                      ),
    DOTDOT               ( -5008, Category.INVALID_PATH, "'..' isn't a legal path component"                     ),
    BACKSLASH            ( -5009, Category.INVALID_PATH, "Backslash in path"                                     ),
    SLASHSLASH           ( -5010, Category.INVALID_PATH, "Empty component or double slash"                       ),
    COMPONENT_LENGTH     ( -5011, Category.INVALID_PATH, "Path component longer than 255 characters"             ),
    /**
     * PATH_OUT_OF_MEMORY and PATH_NULL make the factory throw OutOfMemoryError and
     * NullPointerException instead of returning an exception.
     */
    PATH_OUT_OF_MEMORY   ( -5012, Category.INVALID_PATH, "Insufficient memory to allocate path"                  ),
    PATH_NULL            ( -5013, Category.INVALID_PATH, "Path value is null"                                    );

    /**
     * Picks the DbxException factory branch for a code, so adding a category needs a matching case
     * there or from throws IllegalArgumentException.
     */
    enum Category { GLOBAL, API_USAGE, RECOVERABLE_SYSTEM, NETWORK, INVALID_PATH }

    /**
     * Key under which the constant is stored in sInstancesByCode.
     */
    private final int      mNativeCode;
    private final Category mCategory;
    private final String   mDescription;

    DbxError(final int nativeCode, final Category category, final String description)
    {
        mNativeCode = nativeCode;
        mCategory   = category;
        mDescription= description;
    }

    int getNativeCode()
    {
        return mNativeCode;
    }

    public Category getCategory()
    {
        return mCategory;
    }

    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Falls back to the decimal code when it is unknown, so -9999 yields "-9999" and the caller
     * always gets a non-null string.
     */
    static String getErrorDescription(int nativeCode)
    {
        DbxError err = sInstancesByCode.get(nativeCode);

        if (null != err) {
            return err.getDescription();
        }

        return Integer.toString(nativeCode);
    }

    /**
     * Unknown codes map to INTERNAL, so callers never receive null; for example -4007 gives
     * INTERNAL, whose GLOBAL category makes DbxException build a plain DbxException.
     */
    static DbxError fromNative(int nativeCode)
    {
        DbxError err = sInstancesByCode.get(nativeCode);

        if (null != err) {
            return err;
        }

        return DbxError.INTERNAL;
    }

    private static SparseArray<DbxError> makeErrorCodeMap()
    {
        // We need a map from integers to error instances; the error codes
        // are sparse (and all negative apart from 0), so use a sparse array
        SparseArray<DbxError> newMap = new SparseArray<DbxError>(DbxError.values().length);

        // values() returns constants in declaration order, so each put overwrites any earlier
        // constant with the same code.
        for (DbxError err : DbxError.values()) {
            newMap.put(err.getNativeCode(), err);
        }

        return newMap;
    }

    /**
     * Enum constants are created before this static field runs, so values() is complete when the
     * map is built; fromNative and getErrorDescription depend on this map being filled.
     */
    private static final SparseArray<DbxError> sInstancesByCode = makeErrorCodeMap();


}
