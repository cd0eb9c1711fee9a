/*
 * Counts mails sent per ESP and trigger id, and hands out the counts one time window at a time.
 * The eager singleton registers mail-sent listeners on the SES and Octane services when the class
 * loads, so counting starts at first use. getAndResetSentMailStats drains the counters and returns
 * them together with the window's start and end times.
 */
package com.ixsavio.mail.client.service.esp.impl;

import com.ixsavio.mail.base.utils.DateUtils;
import com.ixsavio.mail.client.service.esp.impl.AbstractESPService.MailSentListener;
import com.ixsavio.mail.client.service.esp.impl.ESPServiceFactory.ESP;
import com.ixsavio.mail.report.client.model.SentMailStatsSRO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ESPSentMailStatsStore {

	/**
	 * One inner map per ESP, created in the constructor; recordEmailSent relies on the ESP having
	 * an entry.
	 */
	private Map<ESP, ConcurrentHashMap<String, AtomicInteger>> triggerStats;

	private volatile Date statsResetTime = new Date();

	private static ESPSentMailStatsStore instance = new ESPSentMailStatsStore();

	private SESService sesServiceImpl = SESService.getInstance();

	private OctaneService octaneServiceImpl = OctaneService.getInstance();

	private ESPSentMailStatsStore() {
		this.triggerStats = new ConcurrentHashMap<ESP, ConcurrentHashMap<String, AtomicInteger>>();
		triggerStats.put(ESP.SES, new ConcurrentHashMap<String, AtomicInteger>());
		triggerStats.put(ESP.OCTANE, new ConcurrentHashMap<String, AtomicInteger>());

		sesServiceImpl.registerMailSentListener(new MailSentListener() {

			@Override
			public void notify(String triggerId) {
				recordEmailSent(sesServiceImpl.getESP(), triggerId);
			}
		});

		octaneServiceImpl.registerMailSentListener(new MailSentListener() {

			@Override
			public void notify(String triggerId) {
				recordEmailSent(octaneServiceImpl.getESP(), triggerId);
			}
		});
	}

	public static ESPSentMailStatsStore getInstance() {
		return instance;
	}

	private void recordEmailSent(ESP esp, String triggerId) {
		// putIfAbsent makes the first record atomic: a new counter starts at 1 and null comes
		// back; otherwise the existing counter is incremented. Two threads racing on a new trigger
		// id end at 2.
		AtomicInteger atomicInteger = triggerStats.get(esp).putIfAbsent(triggerId, new AtomicInteger(1));
		if (atomicInteger != null) {
			atomicInteger.incrementAndGet();
		}
	}

	/**
	 * getAndSet(0) reads and zeroes each counter in one step, so sends recorded during the dump
	 * fall into the next window. Zero counts and ESPs with no sends are omitted, and the counters
	 * stay in place for reuse. Example: SES {a:3, b:0} gives {"SES": {a:3}}.
	 */
	public synchronized SentMailStatsSRO getAndResetSentMailStats() {
		Map<String, Map<String, Integer>> espSentStats = new HashMap<String, Map<String, Integer>>();
		for (Entry<ESP, ConcurrentHashMap<String, AtomicInteger>> espInfoEntry : triggerStats.entrySet()) {
			Map<String, Integer> triggerStatsDump = new HashMap<String, Integer>();
			for (Entry<String, AtomicInteger> triggerStatEntry : espInfoEntry.getValue().entrySet()) {
				int count = triggerStatEntry.getValue().getAndSet(0);
				if (count != 0) {
					triggerStatsDump.put(triggerStatEntry.getKey(), count);
				}
			}
			if (!triggerStatsDump.isEmpty()) {
				espSentStats.put(espInfoEntry.getKey().name(), triggerStatsDump);
			}
		}

		// The window runs from the previous reset time to now, and now becomes the next window's
		// start.
		Date newStatsResetTime = DateUtils.getCurrentTime();
		SentMailStatsSRO sentMailStats = new SentMailStatsSRO(espSentStats, statsResetTime, newStatsResetTime);
		statsResetTime = newStatsResetTime;

		return sentMailStats;
	}
}
