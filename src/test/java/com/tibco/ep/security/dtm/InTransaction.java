/*
 * Runs a callable in a new platform transaction. The result is carried out through one holder and
 * any exception through another, because run can't throw checked exceptions. The exception is
 * rethrown after execute returns.
 */
package com.tibco.ep.security.dtm;

import com.kabira.platform.Transaction;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a test's work in a transaction of its own, as the runtime runs an admin request.
 */
public final class InTransaction
{
    public static <T> T run(Callable<T> work) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        new Transaction("test")
        {
            @Override
            protected void run()
            {
                try
                {
                    result.set(work.call());
                }
                catch (Exception e)
                {
                    // Caught so that run returns normally and the transaction ends before the test
                    // sees the exception.
                    failure.set(e);
                }
            }
        }.execute();
        if (failure.get() != null)
        {
            throw failure.get();
        }
        return result.get();
    }
}
