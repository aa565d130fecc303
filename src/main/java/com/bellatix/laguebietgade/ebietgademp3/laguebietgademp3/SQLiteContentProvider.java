package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.ContentProvider;

// Content provider that integrates with SQLite.
abstract public class SQLiteContentProvider extends ContentProvider
{
    /**
     * Each calling thread keeps its own transaction flag.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
