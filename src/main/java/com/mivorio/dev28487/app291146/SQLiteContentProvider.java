/*
 * Abstract ContentProvider base keeping one ThreadLocal Boolean, so each thread sees its own
 * value.
 */
package com.mivorio.dev28487.app291146;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
