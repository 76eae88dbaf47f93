// Stand-in for the node runtime's transactions (the runtime can't be had here): execute() runs run()
// with this thread's transaction active under a fresh identifier, then calls the transaction notifiers
// created in it, onPrepare and onCommit when run() returns, onRollback when it throws. Managed objects
// are not restored on rollback.
package com.kabira.platform;

import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Transaction
{
    private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();
    private static final AtomicLong IDENTIFIERS = new AtomicLong();

    private final String name;
    private final List<TransactionNotifier> notifiers = new ArrayList<>();
    private String identifier;

    protected Transaction(String name)
    {
        this.name = name;
    }

    protected abstract void run() throws Rollback;

    public void execute()
    {
        Transaction outer = CURRENT.get();
        identifier = name + ":" + IDENTIFIERS.incrementAndGet();
        CURRENT.set(this);
        try
        {
            try
            {
                run();
            }
            catch (Rollback e)
            {
                new ArrayList<>(notifiers).forEach(TransactionNotifier::onRollback);
                return;
            }
            catch (RuntimeException | Error e)
            {
                new ArrayList<>(notifiers).forEach(TransactionNotifier::onRollback);
                throw e;
            }
            new ArrayList<>(notifiers).forEach(TransactionNotifier::onPrepare);
            new ArrayList<>(notifiers).forEach(TransactionNotifier::onCommit);
        }
        finally
        {
            CURRENT.set(outer);
        }
    }

    public static boolean isActive()
    {
        return CURRENT.get() != null;
    }

    public static String getIdentifier()
    {
        return isActive() ? CURRENT.get().identifier : null;
    }

    /**
     * Stand-in plumbing: a TransactionNotifier joins the thread's active transaction.
     */
    public static void addNotifier(TransactionNotifier notifier)
    {
        if (isActive())
        {
            CURRENT.get().notifiers.add(notifier);
        }
    }

    /**
     * Thrown from run() to roll the transaction back.
     */
    public static class Rollback extends Exception
    {
        public Rollback(String message)
        {
            super(message);
        }
    }
}
