/*
 * Timber debug tree whose loggability depends only on the numeric priority: a log passes only when
 * a priority filter built from the constructor's priority and a NoFilter both accept it, and the
 * tag plays no part.
 */
package fr.draretor.tressence.base;

import _COROUTINE.ArtificialStackFrames;

import fr.draretor.tressence.common.filters.Filter;
import fr.draretor.tressence.common.filters.NoFilter;
import fr.draretor.tressence.common.formatter.Formatter;

import kotlin.ResultKt;

import timber.log.Timber;

/**
 * A {@link Timber.DebugTree} wich filter the log with the priority only
 */
public
abstract class FormatterPriorityTree extends Timber.DebugTree {
    public final ArtificialStackFrames priorityFilter;
    public final Filter                filter;
    public final Formatter             formatter;

    public FormatterPriorityTree(int priority, Formatter formatter) {
        super();
        // The content filter is always NoFilter.INSTANCE, because no constructor accepts another
        // filter.
        NoFilter filter = NoFilter.INSTANCE;
        ResultKt.checkNotNullParameter(formatter, "formatter");
        this.priorityFilter = new ArtificialStackFrames(priority);
        this.filter = filter;
        this.formatter = formatter;
    }

    @Override
    public final boolean isLoggable(int i) {
        // Delegates with an empty tag, which the two-argument overload ignores anyway.
        return this.isLoggable("", i);
    }

    @Override
    public final boolean isLoggable(String str, int i) {
        return this.priorityFilter.isLoggable(i) && this.filter.isLoggable(i);
    }
}
