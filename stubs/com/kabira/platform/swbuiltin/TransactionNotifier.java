// Stand-in for the node runtime's transaction notifier (the runtime can't be had here): one created in
// an active transaction is told how that transaction ends.
package com.kabira.platform.swbuiltin;

import com.kabira.platform.Transaction;

public abstract class TransactionNotifier
{
    protected TransactionNotifier()
    {
        Transaction.addNotifier(this);
    }

    public abstract void onPrepare();

    public abstract void onRollback();

    public abstract void onCommit();
}
