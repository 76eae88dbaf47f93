/*
 * Stores trusted hosts as managed Entry objects that map an IP address to the source that reported
 * it, with at most one entry per host. Each public method runs its work in the caller's
 * transaction when one is active; otherwise it wraps the same body in its own named Transaction
 * and executes it. put goes through Entry.getOrCreate, which first deletes a host's entry from a
 * different source and then gets or creates the (host, source) entry. isTrusted and getSource look
 * a host up by the ByHost key, while clear and toMap walk every Entry on the local node only.
 */
package com.tibco.ep.security.dtm.trustedhosts;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.security.trustedhosts.TrustedCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trusted cache that uses managed objects for state storage.
 */
public class ManagedTrustedCache implements TrustedCache
{
	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(ManagedTrustedCache.class);

	/**
	 * Repeating a put with the same host and source finds the existing entry, so no duplicate is
	 * created; the same host from a new source replaces the old entry.
	 */
	public void put(final String ipAddr, final String source)
	{
		DEBUG_LOGGER.trace("adding {} from {} to cache", ipAddr, source);
		if (Transaction.isActive())
		{
			Entry.getOrCreate(ipAddr, source, LockMode.NOLOCK);
		}
		else
		{
			new Transaction("ManagedTrustedCache put")
			{

				@Override
				public void run() throws Transaction.Rollback
				{
					Entry.getOrCreate(ipAddr, source, LockMode.NOLOCK);
				}
			}.execute();
		}
	}

	@Override
	public void clear()
	{
		DEBUG_LOGGER.debug("clearing managed cache");
		if (Transaction.isActive())
		{
			// Only entries held on this node are deleted; entries on other nodes remain.
			for (Entry entry : Entry.getAllOnLocalNode())
			{
				DEBUG_LOGGER.trace("deleting managed trusted hosts cache entry : " + entry.host + "=" + entry.source);
				ManagedObject.delete(entry);
			}
		}
		else
		{
			new Transaction("ManagedTrustedCache clear")
			{
				@Override
				public void run() throws Transaction.Rollback
				{
					for (Entry entry : Entry.getAllOnLocalNode())
					{
						DEBUG_LOGGER
								.trace("deleting managed trusted hosts cache entry : " + entry.host + "=" + entry.source);
						ManagedObject.delete(entry);
					}
				}
			}.execute();

		}
	}

	@Override
	public Map<String, String> toMap()
	{
		Map<String, String> localTrustedCache = new HashMap<>();
		if (Transaction.isActive())
		{
			// The map is filled inside the transaction because Entry fields are read from managed
			// objects, which need an active transaction.
			Entry.getAllOnLocalNode().forEach(sharedEntry -> localTrustedCache.put(sharedEntry.host, sharedEntry.source));
		}
		else
		{
			new Transaction("ManagedTrustedCache toMap")
			{
				@Override
				public void run() throws Transaction.Rollback
				{
					Entry.getAllOnLocalNode().
							forEach(sharedEntry -> localTrustedCache.put(sharedEntry.host, sharedEntry.source));
				}
			}.execute();
		}

		// The returned map is a snapshot built in this call and cannot be modified, so later cache
		// changes do not show in it.
		return Collections.unmodifiableMap(localTrustedCache);
	}

	@Override
	public boolean isTrusted(final String ipAddr)
	{
		if (Transaction.isActive())
		{
			return Entry.get(ipAddr) != null;
		}
		else
		{
			// A one-element array carries the result out of the anonymous Transaction, since
			// captured locals must be effectively final.
			final boolean[] trusted = new boolean[1];
			new Transaction("ManagedTrustedCache isTrusted")
			{

				@Override
				public void run() throws Transaction.Rollback
				{
					Entry entry = Entry.get(ipAddr);
					trusted[0] = entry != null;
				}
			}.execute();
			return trusted[0];
		}
	}

	@Override
	public String getSource(final String ipAddr)
	{
		if (Transaction.isActive())
		{
			Entry entry = Entry.get(ipAddr);
			return entry == null ? null : entry.source;
		}
		else
		{
			// Stays null when the host is not cached, matching the in-transaction branch.
			final String[] source = new String[1];
			new Transaction("ManagedTrustedCache getSource")
			{

				@Override
				public void run() throws Transaction.Rollback
				{
					Entry entry = Entry.get(ipAddr);
					source[0] = entry == null ? null : entry.source;
				}
			}.execute();
			return source[0];
		}
	}

	/**
	 * ByHost makes host unique across all entries, and ByHostAndSource is the key getOrCreate
	 * queries on; the constructor's KeyField annotations bind its parameters to those key fields.
	 */
	@Managed
	@KeyList(keys =
	{
			@Key(name = Entry.HOST_KEY_NAME, fields = Entry.HOST_FIELD_NAME, unique = true, ordered = false),
			@Key(name = Entry.HOST_AND_SOURCE_KEY_NAME, fields =
			{ Entry.HOST_FIELD_NAME, Entry.SOURCE_FIELD_NAME }, unique = true, ordered = false) })
	static class Entry
	{
		private static final String HOST_KEY_NAME = "ByHost";
		private static final String HOST_FIELD_NAME = "host";
		private static final String SOURCE_FIELD_NAME = "source";
		private static final String HOST_AND_SOURCE_KEY_NAME = "ByHostAndSource";
		final String host;
		final String source;

		Entry(@KeyField(fieldName = HOST_FIELD_NAME) String host,
				@KeyField(fieldName =  SOURCE_FIELD_NAME) String source)
		{
			this.host = host;
			this.source = source;
		}

		static Entry getOrCreate(String host, String source, LockMode lockMode)
		{
			DEBUG_LOGGER.trace("get or create managed entry for \"{}\" sourced from \"{}\" with lockmode \"{}\"",
					host, source, lockMode);
			// ByHost allows one entry per host, so the host's entry from another source is replaced.
			Entry hostEntry = get(host);
			// Objects.equals treats two null sources as equal, so a host cached with a null source
			// keeps its entry when it is put again with null.
			if (hostEntry != null && !Objects.equals(hostEntry.source, source))
			{
				ManagedObject.delete(hostEntry);
			}
			KeyManager<Entry> km = new KeyManager<>();
			KeyQuery<Entry> keyQuery = km.createKeyQuery(Entry.class, HOST_AND_SOURCE_KEY_NAME);
			KeyFieldValueList keyList = new KeyFieldValueList();
			keyList.add(HOST_FIELD_NAME, host);
			keyList.add(SOURCE_FIELD_NAME, source);
			keyQuery.defineQuery(keyList);
			// Returns the existing entry for this host and source, or creates one from the key
			// values. Because any different-source entry was deleted above, the ByHost uniqueness
			// is not broken.
			return keyQuery.getOrCreateSingleResult(lockMode, null);
		}

		static Entry get(String host)
		{
			DEBUG_LOGGER.trace("getting managed entry for \"{}\"", host);
			KeyManager<Entry> km = new KeyManager<>();
			KeyQuery<Entry> keyQuery = km.createKeyQuery(Entry.class, HOST_KEY_NAME);
			KeyFieldValueList keyList = new KeyFieldValueList();
			keyList.add(HOST_FIELD_NAME, host);
			keyQuery.defineQuery(keyList);
			// Yields null when no entry holds this host, which isTrusted and getSource rely on.
			return keyQuery.getSingleResult(LockMode.NOLOCK);
		}

		static Iterable<Entry> getAllOnLocalNode()
		{
			DEBUG_LOGGER.trace("getting all ManagedTrustedCache entries on local node");
			// QUERY_LOCAL limits the extent to objects on this node, and NOLOCK reads them without
			// taking locks.
			return ManagedObject.extent(Entry.class, QueryScope.QUERY_LOCAL, LockMode.NOLOCK);
		}
	}
}
