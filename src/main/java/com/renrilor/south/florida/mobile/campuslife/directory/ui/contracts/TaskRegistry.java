/*
 * Contract mapping list tags to progress tasks. Lookups return a weak reference, so the task may
 * already have been garbage-collected.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts;

import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.lang.ref.WeakReference;

public interface TaskRegistry {

    void register(String listTag, ProgressTask task);

    WeakReference<ProgressTask> lookup(String listTag);

}
